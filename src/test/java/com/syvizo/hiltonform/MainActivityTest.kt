/*
 * Exercises MainActivity's WebView shell under Robolectric. The tests call its WebViewClient and
 * WebChromeClient callbacks directly through the shadow WebView, then read back what was loaded,
 * evaluated or started. start() saves a local server URL first, so each test that calls it opens
 * with the portal loaded. portal rebuilds the URL the activity is expected to load, including the
 * UI language query. Timing checks advance the main looper's clock with idleFor instead of
 * sleeping, so retry and timeout delays are measured to the millisecond.
 */
package com.syvizo.hiltonform

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSslErrorHandler
import webview.ShadowFileChooserParams

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, not stored values: every read goes through the current controller, so
     * they follow whichever activity was built last.
     */
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val web get() = shadowOf(webView)
    private val client get() = web.webViewClient
    /**
     * The language is read on every use, so the expected URL follows whatever Prefs.uiLanguage
     * gives for this app.
     */
    private val portal get() = "https://127.0.0.1:8443/?lang=" + Prefs.uiLanguage(app)

    private fun start() {
        Prefs.setServerUrl(app, "https://127.0.0.1:8443")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun startedActivity() = shadowOf(activity).nextStartedActivity?.component?.className
    private fun errorShown() = activity.findViewById<View>(R.id.errorPanel).visibility == View.VISIBLE
    private fun errorText() = activity.findViewById<TextView>(R.id.errorText).text.toString()
    /**
     * Reports a failed main-frame load of the portal with a null error object.
     */
    private fun failMainFrame() = client.onReceivedError(webView, request(portal), null)

    /** Whether the portal is loaded again within the given time. */
    private fun reloadsWithin(millis: Long): Boolean {
        // Blanking first means a true result can only come from a reload during this idle, not
        // from an earlier load.
        webView.loadUrl("about:blank")
        idle(millis)
        return web.lastLoadedUrl == portal
    }

    /**
     * A bare GET with no headers. mainFrame chooses whether the request is the page itself or one
     * of its resources.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The sign-out result shared by the exit menu item, the exit link and the page bridge. No
     * portal cookie remains, one script clears both web storages, history is cleared, and settings
     * is started.
     */
    private fun assertSessionClearedAndSettingsOpened() {
        assertNull(CookieManager.getInstance().getCookie(portal))
        assertEquals("sessionStorage.clear(); localStorage.clear();", web.lastEvaluatedJavascript)
        assertTrue(web.wasClearHistoryCalled())
        assertEquals(SettingsActivity::class.java.name, startedActivity())
    }

    @Test
    fun withoutPortalOpensSettingsAndCloses() {
        // Built without start(), so no server URL was saved in this test. The activity hands off
        // to settings and finishes.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(SettingsActivity::class.java.name, startedActivity())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadsPortalShowsProgressAndFinishedPageHidesError() {
        start()
        assertEquals(portal, web.lastLoadedUrl)
        web.webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        // The error is shown first, so the finished page that follows is seen to hide it again.
        failMainFrame()
        client.onPageStarted(webView, portal, null)
        client.onPageFinished(webView, portal)
        assertFalse(errorShown())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun connectionErrorsShowErrorAndRetry() {
        start()
        // A failed sub-resource such as an image leaves the page up; only the main frame's HTTP
        // error brings up the panel.
        client.onReceivedError(webView, request("https://127.0.0.1:8443/logo.png", mainFrame = false), null)
        assertFalse(errorShown())
        client.onReceivedHttpError(webView, request(portal), null)
        assertTrue(errorShown())
        assertEquals(app.getString(R.string.error_connection), errorText())
        // The first automatic retry comes within two seconds of the error.
        assertTrue(reloadsWithin(2_000))

        // Blanked, so the URL check proves the retry button itself loaded the portal again.
        webView.loadUrl("about:blank")
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(portal, web.lastLoadedUrl)
        activity.findViewById<View>(R.id.connectionSettingsButton).performClick()
        assertEquals(SettingsActivity::class.java.name, startedActivity())
    }

    @Test
    fun retryDelayDoublesUpToFifteenSeconds() {
        start()
        // Each consecutive failure doubles the wait from 2 s, with a cap of 15 s: 2, 4, 8, then 16
        // capped to 15, and 15 again. Nothing loads at delay minus 1 ms, and a reload comes in the
        // next millisecond, which pins each retry to its exact delay.
        for (delay in listOf(2_000L, 4_000L, 8_000L, 15_000L, 15_000L)) {
            failMainFrame()
            assertFalse(reloadsWithin(delay - 1))
            assertTrue(reloadsWithin(1))
        }
    }

    @Test
    fun sslErrorCancelsAndDoesNotRetry() {
        start()
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        // A null SslError is passed; the handler's shadow records whether cancel was called.
        client.onReceivedSslError(webView, handler, null)
        assertTrue(Shadow.extract<ShadowSslErrorHandler>(handler).wasCancelCalled())
        assertEquals(app.getString(R.string.error_secure_connection), errorText())
        // No retry is scheduled after a certificate failure, even a full minute later.
        assertFalse(reloadsWithin(60_000))
    }

    @Test
    fun loadTimeoutShowsError() {
        start()
        // A started page arms a load timeout. At 19 999 ms the error is still hidden, and at the
        // 20 000th millisecond it shows.
        client.onPageStarted(webView, portal, null)
        idle(19_999)
        assertFalse(errorShown())
        idle(1)
        assertTrue(errorShown())
        assertEquals(app.getString(R.string.error_connection), errorText())
    }

    @Test
    fun optionsMenuHoldsSettingsReloadAndExit() {
        start()
        val menu = RoboMenu(activity)
        // RoboMenu collects the items that onCreateOptionsMenu inflates, so their ids can be
        // compared in order.
        assertTrue(activity.onCreateOptionsMenu(menu))
        assertEquals(
            listOf(R.id.action_settings, R.id.action_reload, R.id.action_exit),
            (0 until menu.size()).map { menu.getItem(it).itemId },
        )
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, startedActivity())
        webView.loadUrl("about:blank")
        shadowOf(activity).clickMenuItem(R.id.action_reload)
        assertEquals(portal, web.lastLoadedUrl)
    }

    @Test
    fun exitSessionClearsCookiesStorageAndHistory() {
        start()
        // The cookie is set first, so the null check after exit proves it was removed.
        CookieManager.getInstance().setCookie(portal, "session=1")
        shadowOf(activity).clickMenuItem(R.id.action_exit)
        assertSessionClearedAndSettingsOpened()
    }

    @Test
    fun easyregLinksOpenSettingsOrExitAndOtherLinksStay() {
        start()
        // true tells the WebView not to load the link. The app's own settings link starts
        // settings, while the ordinary https page link returns false and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("easyreg://settings")))
        assertEquals(SettingsActivity::class.java.name, startedActivity())
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://127.0.0.1:8443/sign")))
        assertNull(startedActivity())
        CookieManager.getInstance().setCookie(portal, "session=1")
        assertTrue(client.shouldOverrideUrlLoading(webView, request("easyreg://exit")))
        assertSessionClearedAndSettingsOpened()
    }

    @Test
    fun pageBridgeOpensSettingsAndSignsOut() {
        start()
        // The object the activity exposed to page script under this name.
        val bridge = web.getJavascriptInterface("AndroidEasyReg")
        // Each bridge method must carry @JavascriptInterface, since from API 17 on a WebView
        // exposes only annotated methods to script. isAccessible lets reflection call into a class
        // that is not public. Idling afterwards runs any work the call posted to the main looper
        // before the asserts.
        fun call(name: String) = bridge.javaClass.getMethod(name).run {
            assertTrue(isAnnotationPresent(JavascriptInterface::class.java))
            isAccessible = true
            invoke(bridge)
            shadowOf(Looper.getMainLooper()).idle()
        }
        call("openSettings")
        assertEquals(SettingsActivity::class.java.name, startedActivity())
        CookieManager.getInstance().setCookie(portal, "session=1")
        call("signOut")
        assertSessionClearedAndSettingsOpened()
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileUploadHandsChosenFilesOrNothingToPage() {
        start()
        // It starts as an empty array rather than null, so the later assertNull proves that
        // cancelling delivered null.
        var chosen: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>> { chosen = it }
        // true tells the WebView that the activity has taken the callback and will answer it.
        assertTrue(web.webChromeClient.onShowFileChooser(webView, callback, null))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val files = listOf(Uri.parse("content://docs/a.pdf"), Uri.parse("content://docs/b.pdf"))
        // The two files come only as clip data, with no single data URI, as a multi-select picker
        // returns them. The shadowed parseResult gives null for such an intent, so the expected
        // list has to come from the clip items.
        val result = Intent().apply {
            clipData = ClipData.newRawUri("", files[0]).apply { addItem(ClipData.Item(files[1])) }
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result)
        assertEquals(files, chosen?.toList())

        // A second chooser that is cancelled must hand null to the callback; a WebView opens no
        // further chooser until its callback has been answered.
        web.webChromeClient.onShowFileChooser(webView, callback, null)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertNull(chosen)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesBackInPageElseLeaves() {
        start()
        // When the page can go back, back steps its history once and keeps the activity. When it
        // cannot, back finishes the activity.
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun returningFromSettingsRetriesOrLoadsChangedPortal() {
        start()
        // After a failure, no reload comes during 15 s while the activity is paused, yet one comes
        // within 4 s of resuming.
        failMainFrame()
        controller.pause()
        assertFalse(reloadsWithin(15_000))
        controller.resume()
        assertTrue(reloadsWithin(4_000))

        // A switch to cloud mode made while paused makes resume load the cloud login page with the
        // language query, not the saved local portal.
        controller.pause()
        Prefs.setConnectionMode(app, Prefs.MODE_CLOUD)
        controller.resume()
        assertEquals(Prefs.CLOUD_URL + "/sign/login.html?lang=" + Prefs.uiLanguage(app), web.lastLoadedUrl)
    }
}
