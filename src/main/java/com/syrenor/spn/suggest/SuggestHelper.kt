/*
 * Fetches search suggestions for a word from the Google autocomplete endpoint and returns them as
 * SuggestModel items through a callback. A GET request is built with GetRequest.GetBuilder and
 * sent by Box.get, and both the success and failure handlers are wrapped in mainThread. A failed
 * request, an empty body or an unexpected response all reach the callback as an empty list.
 */
package com.syrenor.spn.suggest

import com.syrenor.spn.UrlUtils
import com.sysatro.box.Box
import com.sysatro.box.GetRequest
import com.sysatro.call.FailedCall
import com.sysatro.call.StringCall
import com.sysatro.call.mainThread

import java.net.URLEncoder

import org.json.JSONArray

import us.zaltemex.common.utils.MMKVUtils

object SuggestHelper {
    fun querySug(word: String, localFinishCall: (List<SuggestModel>) -> Unit) {
        // The single-argument URLEncoder.encode uses the platform default charset.
        val encodeUrl = URLEncoder.encode(word.trim())
        val url = String.format(MMKVUtils.getString("v2mate_debug_outside_key", "https://") + "www.google.com/complete/search?client=chrome&q=%1\$s", encodeUrl)
        val builder = GetRequest.GetBuilder()
        builder.setUrl(url)
        builder.setSuccessCall(mainThread(StringCall { result ->
            val content = result.content
            val sugList = mutableListOf<SuggestModel>()
            if (content.isNotEmpty()) {
                val json = JSONArray(content)
                // json[0] is user input, json[1] is sug list.
                if (json.length() > 2 && json[0] is String && json.getString(0) == word.trim() && json[1] is JSONArray) {
                    val hints = json.getJSONArray(1)
                    for (i in 0 until hints.length()) {
                        // Each hint goes through UrlUtils.removeHttpOrHttps before it becomes the
                        // title; url keeps its default.
                        val q = UrlUtils.removeHttpOrHttps(hints.getString(i))
                        val model = SuggestModel()
                        model.title = q
                        model.sourceType = SuggestModel.SourceType.Cloud
                        sugList.add(model)
                    }
                }
            }
            localFinishCall.invoke(sugList)
        }))
        builder.setFailedCall(mainThread(FailedCall {
            // Failure still invokes the callback, with an empty list.
            val sugList = mutableListOf<SuggestModel>()
            localFinishCall.invoke(sugList)
        }))
        Box.get(builder.build())
    }
}
