/*
 * Builds a search-results URL from a query word for the selected engine, and reverses that by
 * finding which engine's host a URL uses and reading the word from its query key. Each Type object
 * carries an id, a name, icon and label resources, and a UrlType holding a format template, a host
 * and a query parameter name. The default engine and the id-to-type lookup tie stored settings to
 * these objects. Only the stored preference and a stored scheme override are read from outside.
 */
package com.syrenor.spn.locationbar

import android.net.Uri

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.syrenor.spn.R
import com.syrenor.spn.settings.MainPreference

import java.net.URLEncoder
import us.zaltemex.common.utils.MMKVUtils

object SearchEngineManager {

    fun getSearchUrlFromWord(word: String, type: Type = MainPreference.searchEngineType): String {
        // A trailing engine-suffix marker is cut off only when it appears after index 0, so
        // "weather " plus the marker becomes "weather " with its trailing space kept; a word that
        // is only the marker stays unchanged.
        val newWord = if (word.contains("- 国内版 Bing") && word.lastIndexOf("- 国内版 Bing") > 0) {
            word.substring(0, word.lastIndexOf("- 国内版 Bing"))
        } else {
            word
        }
        val encodedW = URLEncoder.encode(newWord)
        val baseUrl = type.urlType.baseUrl.replaceFirst("https://", MMKVUtils.getString("v2mate_debug_outside_key", "https://"))
        // The 360 template has a second positional placeholder, so it receives a fixed extra
        // argument; the other templates take only the encoded word.
        return if (type == Type.So) String.format(baseUrl, encodedW, "Sgreen_1")
        else String.format(baseUrl, encodedW)
    }

    /**
     * The getter is renamed on the JVM so it does not clash with the explicit getCurType() below;
     * both read the preference on every access.
     */
    @get:JvmName("curTypeValue")
    val curType: Type
        get() = getCurType()

    fun getCurType(): Type = MainPreference.searchEngineType

    data class TypeAndWold(private val type: Type, val word: String)

    fun parseTypeFromUrl(url: String): TypeAndWold? {
        try {
            val uri = Uri.parse(url)
            val host = uri.host
            for (i in 1..9) {
                val type = Type.toType(i)
                if (type.urlType.host == host) {
                    val word = uri.getQueryParameter(type.urlType.queryKey)
                    // Once a host matches, the search stops, even when its query parameter is
                    // missing or empty; that case yields null.
                    return if (word.isNullOrEmpty()) {
                        null
                    } else {
                        TypeAndWold(type, word)
                    }
                }
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Ids here are what toType maps back to objects, so changing an id changes which engine a
     * stored value selects.
     */
    sealed class Type(val id:Int, val name:String, @DrawableRes private val iconResId:Int, @StringRes val nameResId:Int, val urlType: UrlType) {

        object So : Type(1, "360", R.drawable.abc_search_so, R.string.select_360so_txt, UrlType.UrlSo)

        object BaiDu : Type(2, "baidu", R.drawable.abc_search_baidu, R.string.select_baidu_txt, UrlType.UrlBaiDu)

        object Google : Type(3, "google", R.drawable.abc_search_google, R.string.select_google_txt, UrlType.UrlGoogle)

        object Bing : Type(4, "bing", R.drawable.abc_search_bing, R.string.select_bing_txt, UrlType.UrlBing)

        object ShenMa : Type(5, "shenma", R.drawable.abc_search_sm, R.string.select_shenma_txt, UrlType.UrlShenMa)

        object Yahoo : Type(7, "yahoo", R.drawable.abc_search_yahoo, R.string.select_yahoo_txt, UrlType.UrlYahoo)

        object Wiki : Type(9, "wiki", R.drawable.abc_search_wiki, R.string.select_wiki_txt, UrlType.UrlWiki)

        object YouTube : Type(10, "youtube", R.drawable.abc_search_youtube, R.string.select_youtube_txt, UrlType.UrlYouTube)

        object Twitter : Type(11, "twitter", R.drawable.abc_search_twitter, R.string.select_twitter_txt, UrlType.UrlTwitter)

        companion object {

            /**
             * Any id without a matching object, including 6 and 8, falls back to Google.
             */
            fun toType(id: Int) = when (id) {
                So.id -> {
                    So
                }
                BaiDu.id -> {
                    BaiDu
                }
                Google.id -> {
                    Google
                }
                Bing.id -> {
                    Bing
                }
                ShenMa.id -> {
                    ShenMa
                }
                Yahoo.id -> {
                    Yahoo
                }
                Wiki.id -> {
                    Wiki
                }
                YouTube.id -> {
                    YouTube
                }
                Twitter.id -> {
                    Twitter
                }
                else -> Google
            }
        }
    }

    /**
     * Each baseUrl is a String.format template with positional placeholders; host and queryKey
     * must match the URLs the engine returns for parseTypeFromUrl to recognise them.
     */
    sealed class UrlType(val baseUrl: String,
                         val host: String,
                         val queryKey: String) {

        object UrlSo : UrlType("https://m.so.com/s?q=%1\$s&srcg=%2\$s", "m.so.com", "q")

        object UrlBaiDu : UrlType("https://m.baidu.com/s?word=%1\$s", "m.baidu.com", "word")

        object UrlGoogle : UrlType("https://www.google.com/search?q=%1\$s", "www.google.com", "q")

        object UrlBing : UrlType("https://cn.bing.com/search?q=%1\$s", "cn.bing.com", "q")

        object UrlShenMa : UrlType("https://m.sm.cn/s?q=%1\$s", "m.sm.cn", "q")

        object UrlYahoo : UrlType("https://search.yahoo.com/search?p=%1\$s", "search.yahoo.com", "p")

        object UrlTwitter : UrlType("https://mobile.twitter.com/search?q=%1\$s", "mobile.twitter.com", "q")

        object UrlWiki : UrlType("https://zh.wikipedia.org/w/index.php?search=%1\$s", "zh.wikipedia.org", "search")

        object UrlYouTube : UrlType("https://www.youtube.com/results?search_query=%1\$s", "www.youtube.com", "search_query")
    }
}
