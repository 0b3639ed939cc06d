package com.syvizo.hiltonform

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorPanel: View
    private lateinit var errorText: TextView
    /**
     * Pending WebView file-picker request, held until the chooser returns so it can be answered
     * exactly once and then set back to null.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set after a main-frame error or timeout for the current load; onPageStarted clears it and
     * onPageFinished reads it to tell success from failure.
     */
    private var pageFailed = false
    /**
     * Portal URL of the last loadPortal call, compared in onResume to notice a changed setting.
     */
    private var loadedPortal: String? = null
    /**
     * Tracks onResume and onPause so retries are only scheduled while the activity is in the
     * foreground.
     */
    private var resumed = false
    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private val fileChooser: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = fileChooserCallback ?: return@registerForActivityResult
            // Cleared before answering so a late result or a new chooser can never reuse the same
            // callback.
            fileChooserCallback = null
            // parseResult reads only the single data URI; a multiple selection comes as clip data.
            val clip = result.data?.clipData
            // A cancelled chooser gives null from parseResult, which tells the page no file was
            // picked.
            callback.onReceiveValue(
                if (result.resultCode == RESULT_OK && clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri }
                else WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            )
        }
    private val reconnectHandler = Handler(Looper.getMainLooper())
    /**
     * Set to false after a certificate error, so that case waits for a manual retry instead of
     * looping.
     */
    private var retryAllowed = true
    /**
     * Next retry delay in milliseconds; scheduleRetry doubles it up to 15 s and a successful page
     * load resets it to 2 s.
     */
    private var retryDelay = 2_000L
    /**
     * The flags are checked again when the task runs because the state may have changed since it
     * was posted.
     */
    private val retryTask = Runnable {
        if (resumed && pageFailed && retryAllowed) loadPortal()
    }
    /**
     * Fires 20 s after a page starts unless onPageFinished or showError cancels it first; it
     * aborts the load and goes through the normal error path, so a retry follows.
     */
    private val loadTimeout = Runnable {
        webView.stopLoading()
        showError(getString(R.string.error_connection))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        errorPanel = findViewById(R.id.errorPanel)
        errorText = findViewById(R.id.errorText)

        // Without a portal URL, take the user to Settings instead of a dead WebView.
        if (Prefs.getPortalUrl(this).isNullOrBlank()) {
            Prefs.openSettings(this)
            // finish plus return leaves onCreate before the WebView is configured or loaded.
            finish()
            return
        }

        title = getString(R.string.app_name)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true          // localStorage + sessionStorage
            allowFileAccess = false
            allowContentAccess = true
            // Lets the page start audio or video without a tap.
            mediaPlaybackRequiresUserGesture = false
            builtInZoomControls = false
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            // A fixed text scale keeps the system font size setting from resizing the page layout.
            textZoom = 100
        }
        // Added before the first loadUrl so the object is present on the page being loaded.
        webView.addJavascriptInterface(EasyRegBridge(), "AndroidEasyReg")

        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Third-party cookies are set per WebView and must be enabled for this instance
        // explicitly.
        cookies.setAcceptThirdPartyCookies(webView, true)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Shown only mid-load; at 0 and at 100 the bar is hidden.
                progressBar.visibility =
                    if (newProgress in 1..99) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // WebView expects every callback to be answered, so an unanswered earlier request
                // is closed with null before the new one replaces it.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                return try {
                    val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                    }
                    // Multiple selection is always requested, whatever mode the page asked for;
                    // the result handler reads clip data for that case.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    fileChooser.launch(intent)
                    true
                } catch (_: Exception) {
                    // If createIntent or launch throws, the request is dropped and answered with
                    // null so the page is not left waiting.
                    fileChooserCallback = null
                    filePathCallback?.onReceiveValue(null)
                    false
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Single-hop bridge between the WebView and the native shell.
            // • easyreg://settings  → opens the Settings screen
            // • easyreg://exit      → clears the local session then opens Settings
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                // A null request or URL falls through to false, letting WebView load it normally.
                request?.url?.let { uri ->
                    if (uri.scheme == "easyreg") {
                        when (uri.host) {
                            "settings" -> Prefs.openSettings(this@MainActivity)
                            "exit" -> clearSessionAndOpenSettings()
                        }
                        // Every easyreg URL is consumed, even one with an unknown host, so WebView
                        // never tries to load the custom scheme itself.
                        return true
                    }
                }
                return false
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Each new navigation starts as not failed and restarts the 20-second timeout;
                // removing first keeps only one timeout pending.
                pageFailed = false
                reconnectHandler.removeCallbacks(loadTimeout)
                reconnectHandler.postDelayed(loadTimeout, 20_000L)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.GONE
                reconnectHandler.removeCallbacks(loadTimeout)
                // onPageFinished also fires after a failed load, so when pageFailed is set the
                // error panel stays up and the queued retry is kept.
                if (!pageFailed) {
                    errorPanel.visibility = View.GONE
                    // Back to the shortest delay so the next outage starts again at 2 s.
                    retryDelay = 2_000L
                    reconnectHandler.removeCallbacks(retryTask)
                    // Persist session cookies now that the page has loaded.
                    CookieManager.getInstance().flush()
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // Only the main document counts, so failing subresources such as images do not
                // show the panel; any HTTP error status, such as 404 or 500, is handled like a
                // lost connection and retried.
                if (request?.isForMainFrame == true) {
                    showError(getString(R.string.error_connection))
                }
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Never proceed over an untrusted certificate.
                handler?.cancel()
                // automaticRetry false stops the retry loop until the user presses Retry or
                // Reload.
                showError(getString(R.string.error_secure_connection), automaticRetry = false)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                if (request?.isForMainFrame == true) {
                    showError(getString(R.string.error_connection))
                }
            }
        }

        // A manual retry loads at once and re-enables automatic retry, but keeps the current
        // backoff delay.
        findViewById<View>(R.id.retryButton).setOnClickListener { loadPortal() }
        findViewById<View>(R.id.connectionSettingsButton).setOnClickListener {
            Prefs.openSettings(this)
        }

        loadPortal()
    }

    /**
     * Reads the URL from Prefs each time, so a changed setting takes effect on the next load; a
     * missing URL sends the user to Settings without touching the WebView.
     */
    private fun loadPortal() {
        val portalUrl = Prefs.getPortalUrl(this)
        if (portalUrl.isNullOrBlank()) {
            Prefs.openSettings(this)
            return
        }
        // Cancels a queued retry so a manual or resumed load does not run twice with it.
        reconnectHandler.removeCallbacks(retryTask)
        retryAllowed = true
        loadedPortal = portalUrl
        webView.loadUrl(portalUrl)
    }

    /**
     * Common failure path for HTTP, network, certificate and timeout errors; it cancels the
     * pending timeout so one failure is not reported twice, shows the message, and queues a retry
     * unless automaticRetry is false.
     */
    private fun showError(message: String, automaticRetry: Boolean = true) {
        pageFailed = true
        retryAllowed = automaticRetry
        reconnectHandler.removeCallbacks(loadTimeout)
        errorText.text = message
        errorPanel.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        scheduleRetry()
    }

    /**
     * Posts at most one retry, and only while resumed with a failed page and retry allowed; the
     * delay is used and then doubled, giving 2 s, 4 s, 8 s, then 16 s capped to 15 s for every
     * later retry.
     */
    private fun scheduleRetry() {
        reconnectHandler.removeCallbacks(retryTask)
        if (!resumed || !pageFailed || !retryAllowed) return
        reconnectHandler.postDelayed(retryTask, retryDelay)
        retryDelay = (retryDelay * 2).coerceAtMost(15_000L)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> { Prefs.openSettings(this); true }
            R.id.action_reload -> { loadPortal(); true }
            // "Exit session" clears the local cookies/WebStorage and opens the Settings screen.
            R.id.action_exit -> { clearSessionAndOpenSettings(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Reload if the portal URL changed in Settings, otherwise resume retrying.
        if (::webView.isInitialized && Prefs.getPortalUrl(this) != null) {
            if (loadedPortal != Prefs.getPortalUrl(this)) {
                loadPortal()
            } else {
                scheduleRetry()
            }
        }
    }

    override fun onPause() {
        resumed = false
        // Drops both the retry and the load timeout; onResume queues a retry again if the page is
        // still failed.
        reconnectHandler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    override fun onDestroy() {
        reconnectHandler.removeCallbacksAndMessages(null)
        if (::webView.isInitialized) {
            // Releases the WebView's resources once the activity is going away.
            webView.destroy()
        }
        super.onDestroy()
    }

    /** Clears the WebView session and returns to Settings so another workspace can be chosen. */
    private fun clearSessionAndOpenSettings() {
        // Stops queued retries and the load timeout first so they do not fire while the session is
        // cleared and Settings opens.
        reconnectHandler.removeCallbacksAndMessages(null)
        val cookies = CookieManager.getInstance()
        // removeAllCookies runs asynchronously, so flush sits in its callback and writes the
        // emptied cookie store only after removal completes.
        cookies.removeAllCookies {
            cookies.flush()
        }
        if (::webView.isInitialized) {
            // The script runs in the page currently loaded, so only that page's origin has its
            // storage cleared.
            webView.evaluateJavascript("sessionStorage.clear(); localStorage.clear();", null)
            // Clearing history keeps Back from returning to pages of the old session.
            webView.clearHistory()
        }
        // The activity is not finished; Settings opens above it and onResume reloads if the URL
        // changed.
        Prefs.openSettings(this)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back steps through the page history first and leaves the activity only when no history
        // is left.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // Exposed to the portal page as window.AndroidEasyReg.
    private inner class EasyRegBridge {
        /**
         * JavaScript interface methods are called on a WebView background thread, so the work is
         * moved to the UI thread.
         */
        @JavascriptInterface
        fun openSettings() { runOnUiThread { Prefs.openSettings(this@MainActivity) } }

        @JavascriptInterface
        fun signOut() { runOnUiThread { clearSessionAndOpenSettings() } }
    }
}
