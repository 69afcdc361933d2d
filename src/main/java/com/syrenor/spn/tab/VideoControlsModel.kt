/*
 * Holds four host-name sets and answers whether a frame's media controls should be overridden, but
 * shouldOverrideMediaControls returns false for every frame URL, main-frame URL and controls flag.
 */
package com.syrenor.spn.tab

object VideoControlsModel {
    private val mVideoFramebl: Set<String> = setOf("m.youtube.com", "facebook.com", "twitter.com")
    private val mVideoFrameblIncSubDomain: Set<String> = setOf("m.youtube.com", "facebook.com", "twitter.com")
    private val mMainFramebl: Set<String> = setOf("m.youtube.com", "facebook.com", "twitter.com")
    private val mMainFrameblIncSubDomain: Set<String> = setOf("m.youtube.com", "facebook.com", "twitter.com"
    )

    fun shouldOverrideMediaControls(frame_url: String, main_frame_url: String, controls: Boolean): Boolean {
        return false
    }
}
