/*
 * An Android activity that shows a web page in a WebView, switches among loading, content and
 * error panels, and sends the user on to a game activity once a consent flag is stored. onCreate
 * reads the loader type and the start URL from the launching intent's extras. If the consent flag
 * was saved earlier, it starts the game intent at once. The overridden WebViewImpl methods toggle
 * three views: progressBar, web and layoutNoInternet. The ERROR flag keeps the content state from
 * replacing an error panel until a new loading state clears it.
 */
package com.ma.advertisingactivity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import com.google.android.material.snackbar.Snackbar
import com.ma.advertisingactivity.databinding.ActivityAdvertWebviewLibBinding
import com.ma.loader.Loader
import com.ma.webview.WebViewImpl
import com.ma.webviewactivity.WebViewActivity
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
open class AdvertisingActivity : WebViewActivity(), WebViewImpl {
    private lateinit var binding: ActivityAdvertWebviewLibBinding
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Both error methods set this flag, and only loadingState clears it. While it is true,
     * showContentState does nothing, so a late content signal cannot hide the error panel.
     */
    private var ERROR: Boolean = false
    private var DEEPLINK_OPENED = false
    /**
     * Uncaught failures in coroutines launched on scope are only printed.
     */
    private val exHandler = CoroutineExceptionHandler { _, throwable ->
        throwable.printStackTrace()
    }
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + exHandler)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdvertWebviewLibBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val loaderType = getLoaderType()
        if (loaderType != Loader.Type.DISABLE) {
            setLoaderType(loaderType)
            showLoadingState()
        } else showContentState()
        binding.btnRefresh.setOnClickListener { refreshClicked() }
        // A stored consent flag skips straight to the game. startGame finishes the activity only
        // when a game intent exists, and the URL check below still runs in either case.
        if (gdprWasChecked()) {
            startGame()
        }
        // The intent URL is loaded only when the WebView has no page yet. getUrlFromIntent is a
        // suspend function, so it is called inside a main-thread coroutine.
        if (binding.web.url == null) {
            scope.launch(Dispatchers.Main) {
                getUrlFromIntent()?.let {
                    redirect(it)
                }

            }
        }
    }

    open fun refreshClicked() {
        // Clearing pending posts first means only the newest reveal runs, 1000 ms after the reload
        // starts. It makes the web view visible whatever ERROR holds.
        handler.removeCallbacksAndMessages(null)
        binding.web.reload()
        Log.d("TEST_LIB", "REFRESH PAGE")
        handler.postDelayed({
            binding.layoutNoInternet.visibility = View.INVISIBLE
            binding.web.visibility = View.VISIBLE
            binding.progressBar.visibility = View.GONE
        }, 1000)
    }


    fun getLoaderType(): Loader.Type {
        val type = intent.extras?.get("LOADER_TYPE_KEY")
        // A missing extras bundle, a missing key or a value of another type all fall back to
        // DEFAULT.
        return if (type is Loader.Type) type else Loader.Type.DEFAULT
    }

    open suspend fun getUrlFromIntent(): String? {
        return intent.getStringExtra("UAL_INTENT_KEY")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.web.canGoBack()) {
            binding.web.goBack()
        } else {
            super.onBackPressed()
        }
    }


    fun redirect(url: String) {
        Log.d("TEST", "Redirect: $url")
        binding.web.loadUrl(url)
        showLoadingState()
    }

    override fun redirectBroadcast(url: String) {
        Log.e("TEST", "redirectBroadcast: $url")
    }

    override fun showContentState() {
        if (!ERROR) {
            Log.d("TEST_LIB", "ShowContent")
            binding.progressBar.visibility = View.GONE
            binding.web.visibility = View.VISIBLE
            binding.layoutNoInternet.visibility = View.INVISIBLE
            Log.e("TEST", "contentState")
        }
    }

    override fun showErrorStatusCode(url: String, code: String) {
        Log.d("TEST_LIB", "showErrorStatusCode")
        ERROR = true
        // Cancels a pending refresh reveal so it cannot cover this error panel a second later.
        handler.removeCallbacksAndMessages(null)
        binding.progressBar.visibility = View.GONE
        binding.web.visibility = View.INVISIBLE
        binding.layoutNoInternet.visibility = View.VISIBLE
        binding.errorImg.setImageResource(R.drawable.ic_rect_alert)
        binding.tvNoInternet.setText(R.string.server_error_message)
        // Unlike showError, this hides the refresh button, so a server error status leaves no
        // retry control on screen.
        binding.btnRefresh.visibility = View.GONE

    }

    override fun showError(url: String) {
        Log.d("TEST_LIB", "ShowError")
        ERROR = true
        handler.removeCallbacksAndMessages(null)
        binding.progressBar.visibility = View.GONE
        binding.web.visibility = View.INVISIBLE
        binding.layoutNoInternet.visibility = View.VISIBLE
        binding.errorImg.setImageResource(R.drawable.img_no_internet_connection)
        binding.tvNoInternet.setText(R.string.no_internet_message)
        binding.btnRefresh.visibility = View.VISIBLE
    }

    override fun showLoadingState() {
        Log.d("TEST_LIB", "LoadingState")
        // With loader type DISABLE nothing changes here. ERROR keeps its old value, so an earlier
        // error still blocks the content state.
        if (getLoaderType() != Loader.Type.DISABLE) {
            loadingState()
        }
    }

    private fun loadingState() {
        ERROR = false
        binding.progressBar.visibility = View.VISIBLE
        binding.web.visibility = View.GONE
        binding.layoutNoInternet.visibility = View.INVISIBLE
    }

    override fun uploadFiles(filePathCallback: ValueCallback<Array<Uri>>) {
        uploadFilesAct(filePathCallback)

    }

    fun setLoaderType(type: Loader.Type) {
        binding.progressBar.setLoaderType(type)

    }

    override fun acceptGDPR() {
        startGame()

    }

    fun startGame() {
        // The flag is written before the intent check. It persists even when no game intent was
        // supplied and the activity stays open.
        saveGDRPStatus()
        val intent = getGameIntent()
        if (intent != null) {
            startActivity(intent)
            finish()
        }
    }

    fun saveGDRPStatus() {
        val sharedPreferences: SharedPreferences =
            this.getSharedPreferences("ADV_SP_NAME", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // The preference file and the key share one name. gdprWasChecked reads this key back, with
        // false as the default.
        editor.putBoolean("ADV_SP_NAME", true)
        editor.apply()
    }

    open fun getGameIntent(): Intent? {
        return intent.extras?.get("GAME_INTENT_KEY") as? Intent

    }

    override fun declineGDPR() {
        Snackbar.make(
            binding.root, R.string.decline_gdpr, Snackbar.LENGTH_LONG
        ).show()
    }

    override fun openDeeplink(deeplink: String) {
        Log.e("TEST", "openDeeplink:$deeplink")
        // The target is first passed through getDeeplinkUri, then wrapped in a chooser titled
        // "Open" so the user picks the receiving app.
        val i = Intent.createChooser(
            Intent(Intent.ACTION_VIEW, Uri.parse(getDeeplinkUri(deeplink))),
            "Open"
        )
        startActivity(i)
    }

    private fun findPackage(packageName: String): String = "market://details?id=$packageName"

    // Maps a known app's URL scheme to its store page; other URLs are returned unchanged
    private fun getDeeplinkUri(url: String): String {
        val packageByDeeplink = hashMapOf(
            "org.telegram.messenger" to arrayListOf("tg", "ton", "tgb"),
            "com.whatsapp" to arrayListOf("upi", "whatsapp", "whatsapp-consumer"),
            "com.skype.raider" to arrayListOf(
                "appcenter",
                "msal7af9bb57-8f28-450b-a9e6-2db3944236fb"
            )
        )

        packageByDeeplink.forEach {
            if (it.value.find { scheme -> scheme == Uri.parse(url).scheme } != null) {
                Log.e("packageByDeeplink", "find deeplink in ${it.key}")
                return findPackage(it.key)
            }
        }
        return url
    }

    fun gdprWasChecked(): Boolean {
        val sharedPreferences = this.getSharedPreferences("ADV_SP_NAME", Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean("ADV_SP_NAME", false)
    }

}
