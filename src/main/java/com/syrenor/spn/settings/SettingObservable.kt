package com.syrenor.spn.settings

import android.util.SparseArray
import com.syrenor.spn.locationbar.SearchEngineManager
import com.sysatro.observer.CacheData
import com.sysatro.observer.Observable
import com.sysatro.observer.Observer
import java.lang.reflect.Type

object SettingObservable {
    //记录所有类型的观察者
    private val obsMap = SparseArray<Observable<SettingType>>()
    //记录所有设置类型的内部类及其编码（编码为其在内部类列表中的下标）
    private val typeMap by lazy {
        val types = hashMapOf<Type, Int>()
        SettingObservable::class.java.classes.forEachIndexed { index, it ->
            if (it != SettingType::class.java && SettingType::class.java.isAssignableFrom(it)) {
                types[it] = index
            }
        }
        types
    }

    fun <T : SettingType> addObserver(observer: Observer<T, *>) {
        // Observers whose type is null or not a nested SettingType subclass are ignored without
        // error.
        observer.type()?.takeIf {
            typeToCode(it) != -1
        }?.let { type ->
            val code = typeToCode(type)
            // One observable per code is created on first use. Its initial cached value comes from
            // createDefaultValue, so a new observer starts from the stored preference.
            val observable = obsMap.get(code) ?: object : Observable<SettingType>() {
                override fun initData(): CacheData<SettingType>? {
                    val v = createDefaultValue(type)
                    return if (v == null) null else CacheData(v)
                }

                // Once the last observer leaves, the entry is dropped, and the next addObserver
                // rebuilds it from preferences.
                override fun removeObserver(observer: Observer<SettingType, *>) {
                    super.removeObserver(observer)
                    if (observerCount() == 0) {
                        obsMap.remove(code)
                    }
                }

            }.also {
                obsMap.put(code, it)
            }
            @Suppress("UNCHECKED_CAST")
            (observable as Observable<T>).addObserver(observer)
        }
    }

    fun <T : SettingType> removeObserver(observer: Observer<T, *>) {
        observer.type()?.takeIf {
            typeToCode(it) != -1
        }?.let { type ->
            val code = typeToCode(type)
            val observable = obsMap.get(code) as? Observable<SettingType>
            observable?.let {
                observable.removeObserver(observer)
                if (observable.observerCount() == 0) obsMap.remove(code)
            }
        }
    }

    /**
     * Routed by data.code. This does nothing when no observer is registered for that code.
     */
    fun <T : SettingType> notifyObservers(data: T) {
        obsMap.get(data.code)?.notifyObservers(data)
    }

    private fun typeToCode(traceType: Type) = typeMap[traceType] ?: -1

    /**
     * Returns null for types without a stored preference, so their observable starts with no
     * cached value.
     */
    fun createDefaultValue(type: Type): SettingType? {
        return when (type) {
            SearchEngineType::class.java -> {
                SearchEngineType(MainPreference.getSearchEngineType())
            }
            NetworkChanged::class.java -> {
                // With no earlier value, the previous and current network types are both the
                // current one.
                NetworkChanged(MainPreference.getCurNetType(), MainPreference.getCurNetType())
            }
            WebFontSizeChanged::class.java -> {
                WebFontSizeChanged(MainPreference.getWebFontSize())
            }
            TraceModeChanged::class.java -> {
                TraceModeChanged(MainPreference.getTracing())
            }
            SettingIconChange::class.java -> {
                SettingIconChange(MainPreference.getHasUnreadSetting())
            }
            AutoCollapseBottomBar::class.java -> {
                AutoCollapseBottomBar(MainPreference.getAutoCollapseBottomBar())
            }
            else -> null
        }
    }

    abstract class SettingType(val code: Int)

    data class SearchEngineType(private val type: SearchEngineManager.Type) :
        SettingType(typeToCode(SearchEngineType::class.java))

    data class NetworkChanged(
        private val lastType: MainPreference.NetType,
        val curType: MainPreference.NetType
    ) : SettingType(typeToCode(NetworkChanged::class.java))

    data class WebFontSizeChanged(val size: Int) :
        SettingType(typeToCode(WebFontSizeChanged::class.java))

    data class TraceModeChanged(val isTrace: Boolean) :
        SettingType(typeToCode(TraceModeChanged::class.java))

    data class SettingIconChange(private val hasRedPoint: Boolean) :
        SettingType(typeToCode(SettingIconChange::class.java))

    data class UserInfoUid protected constructor(
        private var uid: String? = null
    ) : SettingType(0)

    class HasDownloadFinished :
        SettingType(typeToCode(HasDownloadFinished::class.java))

    data class AutoCollapseBottomBar(val enable: Boolean) :
        SettingType(typeToCode(AutoCollapseBottomBar::class.java))
}
