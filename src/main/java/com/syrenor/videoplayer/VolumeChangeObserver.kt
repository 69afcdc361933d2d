/*
 * Reports changes of the music-stream volume by listening for the system volume-changed broadcast.
 * registerReceiver installs a fresh VolumeBroadcastReceiver, and each matching broadcast reads the
 * current volume from AudioManager and passes it to volumeChangeListener. unregisterReceiver
 * removes the receiver and clears the listener, so a listener must be set again after each
 * register cycle.
 */
package com.syrenor.videoplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.util.Log
import java.lang.ref.WeakReference

/**
 * 描述：系统“音量变化”广播的监听器
 */
class VolumeChangeObserver(private val mContext: Context) {

    /**
     * Null when the audio service cannot be obtained as an AudioManager, in which case
     * currentMusicVolume reports -1.
     */
    private val mAudioManager: AudioManager?
    private var mRegistered = false
    private var mVolumeBroadcastReceiver: VolumeBroadcastReceiver? = null

    val currentMusicVolume: Int
        get() = mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)?:-1

    var volumeChangeListener: VolumeChangeListener? = null

    init {
        val context = mContext.applicationContext
        mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    /**
     * 注册声音监听广播
     */
    fun registerReceiver() {
        try {
            // Any earlier receiver is removed first, so repeated calls replace it rather than add
            // a second one; a failed removal is logged and registration goes ahead.
            if (null != mVolumeBroadcastReceiver) {
                mContext.unregisterReceiver(mVolumeBroadcastReceiver)
                mVolumeBroadcastReceiver = null
                Log.d("wjw", "200714p-VolumeChangeObserver-registerReceiver-un-01")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("wjw", "200714p-VolumeChangeObserver-registerReceiver-un-printStackTrace" + Unit)
        }
        mVolumeBroadcastReceiver = VolumeBroadcastReceiver(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION")
        // Registration uses mContext itself, not its application context, so unregistering must go
        // through the same context.
        mContext.registerReceiver(mVolumeBroadcastReceiver, intentFilter)
        mRegistered = true
        Log.d("wjw", "200714p-VolumeChangeObserver-registerReceiver-")
    }

    /**
     * 注销声音监听广播
     */
    fun unregisterReceiver() {
        // mRegistered keeps a second unregister call from reaching the context.
        if (mRegistered) {
            try {
                mContext.unregisterReceiver(mVolumeBroadcastReceiver)
                volumeChangeListener = null
                mRegistered = false
                Log.d("wjw", "200714p-VolumeChangeObserver-unregisterReceiver-")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    companion object {

        interface VolumeChangeListener {
            /**
             * @param volume current volume.
             */
            fun onVolumeChanged(volume: Int)
        }

        /**
         * 声音变化的广播接收器.
         */
        class VolumeBroadcastReceiver(volumeChangeObserver: VolumeChangeObserver) : BroadcastReceiver() {
            /**
             * Held weakly so the registered receiver does not keep the observer reachable; once
             * the observer is collected, broadcasts are ignored.
             */
            private val mObserverWeakReference: WeakReference<VolumeChangeObserver> = WeakReference(volumeChangeObserver)

            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    // Only changes to STREAM_MUSIC pass; other stream types, or a missing extra
                    // read as -1, are dropped.
                    if ("android.media.VOLUME_CHANGED_ACTION" == intent?.action && (intent!!.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC)) {
                        val observer = mObserverWeakReference.get()
                        val volumeChangeListener = observer?.volumeChangeListener
                        if (observer != null && volumeChangeListener != null) {
                            val currentMusicVolume = observer.currentMusicVolume
                            // The -1 reported when no AudioManager exists is never delivered to
                            // the listener.
                            if (currentMusicVolume >= 0) {
                                volumeChangeListener.onVolumeChanged(currentMusicVolume)
                            }
                        }
                    }
                } catch (e: Exception) {
                }

            }
        }
    }
}
