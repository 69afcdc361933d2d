/*
 * Lets the user browse storage directories and either choose one as a target directory or, in file
 * mode, pick a single file, returning the choice to the caller as an activity result. The shared
 * FileData in mCurrentData holds the current path and its fileInfos list; refreshPathView and
 * setSDRootPath refill it and notify the list adapter, while setDirectoryButtonsLayout rebuilds
 * the breadcrumb strip from the same path. onCreate only reads the intent extras and wires the
 * views; the first listing is loaded in onResume. Confirming, going back past the top, picking a
 * file or creating a folder (through the edit screen and onActivityResult) all end in setResult
 * plus finish or a fresh refresh.
 */
package com.syrenor.spn.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.syrenor.base.util.CommonUtil
import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.R
import com.syrenor.spn.TxActivity
import com.syrenor.spn.download.SDCardUtils
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.download.ui.PathSelectorAdapter
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.ui.CustomDialog
import com.syrenor.spn.ui.HorizontalListView
import com.syrenor.spn.ui.TitleLayout
import com.syrenor.spn.ui.ToastUtil
import com.syrenor.spn.utils.file.FileData
import com.syrenor.spn.utils.file.FileInfo
import com.syrenor.spn.utils.file.FileListAdapter

import java.io.File
import java.util.regex.Pattern

/**
 * The intent extras decide the mode, and the mode decides the title and which extras are sent
 * back. When more than one storage card is found, a pseudo root at SD_ROOT_PATH lists the cards
 * above their own directories.
 */
