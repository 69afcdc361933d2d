/*
 * Builds a bottom-sheet dialog that lists the given audios in a vertical RecyclerView and connects
 * it to MusicCtrlHelper. Tapping a row passes its index and audio to MusicCtrlHelper.chooseAudio
 * with clicked set to true. When MusicCtrlHelper reports a change through the update listener
 * registered here, the notification is refreshed, the old and new rows are redrawn, the list
 * scrolls to the current row, and the two optional listeners are called. The dialog and adapter
 * are built once, in init, so show and destory only change whether the dialog is visible. Each
 * row's layout depends on that AudioBean's state.
 */
package com.download.ytb.musicplayer

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.download.ytb.scan.AudioBean
import com.download.ytbgp.R
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The adapter reads musics by position and reads each item's state every time it asks for a view
 * type, so the list must keep the same size and order as the rows it was notified about.
 */
class MusicPlaylistUI(val context: Activity, val musics: List<AudioBean>) :
    View.OnClickListener {

    /**
     * All lateinit fields are assigned in createDialog, which runs from init, so they are ready as
     * soon as the constructor returns.
     */
    lateinit var playListDialog: BottomSheetDialog
    lateinit var playListRecyclerView: RecyclerView
    lateinit var titleTV: TextView
    lateinit var musicAdapter: MusicAdapter

    /**
     * musicClickedListener is called only when an update reports clicked as true, while
     * musicSelectedListener is called on every update, always after the clicked one.
     */
    var musicClickedListener: AudioSelectListener? = null
    var musicSelectedListener: AudioSelectListener? = null

    /**
     * Constructing this class inflates the dialog and registers a listener with MusicCtrlHelper
     * right away, before show is ever called.
     */
    init {
        createDialog()
    }

    fun show() {
        try {
            // Returns early if the dialog is already showing, so repeated calls do not show it
            // twice; any exception is printed and not rethrown.
            if (playListDialog.isShowing) {
                return
            }
            playListDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun destory() {
        try {
            // This only hides the dialog; the update listener registered with MusicCtrlHelper is
            // left as it is.
            if (playListDialog.isShowing) {
                playListDialog.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        // Only the close button is given this class as its click listener, so the id check is the
        // only case handled here.
        if (v.id == R.id.btn_close_playlist) {
            playListDialog.dismiss()
        }
    }

    private fun createDialog() {
        // Inside apply, this refers to the dialog, so this@MusicPlaylistUI is needed to reach the
        // outer listener and Activity.
        playListDialog = BottomSheetDialog(context).apply {
            setContentView(R.layout.dialog_playlist)
            val btnClose = findViewById<View>(R.id.btn_close_playlist)
            btnClose!!.setOnClickListener(this@MusicPlaylistUI)
            // The sheet container is found through the dialog's delegate and its background is
            // made transparent, so only the inflated layout's own background shows.
            val parentView = delegate.findViewById<View>(com.syrenor.spn.R.id.design_bottom_sheet)
            parentView!!.setBackgroundColor(this@MusicPlaylistUI.context.resources.getColor(android.R.color.transparent))
            // The !! operators throw if dialog_playlist does not contain these ids.
            playListRecyclerView = findViewById<RecyclerView>(R.id.recyclerview_playlist)!!
            titleTV = findViewById<TextView>(R.id.tv_title_playlist)!!

            val layoutManager = LinearLayoutManager(this@MusicPlaylistUI.context)
            playListRecyclerView.layoutManager = layoutManager
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            playListRecyclerView.addItemDecoration(DividerItemDecoration(this@MusicPlaylistUI.context, DividerItemDecoration.VERTICAL))
            musicAdapter = MusicAdapter()
            playListRecyclerView.adapter = musicAdapter
            // A row tap is passed on as an explicit choice, with clicked set to true.
            musicAdapter.musicSelectListener = object : AudioSelectListener {
                override fun select(index: Int, audio: AudioBean) {
                    MusicCtrlHelper.chooseAudio(index, audio, true)
                }
            }
            MusicCtrlHelper.setMusicUpdateListener(object : MusicCtrlHelper.AudioUpdateListener {
                override fun update(oldIndex: Int, audio: AudioBean, currentIndex: Int, currentAudio: AudioBean, clicked: Boolean) {
                    MusicNotificationUtils.getInstance().updateCurrentAudio(currentAudio)
                    // Notifying both indices makes the adapter read getItemViewType again, so a
                    // row whose state changed gets a different holder. For example, going from row
                    // 2 to row 5 redraws rows 2 and 5 and scrolls to 5.
                    musicAdapter.notifyItemChanged(oldIndex)
                    musicAdapter.notifyItemChanged(currentIndex)
                    playListRecyclerView.scrollToPosition(currentIndex)
                    if (clicked) {
                        musicClickedListener?.select(currentIndex, currentAudio)
                    }
                    musicSelectedListener?.select(currentIndex, currentAudio)
                }
            })
        }
    }

    abstract class BaseMusicHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Subclasses call super.binding so the title is always set before their own fields.
         */
        private val mTitleTv: TextView = itemView.findViewById(R.id.tv_title_music_playlist)

        open fun binding(audio: AudioBean, position: Int) {
            mTitleTv.text = audio.title
        }
    }

    inner class MusicItemHolder(itemView: View) : BaseMusicHolder(itemView) {

        private val mIndexTextView: TextView = itemView.findViewById(R.id.tv_index_music_playlist)

        override fun binding(audio: AudioBean, position: Int) {
            super.binding(audio, position)

            // Positions start at zero but the label starts at one, so position 0 shows "1".
            mIndexTextView.text = (position + 1).toString()
        }
    }

    inner class MusicPlayingItemHolder(itemView: View) : BaseMusicHolder(itemView) {

        private val mIconImageView: ImageView = itemView.findViewById(R.id.iv_icon_status_playlist)

        override fun binding(audio: AudioBean, position: Int) {
            super.binding(audio, position)

        }
    }

    inner class MusicAdapter : RecyclerView.Adapter<BaseMusicHolder>() {

        var musicSelectListener: AudioSelectListener? = null

        // viewType is the audio's state; 1 marks the playing item
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMusicHolder {
            // Any state other than 0 or 1 falls through to the normal row layout.
            return when (viewType) {
                0 -> {
                    MusicItemHolder(LayoutInflater.from(context).inflate(
                        R.layout.item_music_playlist,
                        parent,
                        false
                    ))
                }
                1 -> {
                    MusicPlayingItemHolder(LayoutInflater.from(context).inflate(
                        R.layout.item_music_playing_playlist,
                        parent,
                        false
                    ))
                }
                else -> {
                    MusicItemHolder(LayoutInflater.from(context).inflate(
                        R.layout.item_music_playlist,
                        parent,
                        false
                    ))
                }
            }
        }

        override fun onBindViewHolder(holder: BaseMusicHolder, position: Int) {
            val bean = musics[position]
            holder.binding(bean, position)
            // The lambda keeps the position and bean from bind time; rows redrawn through
            // notifyItemChanged are bound again, so they get fresh values.
            holder.itemView.setOnClickListener {
                musicSelectListener?.select(position, bean)
            }
        }

        override fun getItemCount(): Int {
            return musics.size
        }

        override fun getItemViewType(position: Int): Int {
            // The value returned here is the viewType that onCreateViewHolder receives.
            return musics[position].state
        }
    }

    interface AudioSelectListener {
        fun select(index: Int, audio: AudioBean)
    }
}
