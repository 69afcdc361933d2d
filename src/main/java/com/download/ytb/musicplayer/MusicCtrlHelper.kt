/*
 * Holds shared playback state for the music player: the current AudioBean, the source lists built
 * from scanned videos, downloads and playlists, and the playAudios queue that navigation walks.
 * The update methods refill those lists, and updateMusic sets the queue. chooseAudio marks the old
 * item state 0 and the new one state 1, then reports both to the single registered
 * AudioUpdateListener. Next and previous move through playAudios with wrap-around, starting from
 * the current item's index, so curAudio must be set and each bean's index must equal its queue
 * position before navigating.
 */
package com.download.ytb.musicplayer

import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.spn.download.DownloadFileFacade
import com.download.ytb.scan.AudioBean
import com.download.ytb.scan.VideoBean
import us.zaltemex.common.utils.ThreadPool
import java.util.Random

/**
 * 播放控制
 */
object MusicCtrlHelper {

    /**
     * Volatile so a switch made on one thread is seen by others; the choose methods dereference it
     * with !!, so it must be set before they run.
     */
    @JvmField
    @Volatile
    var curAudio: AudioBean? = null //当前音频
    var myFilePlayListAudios: MutableList<AudioBean> = mutableListOf()  //夹中的选中的播放列表
        private set
    var myFileDownloadAudios: MutableList<AudioBean> = mutableListOf()  //下载列表
        private set
    @Volatile
    var myfileVideoAudios: MutableList<AudioBean> = mutableListOf() //我的下载视频列表
        private set
    var myFileMusicAudios: MutableList<AudioBean> = mutableListOf()  //所有音频
        private set
    var playAudios: MutableList<AudioBean> = mutableListOf()  //播放列表
        private set
    private var musicUpdateListener: AudioUpdateListener? = null //变更

    interface AudioUpdateListener {
        fun update(oldIndex: Int, oldAudio: AudioBean, newIndex: Int, newAudio: AudioBean, shouldAutoPlay: Boolean)
    }


    @Synchronized
    fun updateMyFileVideosAudios(videoBeans: List<VideoBean>) {

        // The list is built on ThreadPool after this method returns, into a new list that then
        // replaces myfileVideoAudios, so readers never see a partly built list.
        ThreadPool.execute(Runnable {
            val newAudios: MutableList<AudioBean> = mutableListOf()
            videoBeans?.forEachIndexed { index, e ->
                var audioBean = AudioBean()
                audioBean.title = e.displayName
                audioBean.parentFolder = e.parentFolder
                audioBean.contentUri = e.contentUri
                //默认上次已经查询出来的视频缩略图
                var thumbNail = e.fileAbsName

                //如果本地缓存有数据，则用缓存数据
                var cacheVideos = (DownloadFileFacade.instance().queryDownloadItem(e.convertToDownloadItemData()));
                // A cover stored with the matching download item wins over the VideoBean's own
                // cover; if neither exists, fileAbsName stays as the thumbnail.
                if (cacheVideos?.cover != null) {
                    thumbNail = cacheVideos.cover;

                    //否则再看下接口传过来的封面是否有
                } else if (!e.cover.isNullOrEmpty()) {
                    thumbNail = e.cover;
                }
                audioBean.cover = thumbNail
                // index is the position in videoBeans, which navigation treats as the queue
                // position.
                audioBean.index = index
                audioBean.duration = e.duration
                newAudios.add(audioBean)
            }
            myfileVideoAudios = newAudios
        })
    }

    /**
     * The existing list object is cleared and refilled rather than replaced, so anyone holding a
     * reference to it sees the new contents.
     */
    @Synchronized
    fun updateMyFileMusicAudios(audioBeans: List<AudioBean>) {
        myFileMusicAudios.clear()
        myFileMusicAudios.addAll(audioBeans)
    }

    @Synchronized
    fun updateMyFileDownloadAudios(data: List<DownloadItemData>) {
        myFileDownloadAudios.clear()
        // index is set from the position in data, so it matches the list order.
        data?.forEachIndexed { index, e ->
            var audioBean = AudioBean.convertFromDownloadItemData(e)
            audioBean.index = index
            myFileDownloadAudios.add(audioBean)
        }
    }

    /**
     * The beans are not renumbered here; navigation assumes each bean's index already equals its
     * position in playAudios.
     */
    @Synchronized
    fun updateMusic(audioBeans: List<AudioBean>) {
        playAudios.clear()
        playAudios.addAll(audioBeans)
    }

    @Synchronized
    fun resetMusic() {
        playAudios.clear()
    }

    @Synchronized
    fun updateMyFilePlayListData(data: List<DownloadItemData>) {
        myFilePlayListAudios.clear()
        data?.forEachIndexed { index: Int, downloadItemData: DownloadItemData ->
            var audioBean = AudioBean.convertFromDownloadItemData(downloadItemData)
            audioBean.index = index
            myFilePlayListAudios.add(audioBean)
        }
    }


