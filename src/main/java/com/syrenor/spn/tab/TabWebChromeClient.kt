/*
 * Handles browser chrome events for one page node of one tab. Most events are passed on to the
 * listeners from TabController.getCurWebChromeClient, but only while the tab is current and node
 * is the tab's current node. Titles and icons also feed HistoryManager. JavaScript alert, confirm
 * and prompt calls are shown as CustomDialog windows, with a per-host option to silence repeats.
 * File uploads take one of two paths: the legacy openFileChooser uses request code 1 and
 * mUploadMessage, while onShowFileChooser may first request camera permission (code 200) and then
 * starts a chooser with code 2. Results return through ActivityObservable observers registered in
 * init, which keep the pending callbacks and camera path or Uri in fields until answered or
 * cleared by destroy.
 */
package com.syrenor.spn.tab

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.syrenor.base.crypto.FileUtil
import com.syrenor.base.util.PackageUtils
import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.R
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.activity.ActivityObservable
import com.syrenor.spn.history.HistoryManager
import com.syrenor.spn.ui.CustomDialog
import com.syrenor.spn.ui.ToastUtil
import com.syrenor.spn.utils.FileProviderUriHelper
import com.syrenor.spn.workOnUi
import com.sysatro.busy.Lifecycle
import com.sysatro.call.lifecycle
import com.sysatro.call.mainThread
import com.sysatro.observer.Observer
import com.tx.webkit.GeolocationPermissions
import com.tx.webkit.JsPromptResult
import com.tx.webkit.JsResult
import com.tx.webkit.URLUtil
import com.tx.webkit.ValueCallback
import com.tx.webkit.WebChromeClient
import com.tx.webkit.WebStorage
import com.tx.webkit.WebView

import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Each instance is bound to one WebViewTab and one WebNode. Most callbacks compare this pair
 * against TabController's current tab and the tab's curNode, so that a background page does not
 * drive the visible UI.
 */
class TabWebChromeClient(private val mContext: Context, private val mTab: WebViewTab, private val node: WebNode) : WebChromeClient() {
    /**
     * Pending callback of the legacy single-file chooser. It is set by openFileChooser and is
     * answered and cleared under request code 1 or by destroy.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Absolute path chosen by createCameraIntent for the photo. Under request code 1 it must be
     * non-null for a result to be handled, and it is used when the camera returns no intent.
     */
    private var mCameraFilePath: String? = null

    /**
     * 申请相机权限的回调
     */
    private var mRequestPermissions: Observer<ActivityObservable.RequestPermissionsResult, Unit>? = null

    /**
     * Activity返回的回调监听
     */
    private var mActivityResult: Observer<ActivityObservable.ActivityResult, Unit>? = null

    /**
     * 文件选择器回调
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * 拍摄图片的Uri
     */
    private var mCameraPhotoPathUri: Uri? = null

    /**
     * 文件选择器的accept type
     */
    private var mFileChooserAcceptType = ""

