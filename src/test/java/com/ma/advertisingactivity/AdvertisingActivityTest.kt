package com.ma.advertisingactivity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import com.ma.loader.Loader
import com.ma.webview.WebView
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

@RunWith(RobolectricTestRunner::class)
class AdvertisingActivityTest {

    private val page = "https://example.com/game"

    private fun launch(extras: Intent.() -> Unit = {}): ActivityController<AdvertisingActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), AdvertisingActivity::class.java)
            .putExtra("UAL_INTENT_KEY", page).apply(extras)
        return Robolectric.buildActivity(AdvertisingActivity::class.java, intent).setup().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val Activity.web get() = findViewById<WebView>(R.id.web)!!
    private fun Activity.visibility(id: Int) = findViewById<View>(id)!!.visibility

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
        assertEquals(page, shadowOf(activity.web).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.visibility(R.id.progressBar))
        assertEquals(View.GONE, activity.visibility(R.id.web))

        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, page)
        assertEquals(View.GONE, activity.visibility(R.id.progressBar))
        assertEquals(View.VISIBLE, activity.visibility(R.id.web))
    }
}
