package com.syrenor.spn.tab

import android.content.Context
import android.os.Bundle

class NativeNode(private val context: Context, restore: Bundle,
                 private var view: NodeViewDelegate? = null) : Node() {

    /**
     * Persisted ids of native views. 0x10 is the only one defined.
     */
    abstract class ViewType private constructor(val id: Int) {
        object Home: ViewType(0x10)
        companion object {
            fun idToType(i: Int): ViewType? {
                // Any unknown id gives null, and the init block then uses Home.
                return if (i == Home.id) Home else null
            }
        }
    }

    private var mStoreData: Bundle? = null

    fun getViewType(): ViewType = viewType

    @get:JvmName("viewTypeValue")
    var viewType: ViewType = ViewType.Home
        private set

    companion object {
        fun viewCreator(data: Bundle): NodeViewDelegate {
            // Throws if TabController has no NativeViewRestore yet.
            return TabController.getNativeViewRestore()
                    ?.createNativeView(data)
                    ?: throw IllegalArgumentException(
                            "NativeViewRestore must be create before restore view!")
        }
    }

    init {
        // Stores a copy, so later changes to the caller's bundle are not seen by this node.
        storeData = Bundle(restore)
        restore.getString("node_store_title_key")?.run {
            nodeTitle = this
        }
        restore.getString("node_store_url_key")?.run {
            nodeUri = this
        }
        this.viewType = ViewType.idToType(restore.getInt("store_native_view_type"))
                ?: ViewType.Home
    }

    override val viewDelegate: NodeViewDelegate get() {
        // The view is created lazily from the stored bundle. It throws when neither a view nor
        // store data is present.
        return view ?: run {
            view = viewCreator(storeData
                    ?: throw IllegalArgumentException(
                            "view and restoreData can not all be null!"))
            view!!
        }
    }

    override val type: Type get() {
        return Type.Native
    }

    override var storeData: Bundle?
        get() = mStoreData
        set(storeData) {
        mStoreData = storeData
    }

    override fun onDestroy() {
        view?.viewDestroy()
    }
}