    // js弹窗是否不再提示，按host记录
    private val mJsDialogRepeatTips = HashMap<String, Boolean>()
    /**
     * The quota is raised after forwarding whether or not this tab is current, so background pages
     * also get storage; for example, an estimatedSize of 5 MB gives a quota of 10 MB.
     */
    override fun onExceededDatabaseQuota(url: String?, databaseIdentifier: String?, currentQuota: Long, estimatedSize: Long, totalUsedQuota: Long, quotaUpdater: WebStorage.QuotaUpdater) {
        // Forward only when this client's tab is the current one and its node is the tab's current
        // node; the same test guards most callbacks below.
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (w in TabController.getCurWebChromeClient()) {
                w.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater)
            }
        }
        // This will update the quota to allow double the requested increase.
        quotaUpdater.updateQuota(2 * estimatedSize)
    }

    /**
     * Progress is only forwarded; it is dropped entirely for background tabs or stale nodes.
     */
    override fun onProgressChanged(view: WebView?, progress: Int) {
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (w in TabController.getCurWebChromeClient()) {
                w.onProgressChanged(view, progress)
            }
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (w in TabController.getCurWebChromeClient()) {
                w.onReceivedTitle(view, title)
            }
        }
        // History is updated even for background tabs, because only the forwarding above is gated.
        // Without a URL there is nothing to record.
        val url = view?.url ?: return

        val uri = Uri.parse(url)
        // Pages loaded from content: URIs are never written to history.
        if (uri.scheme == "content") {
            return
        }
        // Empty titles and the default home page are skipped.
        if (title != null && title.isNotEmpty() && !BrowserUtil.isDefaultHomeUrl(url)) {
            HistoryManager.updateVisitedHistory(url, title, null)
        }
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // Popups open as new tabs only when the page asked in response to a user gesture and this
        // node is in the foreground; otherwise the base class decides.
        if (isUserGesture && TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            return TabController.createWindow(mTab, resultMsg)
        }
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }

    override fun onCloseWindow(view: WebView?) {
        // Closing the window from script closes the whole tab, whichever node asked.
        TabController.closeTab(mTab)
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        // Icons from a node the tab has since left are ignored. Unlike most callbacks, this one
        // does not require the tab to be current.
        if (mTab.curNode != node) return
        if (icon != null) {
            // Icons 1 pixel wide or high are ignored, as are icons for the default home page. The
            // title stored with the icon is the tab's current title.
            if (!BrowserUtil.isDefaultHomeUrl(view?.originalUrl) && icon!!.width > 1 && icon.height > 1) {
                HistoryManager.updateVisitedHistory(view?.url, mTab.curTitle, icon)
            }
        }
    }

    override fun openFileChooser(uploadFile: ValueCallback<Uri>, acceptType: String?, capture: String?) {
        // A single-tab instance may show the chooser even when not current. Otherwise the page is
        // answered with null at once, so its upload control is released.
        if ((TabController.isCurrentTab(mTab) || mTab.isSingleTab) && mTab.curNode == node) {
            openFileChooser(uploadFile, acceptType ?: "")
        } else {
            uploadFile.onReceiveValue(null)
        }
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        val acceptTypes = StringBuffer()
        if (fileChooserParams != null && fileChooserParams.acceptTypes != null) {
            val types = fileChooserParams.acceptTypes
            for (index in types.indices) {
                if (!TextUtils.isEmpty(types[index])) {
                    if (acceptTypes.isNotEmpty()) {
                        acceptTypes.append(";")
                    }
                    acceptTypes.append(types[index])
                }
            }
        }
        val acceptType = if (acceptTypes.isEmpty()) {
            "*/*"
        } else if (acceptTypes.toString().contains("/")) {
            acceptTypes.toString()
        } else {
            "*/*"
        }
        // The current-tab and single-tab branches behave the same. Both defer to the private
        // overload, which keeps the callback until activityResult answers it.
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            return onShowFileChooser(filePathCallback, acceptType)
        } else if (mTab.isSingleTab) {
            return onShowFileChooser(filePathCallback, acceptType)
        } else {
            filePathCallback!!.onReceiveValue(null)
            return false
        }
    }

    /**
     * Custom fullscreen views are forwarded only for the foreground node, but the base class is
     * always called afterwards.
     */
    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (w in TabController.getCurWebChromeClient()) {
                w.onShowCustomView(view, requestedOrientation, callback)
            }
        }
        super.onShowCustomView(view, requestedOrientation, callback)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (w in TabController.getCurWebChromeClient()) {
                w.onShowCustomView(view, callback)
            }
        }
        super.onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (w in TabController.getCurWebChromeClient()) {
                w.onHideCustomView()
            }
        }
        super.onHideCustomView()
    }

    /**
     * Geolocation prompts are handled only by the forwarded listeners; this class never answers
     * the callback itself.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (w in TabController.getCurWebChromeClient()) {
                w.onGeolocationPermissionsShowPrompt(origin, callback)
            }
        }
    }

    override fun onGeolocationPermissionsHidePrompt() {
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (w in TabController.getCurWebChromeClient()) {
                w.onGeolocationPermissionsHidePrompt()
            }
        }
    }

    /**
     * Empty messages are dropped before both forwarding and interception.
     */
    override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
        if (TextUtils.isEmpty(message)) {
            return
        }
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (w in TabController.getCurWebChromeClient()) {
                w.onConsoleMessage(message, lineNumber, sourceID)
            }
        }
        // Every tab's log interceptors see the message, even when the tab is in the background.
        // The loop stops at the first interceptor that returns true, and 0 is passed as the first
        // argument.
        for (observer in mTab.logInterceptorList) {
            if (observer.onConsoleMessage(0, message, lineNumber, sourceID)) {
                break
            }
        }
    }

    /**
     * Returns a 1x1 ARGB_8888 bitmap whose only pixel is 0, which is fully transparent, so no
     * poster image is drawn before a video plays.
     */
    override fun getDefaultVideoPoster(): Bitmap {
        val tmp = intArrayOf(0)
        val bitmap = Bitmap.createBitmap(tmp, 1, 1, Bitmap.Config.ARGB_8888)
        return bitmap
    }

    /**
     * Returns null in every case; the forwarded calls only notify the listeners.
     */
    override fun getVideoLoadingProgressView(): View? {
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (w in TabController.getCurWebChromeClient()) {
                w.getVideoLoadingProgressView()
            }
        }
        return null
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // Returning true tells the WebView the dialog is handled, so the script waits until
        // jsHandler confirms or cancels result. The dialog is built on the UI thread via workOnUi.
        // Codes 112, 113 and 114 select alert, confirm and prompt.
        workOnUi {
            jsHandler(112, message, url, null, result)
        }
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        workOnUi {
            // 113 adds a Cancel button to the dialog.
            jsHandler(113, message, url, null, result)
        }
        return true
    }

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        workOnUi {
            // 114 shows the text field, prefilled with defaultValue, and confirms with its text.
            jsHandler(114, message, url, defaultValue, result)
        }
        return true
    }

    /**
     * 权限申请的回调结果
     */
    private fun requestPermissionsResult(requestCode: Int, permissions: Array<String?>?, grantResults: IntArray?) {
        // Without both arrays the result cannot be read, and the pending chooser callback is left
        // as it is.
        if (permissions == null || grantResults == null) {
            return
        }
        when (requestCode) {
            200 -> if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.show(mContext, "为了拍摄照片，请允许访问相机")
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
            } else {
                showFileIntent(if (TextUtils.isEmpty(mFileChooserAcceptType)) "*/*" else mFileChooserAcceptType)
            }
            else -> {
            }
        }
    }

    /**
     * 选择文件的回调结果
     */
    private fun activityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            // Code 1 is the legacy openFileChooser flow. The callback and the camera path must
            // both be set for the result to be delivered.
            1 -> {
                if (mUploadMessage == null || mCameraFilePath == null) {
                    return
                }
                // A picked item arrives as intent.data; a cancelled or failed activity yields
                // null.
                var result: Uri? = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data
                // A camera that wrote to EXTRA_OUTPUT returns RESULT_OK with no intent, so the
                // saved file is sent instead and the media scanner is told about it. If the file
                // is missing, null is sent.
                if (mCameraFilePath != null && result == null && intent == null && resultCode == Activity.RESULT_OK) {
                    val file = File(mCameraFilePath)
                    if (file.exists()) {
                        result = Uri.fromFile(file)
                        mContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result))
                    }
                }
                // The callback and path are cleared after delivery, so the next openFileChooser
                // request is accepted.
                mUploadMessage!!.onReceiveValue(result)
                mUploadMessage = null
                mCameraFilePath = null
            }
            // Code 2 is the onShowFileChooser flow started by showFileIntent.
            2 -> {
                if (mFilePathCallback == null) {
                    return
                }
                var results: Array<Uri>? = null
                // 没有返回选中的文件时，使用拍摄图片的Uri
                val cameraFileUri = mCameraPhotoPathUri
                // Only RESULT_OK produces a value: intent.data is preferred, then the Uri prepared
                // by onShowPicIntent. For example, a camera app that returns an intent without
                // data gives arrayOf(mCameraPhotoPathUri).
                if (resultCode == Activity.RESULT_OK) {
                    results = if (intent == null) {
                        if (cameraFileUri != null) arrayOf(cameraFileUri) else null
                    } else {
                        val result = intent.data
                        if (result != null) {
                            arrayOf(result)
                        } else if (cameraFileUri != null) {
                            arrayOf(cameraFileUri)
                        } else {
                            null
                        }
                    }
                }
                // The page is answered even on cancel, with null, and the field is cleared so the
                // next chooser can start.
                mFilePathCallback!!.onReceiveValue(results)
                mFilePathCallback = null
            }
        }
    }

    /**
     * 打开文件选择器或相机
     */
    private fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
        // Only one legacy chooser can be pending at a time; a second request made while one is
        // open is answered with null.
        if (mUploadMessage != null) { uploadMsg.onReceiveValue(null); return }
        // Stored before the chooser starts; activityResult answers it under request code 1.
        mUploadMessage = uploadMsg
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        if (acceptType.isEmpty() || !acceptType.contains("/")) {
            i.type = "*/*"
        } else {
            i.type = acceptType
        }
        // When that package is installed, the sound-recorder entry is left out of the extra
        // choices; otherwise it is added. The camera entry is dropped if createCameraIntent
        // returned null.
        val chooser = if (PackageUtils.isPackageInstalled(mContext, "com.android.soundrecorder")) {
            val camera = createCameraIntent()
            if (camera != null) {
                createChooserIntent(camera, createCamcorderIntent())
            } else {
                createChooserIntent(createCamcorderIntent())
            }
        } else {
            val camera = createCameraIntent()
            if (camera != null) {
                createChooserIntent(camera, createCamcorderIntent(), createSoundRecorderIntent())
            } else {
                createChooserIntent(createCamcorderIntent(), createSoundRecorderIntent())
            }
        }
        // The content picker is the chooser's main intent, and the capture intents appear as extra
        // choices. mContext must be an Activity here, since the cast throws otherwise.
        chooser.putExtra(Intent.EXTRA_INTENT, i)
        (mContext as Activity).startActivityForResult(chooser, 1)
    }

    /**
     * 指定打开相机或音频
     */
    private fun showFileIntent(acceptType: String) {
        // Same layout as the legacy chooser, but the camera entry comes from onShowPicIntent and
        // the result returns under request code 2. The accept type is used as given, so it may
        // hold several types joined by semicolons.
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = acceptType
        val chooser = if (PackageUtils.isPackageInstalled(mContext, "com.android.soundrecorder")) {
            val camera = onShowPicIntent()
            if (camera != null) {
                createChooserIntent(camera, createCamcorderIntent())
            } else {
                createChooserIntent(createCamcorderIntent())
            }
        } else {
            val camera = onShowPicIntent()
            if (camera != null) {
                createChooserIntent(camera, createCamcorderIntent(), createSoundRecorderIntent())
            } else {
                createChooserIntent(createCamcorderIntent(), createSoundRecorderIntent())
            }
        }
        chooser.putExtra(Intent.EXTRA_INTENT, i)
        (mContext as Activity).startActivityForResult(chooser, 2)
    }

    /**
     * Builds an ACTION_CHOOSER with the given intents as extra initial choices and the
     * choose_upload title; callers add EXTRA_INTENT themselves.
     */
    private fun createChooserIntent(vararg intents: Intent): Intent {
        val chooser = Intent(Intent.ACTION_CHOOSER)
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)
        chooser.putExtra(Intent.EXTRA_TITLE, mContext.resources.getString(R.string.choose_upload))
        return chooser
    }

    /**
     * Photos go under the public DCIM/browser-photos directory, named by the current time in
     * milliseconds plus .jpg. The path is stored in mCameraFilePath before the output Uri is
     * built. Any exception returns null, so the chooser is shown without a camera entry.
     */
    private fun createCameraIntent(): Intent? {
        return try {
            val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            var cameraDataDir = externalDataDir.absolutePath + File.separator + "browser-photos"
            var file = File(cameraDataDir)
            if (!file.exists()) {
                file.mkdirs()
            }
            cameraDataDir = file.absolutePath + File.separator + System.currentTimeMillis() + ".jpg"
            mCameraFilePath = cameraDataDir
            camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderUriHelper.getInstance(mContext).getUriForFileWithIntent(cameraDataDir, camera, false))
            camera
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun createCamcorderIntent(): Intent {
        return Intent(MediaStore.ACTION_VIDEO_CAPTURE)
    }

    private fun createSoundRecorderIntent(): Intent {
        return Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
    }

    /**
     * 设置照相功能
     */
    private fun onShowPicIntent(): Intent? {
        // If no camera activity resolves, the plain capture intent is returned without an output
        // location, and mCameraPhotoPathUri is left unchanged.
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var result: Intent? = takePictureIntent
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(mContext.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            var photoURI: Uri? = null
            try {
                // On Android 10 and later the photo goes to a new MediaStore row. Earlier versions
                // use a file under the app's external files DCIM directory, which destroy deletes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    photoURI = createImageUri()
                } else {
                    photoFile = createImageFile()
                    takePictureIntent.putExtra("PhotoPath", "file:" + photoFile!!.absolutePath)
                    photoURI = Uri.fromFile(photoFile)
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // Kept so activityResult can answer with this Uri when the camera returns no data.
                mCameraPhotoPathUri = photoURI
                result = takePictureIntent
            } catch (ex: Exception) {
                // Error occurred while creating the File
                result = null
            }
        }
        return result
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The path is built under getExternalFilesDir(""). Only the directory is created, not the
        // file. Names use a yyyyMMdd_HHmmss timestamp, so two calls in the same second give the
        // same path.
        var rootDir = mContext.getExternalFilesDir("")?.absolutePath + File.separator + "DCIM"
        val file = File(rootDir)
        file.mkdirs()
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        rootDir = rootDir + File.separator + "JPEG_" + timeStamp + ".jpg"
        return File(rootDir)
    }

    private fun createImageUri(): Uri? {
        // Inserts an empty row into the external images collection when storage is mounted,
        // otherwise into the internal one. The returned Uri is where the camera writes, and the
        // insert can yield null.
        return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            mContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        } else {
            mContext.contentResolver.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, ContentValues())
        }
    }

    /**
     * 设置文件选择回调
     */
    private fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, acceptType: String): Boolean {
        // Any earlier callback still waiting is answered with null before it is replaced, so the
        // page never holds two open choosers.
        mFilePathCallback?.onReceiveValue(null)
        mFilePathCallback = null
        mFilePathCallback = filePathCallback
        // Stored for requestPermissionsResult, which opens the chooser only after the permission
        // answer arrives.
        mFileChooserAcceptType = acceptType
        // Camera permission is requested even when the page only wants files. The chooser then
        // opens either directly or from the code-200 permission result.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((mContext as Activity), arrayOf(Manifest.permission.CAMERA), 200)
        } else {
            showFileIntent(acceptType)
        }
        // Returning true means the callback will be answered later, from activityResult or
        // destroy.
        return true
    }

    /**
     * 显示js弹窗
     *
     * @param types 弹窗类型：112 alert，113 confirm，114 prompt
     * @param message 弹窗内容
     * @param url 来源
     * @param defaultValue 默认值，只在prompt中有使用
     * @param result jsResult
     */
    private fun jsHandler(types: Int, message: String?, url: String?, defaultValue: String?, result: JsResult?) {
        // Without a result there is nothing to confirm or cancel. A non-Activity context or a
        // finishing activity cannot show a dialog, so the script is released with cancel.
        if (result == null) return
        if (mContext !is Activity) {
            result.cancel()
            return
        }
        val activity = mContext as Activity
        if (activity.isFinishing) {
            result.cancel()
            return
        }
        // Per-host state works in three steps. On the first dialog there is no entry, so false is
        // recorded. On later dialogs the entry is false, so the suppress option is shown. Once the
        // user ticks it the entry is true, and later dialogs from that host are cancelled unseen.
        // For example, three alerts from one host give no checkbox, then a checkbox, then a silent
        // cancel if it was ticked. An empty host is never recorded and never gets the option.
        val host = UrlUtils.getUrlHost(url)
        var canShowMore = false
        if (!TextUtils.isEmpty(host)) {
            val refuse = mJsDialogRepeatTips[host]
            if (refuse != null) {
                if (refuse) {
                    result.cancel()
                    return
                } else {
                    canShowMore = true
                }
            } else {
                mJsDialogRepeatTips[host] = false
            }
        }
        val customDialog = CustomDialog(mContext)
        customDialog.setTitle(getJsDialogTitle(url))
        val inflater = customDialog.layoutInflater
        val layout = inflater.inflate(R.layout.js_dialog_content, null)
        val promptText = layout.findViewById<EditText>(R.id.js_prompt_value)
        customDialog.addContentView(layout)
        val checkBox = layout.findViewById<CheckBox>(R.id.js_suppress_repeat_tips_check)
        val txt = layout.findViewById<TextView>(R.id.check_box_txt)
        if (!TextUtils.isEmpty(message)) (layout.findViewById<View>(R.id.js_message) as TextView).text = message
        // Only prompts show the text field.
        if (114 == types) {
            promptText.visibility = View.VISIBLE
            if (!TextUtils.isEmpty(defaultValue)) promptText.setText(defaultValue)
        }
        if (canShowMore) {
            val multiTips = layout.findViewById<View>(R.id.js_suppress_repeat_tips)
            multiTips.visibility = View.VISIBLE
            // Ticking the box and tapping its row both write the new checked state into the map at
            // once, before the dialog closes.
            checkBox.setOnCheckedChangeListener { buttonView, isChecked -> mJsDialogRepeatTips[host] = isChecked }
            multiTips.setOnClickListener {
                checkBox.isChecked = !checkBox.isChecked
                mJsDialogRepeatTips[host] = checkBox.isChecked
            }
        }
        // Cancelling the dialog cancels the script call, so the page is not left waiting.
        customDialog.setOnCancelListener { result.cancel() }
        // A prompt confirms with the text field's contents; alert and confirm confirm without a
        // value.
        customDialog.setPositiveButton(R.string.ok) { _, _ ->
            if (result is JsPromptResult) {
                result.confirm(promptText.text.toString())
            } else {
                result.confirm()
            }
        }
        // Alerts (112) get only the OK button.
        if (112 != types) customDialog.setNegativeButton(R.string.cancel) { _, _ -> result.cancel() }
        customDialog.show()
    }

    /**
     * Data URLs get the default title. Other URLs are reduced to their protocol and host, dropping
     * path and query, and placed into js_dialog_title. If URL parsing throws
     * MalformedURLException, the raw url is the title.
     */
    private fun getJsDialogTitle(url: String?): String? {
        var title = url
        if (URLUtil.isDataUrl(url)) {
            title = mContext.getString(R.string.js_dialog_title_default)
        } else {
            try {
                val u = URL(url)
                val buffer = u.protocol + "://" + u.host
                title = mContext.getString(R.string.js_dialog_title, buffer)
            } catch (ex: MalformedURLException) {
                // do nothing. just use the url as the title
            }
        }
        return title
    }

    /**
     * Answers any pending chooser callbacks with null so pages are not left waiting, and removes
     * both ActivityObservable observers. Before Android 10 it also deletes the app's external DCIM
     * directory, where createImageFile placed camera photos.
     */
    fun destroy() {
        if (null != mUploadMessage) mUploadMessage!!.onReceiveValue(null)
        mUploadMessage = null
        if (null != mFilePathCallback) mFilePathCallback!!.onReceiveValue(null)
        mFilePathCallback = null
        if (mRequestPermissions != null) ActivityObservable.removeObserver(mRequestPermissions!!)
        if (mActivityResult != null) ActivityObservable.removeObserver(mActivityResult!!)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val externalFileDir = mContext.getExternalFilesDir("")
            if (externalFileDir != null) {
                val path = externalFileDir.absolutePath + File.separator + "DCIM"
                val file = File(path)
                if (file.exists()) FileUtil.deleteDir(file)
            }
        }
    }

    /**
     * 添加activity的监听，跟随mContext的生命周期
     */
    private fun addObserver() {
        // Every instance registers its own observers, so the tab and node test lets only the
        // foreground client, or a single tab, react to the shared request codes 1, 2 and 200.
        // Delivery moves to the main thread and is tied to mContext's lifecycle.
        mRequestPermissions = Observer<ActivityObservable.RequestPermissionsResult, Unit> { flow, permissionsResult ->
            if ((TabController.isCurrentTab(mTab) && mTab.curNode == node) || mTab.isSingleTab) {
                requestPermissionsResult(permissionsResult.requestCode, permissionsResult.permissions, permissionsResult.grantResults)
            }
        }.mainThread().lifecycle(Lifecycle().with(mContext))
        ActivityObservable.addObserver(mRequestPermissions!!)
        // Activity results pass the same gate before reaching activityResult.
        mActivityResult = Observer<ActivityObservable.ActivityResult, Unit> { flow, result ->
            if ((TabController.isCurrentTab(mTab) && mTab.curNode == node) || mTab.isSingleTab) {
                activityResult(result.requestCode, result.resultCode, result.data)
            }
        }.mainThread().lifecycle(Lifecycle().with(mContext))
        ActivityObservable.addObserver(mActivityResult!!)
    }

    /**
     * Runs after the property initializers above, so the observers assigned here are not reset to
     * null. Moving this block above those declarations would clear them.
     */
    init {
        addObserver()
    }

    companion object
}