class SpnPathSelectActivity : TxActivity(), View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Each card root with its last character dropped, e.g. "/storage/emulated/0/" becomes
	 * "/storage/emulated/0", in the same order as mSdCardStatList.
	 */
	private val mSdCardStatTextList = ArrayList<String>()
	private var mFileListAdapter: FileListAdapter? = null
	private var mHeaderView: RelativeLayout? = null
	private var mSdCardStatList: ArrayList<SDCardUtils.SDCardStat>? = null
	private var mCurrentData: FileData? = null
	/**
	 * When set, confirming also saves the chosen path as the default download directory.
	 */
	private var mChangeDir: Boolean = false
	private var mIsShowFile: Boolean = false
	private var mIsPathSelect: Boolean = false
	private var mListFile: Boolean = false
	private var mDefaultDirSetting: Boolean = false
	private var mDownloadParam: DownloadParam? = null
	private var mImageName: String? = null
	private var mImageIndex = -1
	private var mImageDownloadDir: String? = null
	private var isMoveFile: Boolean = false
	private var isSelectFile = false
	private var mSelectFixPathDialog: CustomDialog? = null
	private var mPathSelectAlertDialog: CustomDialog? = null
	/**
	 * Passed to CommonUtil.findFileInfo; set only when a card parent path exists and more than one
	 * card is present.
	 */
	private var bJustShowSdCardFolderInRoot: Boolean = false
	private var mTitle: String? = null
	private var pathSelectorAdapter: PathSelectorAdapter? = null
	/**
	 * Breadcrumb labels. The first entry is always the phone storage label, so while crumbs are
	 * shown this list is one longer than fullPaths.
	 */
	private var paths: MutableList<String>? = ArrayList<String>()
	/**
	 * Full path for each crumb after the first: crumb n maps to fullPaths[n - 1].
	 */
	internal var fullPaths: MutableList<String>? = ArrayList<String>()


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.download_file_path_selector)
		// The "path" extra overrides this default only when it is non-empty.
		var prefPath: String? = MainPreference.getDefaultDownloadDir()
		intent?.let {
			mIsShowFile = it.getBooleanExtra("showFile", false)
			mChangeDir = it.getBooleanExtra("changeDir", false)
			mDownloadParam = it.getParcelableExtra("downloadParam")
			mIsPathSelect = it.getBooleanExtra("pathSelect", false)
			mListFile = it.getBooleanExtra("listFile", false)
			mDefaultDirSetting = it.getBooleanExtra("defaultDirSetting", false)
			mImageIndex = it.getIntExtra("imageIndex", -1)
			mImageName = it.getStringExtra("imageName")
			mImageDownloadDir = it.getStringExtra("imageDownloadDir")
			val path = it.getStringExtra("path")
			isMoveFile = it.getBooleanExtra("move", false)
			isSelectFile = it.getBooleanExtra("selectFile", false)
			mTitle = it.getStringExtra("title")
			if (!TextUtils.isEmpty(path)) {
				prefPath = path
			}
		}
		// Makes sure the start directory exists, so the first listing in onResume has something to
		// open.
		CommonUtil.createCurrentDirIfNotExist(prefPath)
		mSdCardStatList = SDCardUtils.getSDCardStats()
		if (mSdCardStatList != null) {
			for (sdCardStat in mSdCardStatList!!) {
				sdCardStat.rootPath?.let {
					// Assumes each root ends with a separator, which is why only the last
					// character is cut.
					mSdCardStatTextList.add(it.substring(0, it.length - 1))
				}
			}
			if (!TextUtils.isEmpty(SDCardUtils.getSdCardParentPath()) && mSdCardStatList!!.size > 1) {
				bJustShowSdCardFolderInRoot = true
			}
		}
		// Starts with an empty list; the entries are filled on the first onResume, not here.
		mCurrentData = FileData(ArrayList(), null, prefPath)
		(findViewById(R.id.path_selector_title_bar) as TitleLayout)
				.setTitleConfirm(R.drawable.abc_fav_save_d)
		(findViewById(R.id.path_selector_title_bar) as TitleLayout)
				.setBackClickListener {
					finish()
				}
		(findViewById(R.id.path_selector_title_bar) as TitleLayout)
				.setConfirmClickListener {
					doConfirm()
				}
		// Mode 1 is passed as is. The adapter reads mCurrentData's list directly, so refreshing
		// that list and notifying is how the screen updates.
		mFileListAdapter = FileListAdapter(this, mCurrentData, 1)
		(findViewById(R.id.download_list) as ListView).itemsCanFocus = true
		mHeaderView = LayoutInflater.from(this).inflate(R.layout.setting_download_file_item_header,
				findViewById(R.id.download_list) as ViewGroup, false) as RelativeLayout
		(mHeaderView?.findViewById(R.id.header_item_file_icon) as ImageView).setImageDrawable(
				mFileListAdapter?.getLayerDrawable(resources.getColor(R.color.setting_ee),
						resources.getDrawable(R.drawable.abc_doc_add_d)))
		// The header is the "new folder" row; its clicks go to onClick rather than onItemClick.
		mHeaderView?.setOnClickListener(this)
		(findViewById(R.id.download_list) as ListView).addHeaderView(mHeaderView)

		(findViewById(R.id.download_list) as ListView).adapter = mFileListAdapter

		mFileListAdapter?.setListView(findViewById(R.id.download_list) as ListView)
		(findViewById(R.id.download_list) as ListView).setHeaderDividersEnabled(true)
		(findViewById(R.id.download_list) as ListView).onItemClickListener = this
		(findViewById(R.id.download_list) as ListView).selector = ColorDrawable(0)
		(findViewById(R.id.download_list) as ListView).setOnScrollListener(object : AbsListView.OnScrollListener {
			override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

			}

			override fun onScroll(arg0: AbsListView, arg1: Int, arg2: Int, arg3: Int) {

				// The top shadow shows only once the header has scrolled away from the top edge.
				if (Math.abs(mHeaderView?.top ?: 0) == 0) {
					(findViewById(R.id.download_top_shadow_view) as View).visibility = View.INVISIBLE
				} else {
					(findViewById(R.id.download_top_shadow_view) as View).visibility = View.VISIBLE
				}
			}
		})
		mCurrentData?.let {
			// notifyAdapter is false because nothing has been listed yet.
			setCurrentData(it, false)
		}
	}

	override fun onResume() {
		super.onResume()
		// Re-reads the current view each time the screen returns, so directories created or
		// removed elsewhere show up; the pseudo root is rebuilt from the card list rather than
		// from disk.
		if (mCurrentData?.path == SD_ROOT_PATH) {
			setSDRootPath()
		} else {
			refreshPathView(mCurrentData?.path)
		}
	}

	/**
	 * Back is reported as handled and routed through onBack so it can walk up
	 * directories before leaving. Other keys get the default handling.
	 */
	override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			onBack()
			return true
		}
		return super.onKeyDown(keyCode, event)
	}

	private fun onBack() {

		// true: go up to the parent directory; false: leave with a cancelled result
		var retPreviousPathView = true
		if (mSdCardStatList != null) {
			if (mSdCardStatList!!.size == 1) {
				// With one card, it leaves once the card root string contains the current path,
				// i.e. at the root or above. For root "/storage/emulated/0/" and path
				// "/storage/emulated/0", contains is true, so the flag becomes false and the
				// screen closes.
				retPreviousPathView = true != mSdCardStatList?.get(0)?.rootPath?.contains(mCurrentData?.path ?: "")
			} else {
				// With several cards, a path at or above a card root goes back to the card list
				// instead of closing; at the card list itself, back closes.
				if (mCurrentData?.path != SD_ROOT_PATH) {
					retPreviousPathView = true
					for (sd in mSdCardStatList!!) {
						if (true == sd.rootPath?.contains(mCurrentData?.path ?: "")) {
							retPreviousPathView = false
							break
						}
					}
					if (!retPreviousPathView) {
						setSDRootPath()
						return
					}
				} else {
					retPreviousPathView = false
				}
			}
		}
		if (retPreviousPathView) {
			refreshPathView(CommonUtil.getParentPath(mCurrentData?.path))
		} else {
			// Echoes the caller's extras back on cancel so the caller can match the result to its
			// pending download or image.
			val intent = Intent()
			if (mDownloadParam != null) {
				intent.putExtra("downloadParam", mDownloadParam)
			}
			if (mImageIndex != -1) {
				intent.putExtra("imageIndex", mImageIndex)
			}
			if (mImageName != null) {
				intent.putExtra("imageName", mImageName)
			}
			if (mImageDownloadDir != null) {
				intent.putExtra("imageDownloadDir", mImageDownloadDir)
			}
			setResult(Activity.RESULT_CANCELED, intent)
			finish()
		}
	}

	/**
	 * Updates the breadcrumbs even when the path does not exist; the listing and title stay
	 * unchanged in that case.
	 */
	fun refreshPathView(path: String?) {
		setDirectoryButtonsLayout(path)
		if (!File(path).exists()) {
			return
		}
		var data1: FileData? = mCurrentData
		if (data1 == null) return
		// While the data is marked as searching, the listing is left untouched.
		if (data1.searchingTag) {
			data1 = null
		}
		if (data1 == null) return
		data1.path = path // update path
		mFileListAdapter?.setCurrenPath(path)
		val fileInfoList = data1.fileInfos
		// Receives the shared fileInfos list that the adapter displays, along with the card data
		// and the show-files flag.
		CommonUtil.findFileInfo(mSdCardStatList, mSdCardStatTextList, mIsShowFile,
				bJustShowSdCardFolderInRoot, path, fileInfoList, path)
		(findViewById(R.id.download_list) as ListView).visibility = View.VISIBLE
		mFileListAdapter?.notifyDataSetChanged()
		(findViewById(R.id.download_list) as ListView).setSelection(0)
		if (mIsPathSelect) {
			(findViewById(R.id.path_selector_title_bar) as TitleLayout).setTitle(
					R.string.please_select_storage_directory)
		} else if (mListFile) {
			(findViewById(R.id.path_selector_title_bar) as TitleLayout).setTitle(
					CommonUtil.getCurrentDirectoryName(path))
		} else if (mDefaultDirSetting) {
			(findViewById(R.id.path_selector_title_bar) as TitleLayout).setTitle(resources.getString(
					R.string.setting_download))
		} else if (isSelectFile) {
			(findViewById(R.id.path_selector_title_bar) as TitleLayout).setTitle(R.string.select_file)
		}
		// A caller-supplied title is set last, so it replaces any title picked by the mode checks
		// above.
		mTitle?.let {
			(findViewById(R.id.path_selector_title_bar) as TitleLayout).setTitle(it)
		}
	}

	private fun setCurrentData(data: FileData, notifyAdapter: Boolean) {
		mCurrentData = data
		if (notifyAdapter) {
			mFileListAdapter?.notifyDataSetChanged()
		}
	}

	/**
	 * Used when a path on the second card lies outside the allowed location. It jumps straight to
	 * that card's Android/data/<package>/files directory, creating it first. The path argument is
	 * joined without a separator, so it is expected to end with one.
	 */
	private fun showSelectFixPathDialog(path: String) {
		var view: View? = null
		if (mSelectFixPathDialog == null) {
			mSelectFixPathDialog = CustomDialog(this)
			view = mSelectFixPathDialog?.layoutInflater?.inflate(R.layout.path_select_alert, null)
			mSelectFixPathDialog?.addContentView(view!!)
		} else {
			// On reuse, the previously added content is found again by its holder id instead of
			// inflating a new one.
			view = mSelectFixPathDialog!!.findViewById(R.id.holder)
		}
		mSelectFixPathDialog?.setCustomMargin(0, DensityUtil.dip2px(this@SpnPathSelectActivity, 20f), 0, 0)
		val titleView = view?.findViewById(R.id.txt) as TextView
		if (isMoveFile) {
			titleView.setText(R.string.path_select_move_file_tips)
			mSelectFixPathDialog?.setTitle(R.string.path_select_move_file_path)
		} else {
			titleView.setText(R.string.path_select_download_file_tips)
			mSelectFixPathDialog?.setTitle(R.string.path_select_download_file_path)
		}
		mSelectFixPathDialog?.setPositiveButton(R.string.know_it) { it.dismiss() }
		CommonUtil.createCurrentDirIfNotExist(path + "Android/data/" + packageName + "/files")
		refreshPathView(path + "Android/data/" + packageName + "/files")
		mSelectFixPathDialog?.showOnce("select_fix_path")
	}

	/**
	 * Unlike the fix-path dialog, this one only moves into the card's app files directory when the
	 * user presses OK; cancel leaves the view where it was.
	 */
	private fun showPathSelectAlertDialog(path: String) {
		var view: View? = null
		if (mPathSelectAlertDialog == null) {
			mPathSelectAlertDialog = CustomDialog(this)
			view = mPathSelectAlertDialog?.layoutInflater?.inflate(R.layout.path_select_alert, null)
			mPathSelectAlertDialog?.addContentView(view!!)
		} else {
			view = mPathSelectAlertDialog!!.findViewById(R.id.holder)
		}
		mPathSelectAlertDialog?.setCustomMargin(0, DensityUtil.dip2px(this@SpnPathSelectActivity, 20f), 0, 0)
		val titleView = view?.findViewById(R.id.txt) as TextView
		if (isMoveFile) {
			titleView.setText(R.string.path_select_move_file_ok_tips)
			mPathSelectAlertDialog?.setTitle(R.string.path_select_move_file_path)
		} else {
			titleView.setText(R.string.path_select_download_file_path_ok_tips)
			mPathSelectAlertDialog?.setTitle(R.string.path_select_download_file_path)
		}
		mPathSelectAlertDialog?.setNegativeButton(R.string.dialog_cancel) { it.dismiss() }
		mPathSelectAlertDialog?.setPositiveButton(R.string.ok) {
			// Here a separator is added, since item paths from the list are joined directly.
			val toPath = path + "/Android/data/" + packageName + "/files"
			CommonUtil.createCurrentDirIfNotExist(toPath)
			refreshPathView(toPath)
			it.dismiss()
		}
		mPathSelectAlertDialog?.showOnce("path_select_alert")
	}

	/**
	 * Rebuilds paths and fullPaths for currentDir. For a single card with root
	 * "/storage/emulated/0/" and dir "/storage/emulated/0/Download", the segments "/storage",
	 * "/storage/emulated" and "/storage/emulated/0" are all inside the root and are skipped. The
	 * result is crumbs [phone storage, Download] and fullPaths [".../Download"].
	 */
	private fun setDirectoryButtonsLayout(currentDir: String?) {
		currentDir?.let { currentDir ->
			if (isFinishing) return
			paths?.clear()
			fullPaths?.clear()
			paths?.add(getString(R.string.phone_storage))
			var path = ""

			val file = File(currentDir)
			val absolutePath = file.absolutePath
			val parts = Pattern.compile("/").split(absolutePath)
			var path2 = currentDir
			// The trailing separator makes the contains check against card roots, which end in
			// one, match a path that is the root itself.
			if (!path2.endsWith(File.separator)) {
				path2 += File.separator
			}

			mSdCardStatList?.let { sdCardStatList ->
				if (sdCardStatList.size > 1) {
					if (SDCardUtils.isInSecondSdCard(path2)) {
						for (i in 0 until sdCardStatList.size) {
							if (path2.contains(sdCardStatList[i].rootPath)) {
								paths?.add(getString(R.string.external_storage))
								fullPaths?.add(sdCardStatList[i].rootPath)
								break
							}
						}
					} else {
						for (i in 0 until sdCardStatList.size) {
							if (path2.contains(sdCardStatList[i].rootPath)) {
								paths?.add(getString(R.string.internal_storage))
								fullPaths?.add(sdCardStatList[i].rootPath)
								break
							}
						}
					}
				}

				for (i in 1 until parts.size) {
					path += "/" + parts[i]
					// Segments that are part of any card root are hidden, so crumbs start below
					// the root.
					if (!sdCardStatList.any { it.rootPath.contains(path) }) {
						paths?.add(parts[i])
						fullPaths?.add(path)
					}
				}

				if (pathSelectorAdapter == null) {
					// The adapter keeps the same list instances, which are cleared and refilled in
					// place, so later calls only need notifyDataSetChanged.
					pathSelectorAdapter = PathSelectorAdapter(this@SpnPathSelectActivity, paths)
					(findViewById(R.id.path_horizon_listview) as HorizontalListView).adapter = pathSelectorAdapter
					(findViewById(R.id.path_horizon_listview) as HorizontalListView).setOnItemClickListener(object : AdapterView.OnItemClickListener {
						override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
							// Crumb 0 returns to the top: external storage for one card, the card
							// list for several.
							if (position > 0) {
								fullPaths?.let { refreshPathView(it[position - 1]) }
							} else if (position == 0) {

								if (sdCardStatList.size == 1) {
									val directory = Environment.getExternalStorageDirectory()
									refreshPathView(directory.absolutePath)
								} else if (sdCardStatList.size > 1) {
									setSDRootPath()
								}

							}
						}
					})
				} else {
					pathSelectorAdapter?.notifyDataSetChanged()
				}
			}
			(findViewById(R.id.path_horizon_listview) as HorizontalListView).postDelayed(
					{
						// Selects the deepest crumb after a 100 ms delay. The null check matters
						// because onDestroy clears paths before the delayed task may run.
						paths?.let {
							(findViewById(R.id.path_horizon_listview) as HorizontalListView).setSelection(it.size - 1)
						}
					}, 100)

		}
	}

	override fun onDestroy() {
		// Releases the adapter and drops the crumb lists; later callbacks check these with ?.
		// before using them.
		mFileListAdapter?.onDestroy()
		mFileListAdapter = null
		fullPaths = null
		paths = null
		super.onDestroy()
	}

	override fun onClick(v: View) {
		val id = v.id
		if (id == R.id.title_layout_back_bg) {
			val intent = Intent()
			if (mDownloadParam != null) {
				intent.putExtra("downloadParam", mDownloadParam)
			}
			if (mImageIndex != -1) {
				intent.putExtra("imageIndex", mImageIndex)
			}
			if (mImageName != null) {
				intent.putExtra("imageName", mImageName)
			}
			if (mImageDownloadDir != null) {
				intent.putExtra("imageDownloadDir", mImageDownloadDir)
			}
			setResult(Activity.RESULT_CANCELED, intent)
			finish()
			onBack()

		} else if (id == R.id.header_item_view) {
			// Opens the edit screen to name a new folder under the current directory; the answer
			// comes back with request code 64.
			val intent = Intent(this@SpnPathSelectActivity, SpnEditActivity::class.java)
			intent.putExtra("key_edit_type", 32)
			intent.putExtra("key_download_folder_parent_name", paths?.lastOrNull())
			startActivityForResult(intent, 64)
		}
	}

	/**
	 * Shows one entry per card as a directory named internal or external storage, pointing at that
	 * card's root path. The breadcrumbs are cleared because the pseudo root has no crumb of its
	 * own.
	 */
	internal fun setSDRootPath() {
		if (isFinishing) return
		mFileListAdapter?.setCurrenPath(SD_ROOT_PATH)
		mCurrentData?.let {
			it.path = SD_ROOT_PATH
			if (it.fileInfos == null) {
				it.fileInfos = ArrayList()
			}
			it.fileInfos.clear()
			mSdCardStatList?.let { sdCardStatList ->
				for (i in 0 until sdCardStatList.size) {
					// Indexes mSdCardStatTextList in step with the card list, which depends on the
					// two lists having been filled in the same order.
					val displayName = getString(
							if (SDCardUtils.isInSecondSdCard(mSdCardStatTextList[i]))
								R.string.external_storage
							else
								R.string.internal_storage)
					val dir = FileInfo(displayName, sdCardStatList[i].rootPath,
							1, null, true)
					it.fileInfos.add(dir)
				}
			}

			(findViewById(R.id.download_list) as ListView).visibility = View.VISIBLE
			mFileListAdapter?.notifyDataSetChanged()
			(findViewById(R.id.download_list) as ListView).setSelection(0)
			if (mIsPathSelect) {
				(findViewById(R.id.path_selector_title_bar) as TitleLayout).setTitle(
						getString(R.string.please_select_storage_directory))
			} else if (mListFile) {
				(findViewById(R.id.path_selector_title_bar) as TitleLayout).setTitle(
						resources.getString(R.string.phone_storage))
			} else if (isSelectFile) {
				(findViewById(R.id.path_selector_title_bar) as TitleLayout).setTitle(R.string.select_file)
			}
			mTitle?.let {
				(findViewById(R.id.path_selector_title_bar) as TitleLayout).setTitle(it)
			}
			paths?.clear()
			fullPaths?.clear()
			pathSelectorAdapter?.notifyDataSetChanged()
		}
	}

	private fun doConfirm() {
		// The order of checks matters: a second-card path outside the fixed location leads to the
		// dialog before writability is tested.
		if (SDCardUtils.isInSecondSdCard(mCurrentData?.path)
				&& !CommonUtil.isInFixSelectPath(mSdCardStatTextList, mCurrentData?.path)) {
			showSelectFixPathDialog(SDCardUtils.getRootPath(mCurrentData?.path))
			return
		}
		// Rejects paths the app cannot write to, with a toast, and stays on the screen.
		if (!File(mCurrentData?.path).canWrite()) {
			ToastUtil.show(this, R.string.download_select_path_toast_invalid_path_selected)
			return
		}
		val returnIntent = Intent()
		if (mChangeDir) {
			MainPreference.setDefaultDownloadDir(mCurrentData?.path ?: "")
			if (mDownloadParam != null) {
				returnIntent.putExtra("downloadParam", mDownloadParam)
			}
			if (mImageIndex != -1) {
				returnIntent.putExtra("imageIndex", mImageIndex)
			}
			if (mImageName != null) {
				returnIntent.putExtra("imageName", mImageName)
			}
			if (mImageDownloadDir != null) {
				returnIntent.putExtra("imageDownloadDir", mImageDownloadDir)
			}
		} else if (mIsPathSelect) {
			val intent = intent
			val extras = intent.extras
			if (extras?.containsKey(SpnPathSelectActivity.FILE_MOVE_EXTRA) == true) {
				returnIntent.putExtra(SpnPathSelectActivity.FILE_MOVE_EXTRA,
						getIntent().getSerializableExtra(SpnPathSelectActivity.FILE_MOVE_EXTRA))
			}
			returnIntent.putExtra("dir", mCurrentData?.path)
		} else {
			returnIntent.putExtra("dir", mCurrentData?.path)
		}
		// Sent in every mode alongside the other extras, holding the full chosen path.
		returnIntent.putExtra("key_download_folder_parent_name", mCurrentData?.path)
		setResult(android.app.Activity.RESULT_OK, returnIntent)
		finish()
	}

	override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
		// Shifts by one because the header row takes list position 0.
		val pos = position - 1
		if (pos == -1) return
		mCurrentData?.let {
			val item = it.fileInfos[pos]
			// In file mode, tapping a file returns its path as "dir" at once; tapping a directory
			// still navigates.
			if (isSelectFile && !item.directory()) {
				val intent = Intent()
				intent.putExtra("dir", item.path())
				setResult(android.app.Activity.RESULT_OK, intent)
				finish()
				return
			}
			if (!item.directory()) return
			val toRefreshPath: String
			// Directories on the second card go through the confirmation dialog instead of opening
			// directly.
			if (SDCardUtils.isInSecondSdCard(item.path())) {
				toRefreshPath = item.path()
				showPathSelectAlertDialog(toRefreshPath)
			} else {
				refreshPathView(item.path())
			}
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == 64 && resultCode == Activity.RESULT_OK) {
			val folderName = data?.getStringExtra("folderName")
			CommonUtil.createCurrentDirIfNotExist(mCurrentData?.path)
			// The filtered name is used for both the duplicate check and the creation.
			val safeFolderName = CommonUtil.fileNameFilter(folderName)
			var folderExists = false
			// A null listing, e.g. when the directory cannot be read, is reported as permission
			// denied.
			val files = File(mCurrentData?.path).listFiles()
			if (files == null) {
				ToastUtil.show(this@SpnPathSelectActivity, getString(R.string.cannot_create_in_directory_permission_denied))
				return
			}
			for (file in files) {
				if (file.isDirectory) {
					// Duplicates are matched case-insensitively, so "Music" blocks "music".
					if (file.getName().equals(safeFolderName, ignoreCase = true)) {
						folderExists = true
						break
					}
				}
			}
			if (folderExists) {
				ToastUtil.show(this@SpnPathSelectActivity, getString(R.string.already_exists_name_in_directory))
				return
			}
			val create = CommonUtil.createDir(mCurrentData?.path + "/", safeFolderName)
			if (create) {
				// Moves straight into the new folder when it was created.
				refreshPathView(mCurrentData?.path + "/" + safeFolderName)
			} else {
				ToastUtil.show(this@SpnPathSelectActivity, getString(R.string.cannot_create_in_directory))
			}
		}
	}

	companion object {

		val REQUEST_CODE_SELECT_PATH = 0

		private val TAG = "DownloadPathSelectorAct"
		/**
		 * Extra key passed through unchanged from the caller's intent to the result in path-select
		 * mode.
		 */
		private var FILE_MOVE_EXTRA = "files"
		/**
		 * Marker path for the card list view; onResume, onBack and setSDRootPath compare against
		 * it to tell that view apart from a real directory.
		 */
		private var SD_ROOT_PATH = "/sdcard/"
	}
}
