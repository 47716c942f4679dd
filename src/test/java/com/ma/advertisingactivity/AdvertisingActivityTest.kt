/*
 * Robolectric tests that drive AdvertisingActivity through its web view. Each test launches the
 * activity with a page URL and optional extras. It then calls the web view client, the chrome
 * client or the "Android" script object directly, and checks views, started intents and window
 * flags. launch runs the full lifecycle and idles the main looper, so posted work has run before
 * any assertion. The helpers read view visibilities and the error screen's image and text, and
 * build fake WebResourceRequest objects whose main-frame flag decides whether an error reaches the
 * error screen.
 */
package com.ma.advertisingactivity

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.ma.loader.Loader
import com.ma.webview.WebView
import com.ma.webview.js.JavascriptInterface
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdvertisingActivityTest {

    /**
     * URL passed under UAL_INTENT_KEY in every launch; tests compare loaded URLs and error
     * requests against it.
     */
    private val page = "https://example.com/game"

    /**
     * extras runs after the page URL is put, so a test can add keys or overwrite UAL_INTENT_KEY;
     * setup() drives create, start and resume before the looper is idled.
     */
    private fun launch(extras: Intent.() -> Unit = {}): ActivityController<AdvertisingActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), AdvertisingActivity::class.java)
            .putExtra("UAL_INTENT_KEY", page).apply(extras)
        return Robolectric.buildActivity(AdvertisingActivity::class.java, intent).setup().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val Activity.web get() = findViewById<WebView>(R.id.web)!!
    private fun Activity.visibility(id: Int) = findViewById<View>(id)!!.visibility
    /**
     * Object the activity registered on the web view under the name "Android", cast so tests can
     * call acceptGDPR and declineGDPR as a page script would.
     */
    private val Activity.android get() = shadowOf(web).getJavascriptInterface("Android") as JavascriptInterface

    /**
     * Checks that the error layout is shown with the given drawable, message and refresh-button
     * visibility; the image is matched by the resource id its drawable was created from.
     */
    private fun assertErrorScreen(activity: Activity, image: Int, message: Int, refresh: Int) {
        assertEquals(View.VISIBLE, activity.visibility(R.id.layoutNoInternet))
        assertEquals(refresh, activity.visibility(R.id.btnRefresh))
        assertEquals(activity.getString(message), activity.findViewById<TextView>(R.id.tvNoInternet)!!.text)
        assertEquals(image, shadowOf(activity.findViewById<ImageView>(R.id.errorImg)!!.drawable).createdFromResId)
    }

    /**
     * Only the URL and the main-frame flag vary between tests; the other members return fixed
     * values.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun opensThePageFromTheIntentWithTheLoaderThenShowsIt() {
        val activity = launch().get()
        // The intent's URL is loaded with mixed content forbidden, and until the page finishes the
        // loader is VISIBLE and the web view GONE.
        assertEquals(page, shadowOf(activity.web).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.web.settings.mixedContentMode)
        assertEquals(View.VISIBLE, activity.visibility(R.id.progressBar))
        assertEquals(View.GONE, activity.visibility(R.id.web))

        // Finishing the page swaps them: loader GONE, web view VISIBLE.
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, page)
        assertEquals(View.GONE, activity.visibility(R.id.progressBar))
        assertEquals(View.VISIBLE, activity.visibility(R.id.web))
    }

    @Test
    fun disabledLoaderShowsThePageAtOnceAndAnyOtherValueIsDefault() {
        // With the enum value DISABLE, the page is shown as soon as it starts, with no loader.
        val disabled = launch { putExtra("LOADER_TYPE_KEY", Loader.Type.DISABLE) }.get()
        shadowOf(disabled.web).webViewClient.onPageStarted(disabled.web, page, null)
        assertEquals(View.GONE, disabled.visibility(R.id.progressBar))
        assertEquals(View.VISIBLE, disabled.visibility(R.id.web))

        // A String "DISABLE" is not the enum value, so the type falls back to DEFAULT, and child 0
        // of the Loader (its only child, the spinner) stays VISIBLE.
        val other = launch { putExtra("LOADER_TYPE_KEY", "DISABLE") }.get()
        assertEquals(Loader.Type.DEFAULT, other.getLoaderType())
        assertEquals(View.VISIBLE, other.findViewById<Loader>(R.id.progressBar)!!.getChildAt(0).visibility)
    }

    @Test
    fun linksInThePageAreLoadedAndOtherSchemesOpenAChooser() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        // An https link in the main frame is consumed (true), loaded in the same web view, and
        // logged under the tag TEST.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.com/next")))
        assertEquals("https://example.com/next", shadowOf(activity.web).lastLoadedUrl)
        assertTrue(ShadowLog.getLogsForTag("TEST").any { it.msg == "redirectBroadcast: https://example.com/next" })

        // Each link with another scheme ends up as an ACTION_VIEW inside a chooser. Telegram and
        // WhatsApp links become their store pages, even a tg link with a space in its query, while
        // an unknown scheme is passed on unchanged.
        mapOf(
            "tg://resolve?domain=x" to "market://details?id=org.telegram.messenger",
            "whatsapp://send" to "market://details?id=com.whatsapp",
            "tg://msg?text=hello world" to "market://details?id=org.telegram.messenger",
            "unknown://open" to "unknown://open",
        ).forEach { (link, expected) ->
            client.shouldOverrideUrlLoading(activity.web, request(link))
            // nextStartedActivity removes the intent it returns, so each iteration sees only the
            // intent its own link started.
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(expected, view.dataString)
        }
    }

    @Test
    fun connectionErrorOfTheMainFrameShowsNoInternetUntilRefresh() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        // A host lookup failure, which the activity treats as a connection error.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onPageFinished(activity.web, page)
        // An error on a sub-resource (mainFrame false) leaves the error layout INVISIBLE.
        client.onReceivedError(activity.web, request("https://example.com/a.png", false), error)
        assertEquals(View.INVISIBLE, activity.visibility(R.id.layoutNoInternet))

        // The same error on the main frame shows the no-internet screen, with the refresh button
        // visible.
        client.onReceivedError(activity.web, request(page), error)
        assertErrorScreen(activity, R.drawable.img_no_internet_connection, R.string.no_internet_message, View.VISIBLE)

        // Refresh reloads at once, but the error layout is hidden only after a delay: it is still
        // VISIBLE at 999 ms and INVISIBLE at 1000 ms, when the web view is shown again.
        activity.findViewById<View>(R.id.btnRefresh)!!.performClick()
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(View.VISIBLE, activity.visibility(R.id.layoutNoInternet))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.layoutNoInternet))
        assertEquals(View.VISIBLE, activity.visibility(R.id.web))
    }

    @Test
    fun httpErrorOfTheMainFrameShowsTheServerErrorWithoutRefresh() {
        val activity = launch().get()
        // A 500 response for the main frame shows the server-error screen with the refresh button
        // GONE.
        shadowOf(activity.web).webViewClient.onReceivedHttpError(
            activity.web, request(page), WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null)
        )
        assertErrorScreen(activity, R.drawable.ic_rect_alert, R.string.server_error_message, View.GONE)
    }

    @Test
    fun acceptedConsentIsStoredAndStartsTheGame() {
        val game = Intent(Intent.ACTION_VIEW, Uri.parse("game://start"))
        val activity = launch { putExtra("GAME_INTENT_KEY", game) }.get()
        assertFalse(activity.isFinishing)
        // Accepting starts the intent passed under GAME_INTENT_KEY and finishes the activity.
        activity.android.acceptGDPR()
        assertEquals(game, shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)

        // The consent persists: a second launch with the same game intent starts it and finishes
        // straight away, with no script call.
        val later = launch { putExtra("GAME_INTENT_KEY", game) }.get()
        assertTrue(later.isFinishing)
        assertEquals(game, shadowOf(later).nextStartedActivity)
    }

    @Test
    fun acceptedConsentWithoutAGameKeepsTheActivityOpen() {
        val activity = launch().get()
        // Without GAME_INTENT_KEY the consent is still recorded, as gdprWasChecked reports, but
        // nothing is started and the activity stays open.
        activity.android.acceptGDPR()
        assertTrue(activity.gdprWasChecked())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun declinedConsentShowsASnackbar() {
        val activity = launch().get()
        // The Snackbar appears through posted work, so the looper is idled before its text view is
        // found by Material's id.
        activity.android.declineGDPR()
        idle()
        val text = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!
        assertEquals(activity.getString(R.string.decline_gdpr), text.text.toString())
    }

    @Test
    fun backStepsThroughHistoryThenLeaves() {
        val activity = launch().get()
        // Two history entries let the web view go back, so back calls goBack once instead of
        // finishing.
        shadowOf(activity.web).pushEntryToHistory(page)
        shadowOf(activity.web).pushEntryToHistory("https://example.com/second")
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)

        // A fresh activity built without an intent has no history, so back finishes it.
        val fresh = Robolectric.buildActivity(AdvertisingActivity::class.java).setup().get()
        fresh.onBackPressed()
        assertTrue(fresh.isFinishing)
    }

    @Test
    fun fileInputOpensAnImageChooserAndHandsBackThePick() {
        val activity = launch().get()
        val picked = mutableListOf<Array<Uri>>()
        val chrome = shadowOf(activity.web).webChromeClient
        // The file callback collects each array it receives; the chooser params are null.
        chrome.onShowFileChooser(activity.web, { picked.add(it) }, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("image/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val file = Uri.parse("content://media/image/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked.single().toList())

        // A cancelled pick still calls back, with an empty array.
        chrome.onShowFileChooser(activity.web, { picked.add(it) }, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(0, picked[1].size)
    }

    @Test
    fun systemUiIsImmersiveAndFollowsTheOrientation() {
        val controller = launch()
        val window = controller.get().window
        // After launch the decor view must carry the immersive sticky, hidden navigation and
        // fullscreen flags, and the window must carry FLAG_FULLSCREEN; masking keeps other flags
        // out of the comparison.
        val fullscreen = View.SYSTEM_UI_FLAG_FULLSCREEN
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or fullscreen,
            window.decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or fullscreen))
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)

        // A copy of the current configuration, so only the orientation changes: portrait clears
        // the fullscreen system UI flag and landscape sets it again.
        val config = Configuration(controller.get().resources.configuration)
        config.orientation = Configuration.ORIENTATION_PORTRAIT
        controller.configurationChange(config)
        assertEquals(0, window.decorView.systemUiVisibility and fullscreen)
        config.orientation = Configuration.ORIENTATION_LANDSCAPE
        controller.configurationChange(config)
        assertEquals(fullscreen, window.decorView.systemUiVisibility and fullscreen)
    }
}
