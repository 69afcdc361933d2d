/*
 * Handles the web engine's navigation, loading, error, HTTP authentication and TLS certificate
 * callbacks for one WebNode of a WebViewTab, updating the tab's loading and error state and the
 * node's history. Most callbacks also forward to the listeners in TabController.curWebViewClient,
 * but only while this tab is the current tab and this node is the tab's current node, and any
 * values those listeners return are ignored. Links whose scheme is not accepted become Android
 * intents for other apps instead of page loads. Certificate errors are keyed by the certificate's
 * SHA1 digest: one confirmation dialog decides the first handler, later handlers for the same
 * digest wait in a map until that choice, and accepted digests are remembered so later errors
 * proceed without asking.
 */
package com.syrenor.spn.tab

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Message
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.syrenor.base.BLog
import com.syrenor.base.util.DensityUtil
import com.syrenor.base.util.IntentUtil
import com.syrenor.base.util.StringUtil
import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.Global
import com.syrenor.spn.R
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.ui.CustomDialog
import com.syrenor.spn.ui.DialogUtil
import com.tx.webkit.HttpAuthHandler
import com.tx.webkit.SslErrorHandler
import com.tx.webkit.WebResourceRequest
import com.tx.webkit.WebResourceResponse
import com.tx.webkit.WebView
import com.tx.webkit.WebViewClient

import java.net.URISyntaxException
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet

/**
 * The node passed in is compared with mTab.curNode throughout, so callbacks can tell whether they
 * belong to the node the tab is showing.
 */
class TabWebViewClient(private val mContext: Context, private val mTab: WebViewTab, private val node: WebNode) : WebViewClient() {


    /**
     * Handler of the HTTP authentication dialog while it is open; it is set when the dialog is
     * built and cleared by either button and by cancelling.
     */
    private var mHttpAuthHandler: HttpAuthHandler? = null
    private var mHttpAuthenticationDialog: AlertDialog? = null

    private val TAG = "TabWebViewClient"

    private var mHasDisabledJavascript = false

    // SHA1 digests of certificates the user has chosen to trust
    private var mSslErrorConfirmedSHA1Set = HashSet<String>()
    /**
     * Maps a digest to handlers for errors that arrived while the dialog for that digest was open;
     * the handler that opened the dialog is not in the list, because the dialog resolves it
     * directly.
     */
    private val mSslErrorPendingSha1Map = HashMap<String, ArrayList<SslErrorHandler>>()

    /**
     * When request is null, the URL passed on is the text "null", no redirect is assumed and a
     * user gesture is assumed.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request != null && TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (client in TabController.curWebViewClient) {
                client.shouldOverrideUrlLoading(view, request)
            }
        }

        return shouldOverrideUrlLoadingImpl(view, request?.url.toString()
                , request?.isRedirect ?: false
                , request?.hasGesture() ?: true)

    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url != null && TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (client in TabController.curWebViewClient) {
                client.shouldOverrideUrlLoading(view, url)
            }
        }

        return shouldOverrideUrlLoadingImpl(view, url, false, true)
    }

    /**
     * Returns true when the URL is dealt with here and the engine must not load it, false to let
     * the engine load it normally.
     */
    private fun shouldOverrideUrlLoadingImpl(view: WebView?, url: String?, isRedirect: Boolean, hasGesture: Boolean): Boolean {
        var lUrl = url ?: ""
        // URLs the scheme pattern rejects, other than content:, about, chrome: and chrome-native:
        // ones, are never loaded in the page; true is returned whether or not an app took them.
        if (!UrlUtils.ACCEPTED_URI_SCHEMA.matcher(lUrl).matches() && !lUrl.startsWith("content:")
                && !lUrl.startsWith("about") && !lUrl.startsWith("chrome:") && !lUrl.startsWith("chrome-native:")) {
            // When an app takes the link, the tab has no back history and the tab's current URL is
            // this same link, the tab is closed.
            if (startActivityForUrl(lUrl)
                    && !mTab.canGoBack()
                    && TextUtils.equals(mTab.curUrl, url)) {
                TabController.closeTab(mTab)
            }
            return true
        }

        // A user-started, non-redirect link to a different URL in a multi-tab tab goes through
        // mTab.loadUrl so the tab's own loading path runs and the current page is sent as Referer;
        // redirects, gesture-less navigations, same-URL loads and single tabs return false.
        if (!isRedirect && hasGesture && view?.url != url && !mTab.isSingleTab && mTab.curNode == node) {
            // Load the URL in this tab ourselves, passing the current page as referer.
            var headers: HashMap<String, String>? = null
            // When the view has no current URL no header map is built, so loadUrl receives null
            // headers.
            view?.url?.let {
                headers = HashMap()
                headers!!.put("Referer", it)
            }
            mTab.loadUrl(lUrl, headers)
            return true
        }

        return false
    }