    /**
     * Switches only when audio is not equal to curAudio; returns false otherwise. When it
     * switches, curAudio must be non-null, and the listener receives both the old and new index.
     */
    fun chooseAudio(position: Int, audio: AudioBean, autoPlay: Boolean): Boolean {
        if (curAudio != audio) {
            curAudio!!.state = 0 // 普通状态
            val oldIndex = curAudio!!.index
            val oldAudio = curAudio

            curAudio = audio
            curAudio!!.state = 1 // 播放状态

            val newIndex = curAudio!!.index
            val newAudio = curAudio
            musicUpdateListener?.update(oldIndex, oldAudio!!, newIndex, newAudio!!, autoPlay)
            return true
        }
        return false
    }

    /**
     * Does nothing when position is already the current index; an out-of-range position throws
     * IndexOutOfBoundsException, which is caught and gives false.
     */
    fun chooseAudio(position: Int, autoPlay: Boolean): Boolean {
        val oldIndex = curAudio!!.index
        if (oldIndex != position) {
            try {
                val newAudio = playAudios[position]
                return chooseAudio(position, newAudio, autoPlay)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }


    /**
     * Sends the current item to the listener as both old and new, with the same index; returns
     * false when no listener is set or curAudio is null (the exception is caught).
     */
    fun updateSelectAudio(autoPlay: Boolean): Boolean {
        try {
            val oldIndex = curAudio!!.index
            val newIndex = oldIndex
            val oldAudio = curAudio
            val listener = musicUpdateListener
            if (listener != null) {
                listener.update(oldIndex, curAudio!!, newIndex, curAudio!!, autoPlay)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    //判断当前项是否是列表末尾
    fun isEnd(): Boolean {
        try {
            // True only for the last queue position, e.g. index 4 in a queue of 5; a null curAudio
            // is caught and gives false.
            var index = curAudio!!.index + 1
            var ret = index == playAudios.size
            return ret
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun chooseNextAudio(isRandomPlay: Boolean): Boolean {
        val lastIndex = playAudios.size
        if (lastIndex == 0) {
            return false
        }
        val oldIndex = curAudio!!.index
        var newIndex: Int
        var loop: Int
        // The first try is a random index other than oldIndex, but newIndex starts at oldIndex, so
        // if that try fails the walk continues from oldIndex + 1.
        if (isRandomPlay && lastIndex > 1) {
            /**
             * 避免死循环牺牲随机性的做法:
             * 类似 1 2 5 6 8 1000 ，在5选择1，等迭代到1000时，适合1的元素已经不存在；
             * 现采取的方式是逐个后移迭代，一轮结束后仍未选择新项目，恢复原位.
             */
            loop = selectRandomNum(Random(), oldIndex, lastIndex)
            newIndex = oldIndex
        } else {
            // Sequential order wraps to the start: with size 5 and oldIndex 4, loop is 0.
            newIndex = oldIndex + 1
            loop = newIndex % lastIndex
        }
        // Each failed try advances by one modulo the size; the loop ends when it comes back to
        // oldIndex, so it runs at most one round and false means nothing changed.
        while (oldIndex != loop) {
            if (chooseAudio(loop, true)) {
                return true
            } else {
                newIndex++
                loop = newIndex % lastIndex
            }
        }
        return false
    }

    /**
     * Draws from 0 until bound and draws again whenever the result equals curIndex; e.g. bound 3
     * with curIndex 1 yields 0 or 2. The caller only uses it when bound > 1, because with bound 1
     * and curIndex 0 every draw would repeat.
     */
    private fun selectRandomNum(random: Random, curIndex: Int, bound: Int): Int {
        val newNum = random.nextInt(bound)
        return if (newNum == curIndex) selectRandomNum(random, curIndex, bound) else newNum % bound
    }

    fun choosePreviousAudio(): Boolean {
        val lastIndex = playAudios.size
        if (lastIndex == 0) {
            return false
        }
        val oldIndex = curAudio!!.index
        // Adding lastIndex before the modulo keeps the index non-negative: oldIndex 0 in a queue
        // of 5 gives (-1 + 5) % 5 = 4.
        var loop = oldIndex - 1
        loop += lastIndex
        loop %= lastIndex
        while (oldIndex != loop) {
            if (chooseAudio(loop, true)) {
                return true
            } else {
                loop--
                loop += lastIndex
                loop %= lastIndex
            }
        }
        return false
    }

    /**
     * 将curAudio 音频标记为格式错误
     */
    fun markCurrentError() {
        if (curAudio != null) {
            curAudio!!.flag = 2 // 格式错误
        }
    }

    /**
     * curAudio 音频是否格式错误，为空时也视为错误
     */
    fun currentError(): Boolean {
        return if (curAudio != null) {
            curAudio!!.flag == 2
        } else {
            true
        }
    }


    /**
     * 播放队列中存在可播放的视频
     */
    fun hasValidateFormat(): Boolean {
        // Stops at the first item whose flag is not 2; an empty queue gives false.
        for (audio in playAudios) {
            if (audio.flag != 2) {
                return true
            }
        }
        return false
    }


    /**
     * Only one listener is kept: a new one replaces the old, and null stops notifications.
     */
    fun setMusicUpdateListener(listener: AudioUpdateListener?) {
        musicUpdateListener = listener
    }
}