    /**
     * Returns true only when an activity can take the intent; a parse failure or a missing handler
     * returns false, even when a fallback URL is then loaded.
     */
    private fun startActivityForUrl(url: String): Boolean {
        val EXTRA_BROWSER_FALLBACK_URL = "browser_fallback_url"
        val intent = try {
            // With URI_INTENT_SCHEME an intent: URI is parsed with its action, package and extras,
            // and any other URI becomes a view intent carrying it as data.
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            return false
        }
        // Links from web pages may only reach activities that accept browsable intents.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing the component and selector keeps a page from naming a specific activity, so
        // resolution goes through normal intent filters.
        intent.component = null
        intent.selector = null
        // URI permission grants requested by the page are dropped.
        intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
        // The mask above clears only the grant bits, so a URI that asked for a read grant plus a
        // new task keeps just the new-task flag. A resolvable intent is launched directly only in
        // a single-tab tab; other tabs ask the user first through a dialog.
        if (isSpecializedHandlerAvailable(intent)) {
            if (mTab.isSingleTab) {
                // Flags are added only when the intent URI set none, so other explicit flags are kept.
                if (intent.flags == 0) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                mContext.startActivity(intent)
            } else {
                DialogUtil.showOpenExternalProtocolAppDialog(mContext, url)
            }
            return true
        }

        //If Intent Fallback_URL is Set, launch it when failed.
        val fallbackUrl = IntentUtil.safeGetStringExtra(intent,
                EXTRA_BROWSER_FALLBACK_URL)
        // The fallback is loaded in this same tab and only when it is http or https.
        if (fallbackUrl != null && UrlUtils.isHttpOrHttps(fallbackUrl)) {
            mTab.loadUrl(fallbackUrl)
        }

        return false
    }

    /**
     * Any matching activity counts, with no check of which app it belongs to.
     */
    private fun isSpecializedHandlerAvailable(intent: Intent): Boolean {
        val pm = mContext.packageManager
        return intent.resolveActivity(pm) != null
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        if (!url.isNullOrEmpty()) {
            // indexOf returns -1 when the fragment is missing and 0 when the URL starts with it,
            // and both skip the top controls update.
            if (url?.indexOf(".baidu.com/#")!! > 0 && view != null) {
                view.getWebViewExtension()?.updateTopControlsState(3, 1, true);
            }
        }

        // The node records every history update, before any current-tab check.
        node.doUpdateVisitedHistory(url ?: "")

        val currentNode = mTab.curNode
        // A new history entry in the tab's live web node, other than a reload, drops the node's
        // forward entries, since they are no longer reachable by going forward.
        if (currentNode is WebNode && currentNode.webView == view && currentNode.isWebHistoryChanged && !isReload) {
            currentNode.clearNext()
        }

        // A history update also ends the tab's loading state, even before onPageFinished arrives.
        mTab.loading = false

        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (client in TabController.curWebViewClient) {
                client.doUpdateVisitedHistory(view, url, isReload)
            }
        }

        // The script runs in the view of the tab's current node, which need not be the view this
        // callback came from.
        if (VideoControlsModel.shouldOverrideMediaControls(url ?: "", url ?: "", true)) {
            val currentView = mTab.curNodeWebView
            currentView?.evaluateJavascript("javascript:window.MediaSource = null", null)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, bitmap: Bitmap?) {
        node.onPageStarted(url ?: "")

        if (view != null && url != null) {
            // File pages run with JavaScript off; the setting belongs to this view and stays until
            // a later page start changes it.
            if (url.startsWith("file://")) {
                val settings = view.settings
                settings.javaScriptEnabled = false
                mHasDisabledJavascript = true
            } else if (mHasDisabledJavascript) {
                val settings = view.settings
                settings.javaScriptEnabled = true
            }
        }

        // Resetting errorMsg and errorCode here means the values stored by onReceivedError
        // describe only the load in progress.
        mTab.loading = true
        mTab.loadingUrl = url ?: ""
        mTab.errorMsg = ""
        mTab.errorCode = 0
        node.clearDescription()

        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (client in TabController.curWebViewClient) {
                client.onPageStarted(view, url, bitmap)
            }
        }
    }

    /**
     * The error text and code are stored even for the default home URL, but such errors are
     * neither logged nor forwarded.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        mTab.errorMsg = description
        mTab.errorCode = errorCode
        if (BrowserUtil.isDefaultHomeUrl(failingUrl ?: "")) {
            return
        }

        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            // The "404" show event is logged for any error code, except for VPN error URLs and
            // URLs under the default home URL.
            if (failingUrl != null && !UrlUtils.isVPNErrorUrl(failingUrl) && !failingUrl.startsWith(BrowserUtil.DEFAULT_HOME_URL)) {
                DottingUtil.onEvent(Global.topActivity, "sdj_browser", "show", "404")
            }

            for (client in TabController.curWebViewClient) {
                client.onReceivedError(view, errorCode, description, failingUrl)
            }
        }
    }

    /**
     * Sending the resend message reposts the form data without asking the user; dontResend is not
     * used.
     */
    override fun onFormResubmission(view: WebView?, dontResend: Message, message: Message?) {
        message?.sendToTarget()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        node.onPageFinished(url ?: "")

        // A finished about:blank load also runs the start handling, resetting node, JavaScript and
        // error state for it; loading is set back to false right after.
        if ("about:blank" == url) {
            onPageStarted(view, url, null)
        }

        mTab.loading = false

        if (TabController.isCurrentTab(mTab)) {
            if (mTab.curNode == node) {
                for (client in TabController.curWebViewClient) {
                    client.onPageFinished(view, url)
                }
            }
        } else if (!BrowserUtil.isDefaultHomeUrl(url ?: "")) {
            // Only a tab that is not current pauses here, and not for the default home URL; a
            // current tab whose node differs neither forwards nor pauses.
            mTab.callOnPause()
        }
    }

    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler,
                                           host: String?, realm: String?) {
        var username: String? = null
        var password: String? = null
        // Stored credentials are used only when the handler allows it and a view exists; the store
        // returns a username and password pair, and any other size counts as none.
        var reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword() && view != null
        if (reuseHttpAuthUsernamePassword) {
            val credentials = view?.getHttpAuthUsernamePassword(host, realm)

            if (credentials != null && credentials.size == 2) {
                username = credentials[0]
                password = credentials[1]
            }
        }

        if (username != null && password != null) {
            handler.proceed(username, password)
        } else {
            // The prompt is shown only for the shown node of a current or single tab; other
            // requests are cancelled at once instead of waiting.
            if ((TabController.isCurrentTab(mTab) || mTab.isSingleTab) && mTab.curNode == node) {
                showHttpAuthentication(handler, host, realm, null, null, null, 0, view as CustomWebView)
            } else {
                handler.cancel()
            }
        }
    }

    /**
     * Listeners only observe the request; the base class response is returned.
     */
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (client in TabController.curWebViewClient) {
                client.shouldInterceptRequest(view, url)
            }
        }
        return super.shouldInterceptRequest(view, url)
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (client in TabController.curWebViewClient) {
                client.shouldInterceptRequest(view, request)
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Scale changes are only forwarded; this client keeps no zoom state.
     */
    override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
        if (TabController.isCurrentTab(mTab) && mTab.curNode == node) {
            for (client in TabController.curWebViewClient) {
                client.onScaleChanged(view, oldScale, newScale)
            }
        }
    }

    /**
     * Order matters: an unreadable digest is refused, a remembered digest proceeds, a digest with
     * an open dialog is queued, and only a new digest opens a dialog.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        if (handler == null) {
            return
        }

        try {
            val certificate = error?.certificate

            val sha1 = getSslCertificateSHA1(certificate)
            // A certificate whose digest cannot be read is refused without asking the user.
            if (sha1 == null) {
                handler.cancel()
                return
            }

            // The event is logged for every error that reaches this point, including ones later
            // answered from the cache or queued.
            DottingUtil.onEvent(mContext, "SSL_ERROR")

            // With an empty digest neither the cache nor the queue is used, so every such error
            // opens its own dialog.
            if (!StringUtil.isEmpty(sha1)) {
                if (mSslErrorConfirmedSHA1Set.contains(sha1)) {
                    handler.proceed()
                    return
                }

                // Further errors for the same certificate wait for the dialog already shown
                var pendingHandlers = mSslErrorPendingSha1Map[sha1]
                if (pendingHandlers != null) {
                    pendingHandlers.add(handler)
                    return
                }

                // Registering an empty list marks the dialog for this digest as open, so the next
                // error with this digest is queued.
                pendingHandlers = ArrayList(1)
                mSslErrorPendingSha1Map[sha1] = pendingHandlers
            }

            showSslErrorConfirmDialog(view, handler, error, sha1)

        } catch (e: Exception) {
            BLog.e(TAG, "webviewtab.onReceivedSslError have error", e)
        }

    }

    /**
     * Returns null when the certificate is null, when the private field or hidden method is not
     * found, or when the lookup throws; exceptions are printed, not rethrown.
     */
    private fun getSslCertificateSHA1(certificate: SslCertificate?): String? {
        var result: String? = null
        try {
            // SslCertificate has no public digest API, so read it via reflection
            val property = SslCertificate::class.java.getDeclaredField("mX509Certificate")
            property.isAccessible = true

            val X509CertificateFactory = property.get(certificate)

            if (X509CertificateFactory is X509Certificate) {
                val getDigestMethodSHA1 = SslCertificate::class.java.getDeclaredMethod(
                        "getDigest", X509Certificate::class.java, String::class.java)

                getDigestMethodSHA1.isAccessible = true
                // getDigest is static, hence the null receiver, and receives the algorithm name
                // "SHA1".
                val methodReturn = getDigestMethodSHA1.invoke(null, X509CertificateFactory, "SHA1")
                if (methodReturn is String) {
                    result = methodReturn
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    private fun showSslErrorConfirmDialog(view: WebView?, handler: SslErrorHandler, error: SslError?, sha1: String) {
        try {
            var messageContent: String? = ""
            if (error != null) {
                var errorStringId = 0
                // Each later check overwrites the earlier one, so not-yet-valid wins over expired
                // or date-invalid, then mismatch, then untrusted; an error flagged both untrusted
                // and mismatched shows the mismatch text. With no matching flag the title stays
                // empty.
                if (error.hasError(SslError.SSL_UNTRUSTED)) {
                    errorStringId = R.string.ssl_untrusted
                }

                if (error.hasError(SslError.SSL_IDMISMATCH)) {
                    errorStringId = R.string.ssl_mismatch
                }

                if (error.hasError(SslError.SSL_EXPIRED) || error.hasError(SslError.SSL_DATE_INVALID)) {
                    errorStringId = R.string.ssl_expired
                }

                if (error.hasError(SslError.SSL_NOTYETVALID)) {
                    errorStringId = R.string.ssl_not_yet_valid
                }

                if (errorStringId != 0) {
                    messageContent = mContext.resources.getString(errorStringId)
                }
            }

            val dialog = CustomDialog(mContext)

            dialog.setTitle(messageContent!!)
            // Continue resolves this handler first, then the queued ones, then remembers the
            // digest so future errors for it proceed without a dialog.
            dialog.setPositiveButton(R.string.ssl_continue, DialogInterface.OnClickListener { dialogInterface, _ ->
                handler.proceed()
                processSslErrorPendingHandlers(sha1, true)

                if (!StringUtil.isEmpty(sha1)) {
                    mSslErrorConfirmedSHA1Set.add(sha1)
                }
                dialogInterface?.dismiss()
            })

            // Viewing the certificate leaves the handler and the queue pending; the certificate
            // dialog either returns here or cancels.
            dialog.setNeutralButton(R.string.view_certificate) {
                showSSLCertificateOnError(view, handler, error, sha1)
                it.dismiss()
            }

            dialog.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialogInterface, _ ->
                handler.cancel()
                processSslErrorPendingHandlers(sha1, false)
                dialogInterface?.dismiss()
            })

            // Dismissing without a button counts as cancel, so no handler is left waiting.
            dialog.setOnCancelListener { dialogInterface ->
                handler.cancel()
                processSslErrorPendingHandlers(sha1, false)
                dialogInterface?.dismiss()
            }

            dialog.showOnce("SslErrorConfirmDialog")
        } catch (e: Exception) {
            // If the dialog cannot be built, this handler and all queued ones are refused.
            BLog.e(TAG, "webviewtab.onReceivedSslError have error", e)
            handler.cancel()
            processSslErrorPendingHandlers(sha1, false)
        }

    }

    /**
     * Removing the entry first ends the pending state, so a later error for the digest opens a new
     * dialog or, once accepted, proceeds from the cache.
     */
    private fun processSslErrorPendingHandlers(sha1: String, shouldProcess: Boolean) {
        val pendingHandlers = mSslErrorPendingSha1Map.remove(sha1)
        if (pendingHandlers != null) {
            for (handler in pendingHandlers) {
                if (shouldProcess) {
                    handler.proceed()
                } else {
                    handler.cancel()
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private fun showSSLCertificateOnError(view: WebView?, handler: SslErrorHandler, error: SslError?, sha1: String) {
        try {
            val certificateView = inflateCertificateView(error?.certificate)
            // Without a certificate view the error is refused outright, since this dialog is the
            // only way back to the choice.
            if (certificateView == null) {
                handler.cancel()
                processSslErrorPendingHandlers(sha1, false)
                return
            }

            val inflater = LayoutInflater.from(mContext)
            val placeholder = certificateView.findViewById<View>(R.id.placeholder) as LinearLayout

            // Unlike the confirmation title, every matching flag adds its own warning row to the
            // placeholder, so several warnings can be shown together.
            if (error != null) {
                if (error.hasError(SslError.SSL_UNTRUSTED)) {
                    val warningView = inflater.inflate(R.layout.ssl_warning, placeholder)
                    (warningView.findViewById<TextView>(R.id.warning))
                            .setText(R.string.ssl_untrusted)
                }

                if (error.hasError(SslError.SSL_IDMISMATCH)) {
                    val warningView = inflater.inflate(R.layout.ssl_warning, placeholder)
                    (warningView.findViewById<TextView>(R.id.warning))
                            .setText(R.string.ssl_mismatch)
                }

                if (error.hasError(SslError.SSL_EXPIRED)
                        || error.hasError(SslError.SSL_DATE_INVALID)) {
                    val warningView = inflater.inflate(R.layout.ssl_warning, placeholder)
                    (warningView.findViewById<TextView>(R.id.warning))
                            .setText(R.string.ssl_expired)
                }

                if (error.hasError(SslError.SSL_NOTYETVALID)) {
                    val warningView = inflater.inflate(R.layout.ssl_warning, placeholder)
                    (warningView.findViewById<TextView>(R.id.warning))
                            .setText(R.string.ssl_not_yet_valid)
                }
            }

            val dialog = CustomDialog(mContext)
            dialog.setTitle(R.string.ssl_certificate)
            // The content height is fixed at 180 dp, converted to pixels for the device density.
            dialog.addContentView(certificateView,
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            DensityUtil.dip2px(mContext, 180f)))

            // OK reopens the confirmation dialog with the same handler and digest, so the decision
            // is still pending.
            dialog.setPositiveButton(R.string.ok) {
                showSslErrorConfirmDialog(view, handler, error, sha1)
                dialog.dismiss()
            }

            dialog.setOnCancelListener {
                handler.cancel()
                processSslErrorPendingHandlers(sha1, false)
                dialog.dismiss()
            }

            dialog.showOnce("SSLCertificateOnError_Dialog")
        } catch (e: Exception) {
            BLog.e(TAG, "webviewtab.onReceivedSslError have error", e)
            handler.cancel()
            processSslErrorPendingHandlers(sha1, false)
        }

    }

    fun destroy() {}


    @SuppressLint("NewApi")
    private fun inflateCertificateView(certificate: SslCertificate?): View? {
        // Returns null only for a null certificate; when a subject or issuer name is missing its
        // rows keep whatever the layout holds.
        if (certificate == null) {
            return null
        }

        val inflater = LayoutInflater.from(mContext)
        val certificateView = inflater.inflate(R.layout.ssl_certificate, null)

        var issuedTo = certificate.getIssuedTo()
        if (issuedTo != null) {
            (certificateView.findViewById<TextView>(R.id.to_common)).text = issuedTo.cName
            (certificateView.findViewById<TextView>(R.id.to_org)).text = issuedTo.oName
            (certificateView.findViewById<TextView>(R.id.to_org_unit)).text = issuedTo.uName
        }

        var issuedBy = certificate.getIssuedBy()
        if (issuedBy != null) {
            (certificateView.findViewById<TextView>(R.id.by_common)).text = issuedBy.cName
            (certificateView.findViewById<TextView>(R.id.by_org)).text = issuedBy.oName
            (certificateView.findViewById<TextView>(R.id.by_org_unit)).text = issuedBy.uName
        }

        var issued = formatCertificateDate(certificate.getValidNotBeforeDate())
        (certificateView.findViewById<TextView>(R.id.issued_on)).text = issued

        var expires = formatCertificateDate(certificate.getValidNotAfterDate())
        (certificateView.findViewById<TextView>(R.id.expires_on)).text = expires

        return certificateView
    }

    /**
     * Uses the user's locale short date format; a null date gives an empty string.
     */
    private fun formatCertificateDate(date: Date?): String {
        if (date == null) {
            return ""
        }

        val dateFormat = DateFormat.getDateFormat(mContext)
        return dateFormat.format(date) ?: ""
    }


    /**
     * Display a dialog querying the user for a HTTP auth username and password.
     */
    private fun showHttpAuthentication(handler: HttpAuthHandler,
                                       hostname: String?, realm: String?, title: String?,
                                       name: String?, password: String?, focusId: Int, view: CustomWebView?) {
        // name and password prefill the fields when given, and focusId picks the view that gets
        // focus, with 0 meaning the username field.
        val layout = LayoutInflater.from(mContext)
                .inflate(R.layout.http_authentication, null)

        if (name != null) {
            (layout.findViewById<EditText>(R.id.username_edit))
                    .setText(name)
        }

        if (password != null) {
            (layout.findViewById<EditText>(R.id.password_edit))
                    .setText(password)
        }

        // Without a title, the sign-in string has "%s1" replaced by the host and "%s2" by the
        // realm; a null host or realm throws NullPointerException to the caller.
        var dialog_title = ""
        if (title == null) {
            dialog_title = mContext.resources.getString(R.string.sign_in_to)
            if (hostname == null) {
                throw NullPointerException()
            }
            dialog_title = dialog_title.replace("%s1", hostname)
            if (realm == null) {
                throw NullPointerException()
            }
            dialog_title = dialog_title.replace("%s2", realm)
        } else {
            dialog_title = title
        }

        mHttpAuthHandler = handler
        val dialog = AlertDialog.Builder(mContext)
                .setTitle(dialog_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setView(layout)
                .setPositiveButton(R.string.action,
                        DialogInterface.OnClickListener { dialog, whichButton ->
                            val nm = (layout.findViewById<EditText>(R.id.username_edit)
                                    ).text.toString()
                            val np = (layout.findViewById<EditText>(R.id.password_edit)
                                    ).text.toString()
                            // Typed credentials are stored for this host and realm only when a
                            // view exists and MainPreference.tracing is set; proceed receives them
                            // either way.
                            if (view != null) {
                                if (MainPreference.tracing) {
                                    view.setHttpAuthUsernamePassword(hostname, realm, nm, np)
                                }
                            }
                            handler.proceed(nm, np)

                            // Both fields are cleared by every way of closing the dialog, so they
                            // refer only to a dialog still open.
                            mHttpAuthenticationDialog = null
                            mHttpAuthHandler = null
                        }).setNegativeButton(R.string.cancel,
                        DialogInterface.OnClickListener { dialog, whichButton ->
                            handler.cancel()

                            mHttpAuthenticationDialog = null
                            mHttpAuthHandler = null
                        }).setOnCancelListener(
                        DialogInterface.OnCancelListener {
                            handler.cancel()
                            mHttpAuthenticationDialog = null
                            mHttpAuthHandler = null
                        }).create()


        val window = dialog.window
        if (window != null) {
            // The soft keyboard is asked to appear with the dialog so the user can type at once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }

        dialog.show()

        if (focusId != 0) {
            // A non-zero focusId is looked up among the dialog's views, not only the inflated
            // layout.
            dialog.findViewById<View>(focusId).requestFocus()
        } else {
            layout.findViewById<View>(R.id.username_edit).requestFocus()
        }

        // The dialog is stored only after show, so it is not yet set while show runs.
        mHttpAuthenticationDialog = dialog
    }
}
