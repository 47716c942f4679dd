/*
 * A preconfigured WebView that hands page lifecycle, errors, file picking, non-web links and
 * consent choices to the hosting activity through WebViewImpl. Every navigation the page triggers
 * is caught in shouldOverrideUrlLoading, reported to the host, recorded by redirect and passed to
 * loadUrl. loadUrl keeps http(s) and javascript: URLs in the view and routes all others to
 * openDeeplink. The callback field is the only link to the host: it is set from the context at
 * construction and on attach, and cleared on detach, so events outside that span are dropped. The
 * context must implement WebViewImpl, or the cast throws ClassCastException.
 */
package com.ma.webview

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient
import com.ma.webview.js.GdprCallback
import com.ma.webview.js.JavascriptInterface

/**
 * Основной компонент: WebView
 * */
class WebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : android.webkit.WebView(context, attrs, defStyleAttr), GdprCallback {

    /**
     * Стек ссылок
     * */
    private val stackUrl = mutableListOf<String>()

    /**
     * Callback для функций на Активити
     * */
    var callback: WebViewImpl? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restores the host link that was cleared on detach.
        callback = context as WebViewImpl
    }

    override fun onDetachedFromWindow() {
        callback = null
        super.onDetachedFromWindow()
    }

    init {
        callback = context as WebViewImpl
        overScrollMode = View.OVER_SCROLL_ALWAYS
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Appends a fixed marker to the default user agent, so servers see it on every request
        // from this view.
        settings.userAgentString = settings.userAgentString + " MobileAppClient/Android/0.9"
        Log.i("TEST2","user agent = "+settings.userAgentString)
        settings.allowFileAccessFromFileURLs = false;
        settings.allowUniversalAccessFromFileURLs = false;
        settings.javaScriptCanOpenWindowsAutomatically = true;
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true;
        isFocusableInTouchMode = true
        // Запрещаем открывать новые окна
        settings.setSupportMultipleWindows(false)
        // Добавляем жс интерфейс
        addJavascriptInterface(JavascriptInterface(this), "Android")
        // This is a static switch, so it applies to every WebView in the process, not just this
        // one.
        setWebContentsDebuggingEnabled(true)
        // HTTPS pages will not load any http subresource.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        val cookieManager = CookieManager.getInstance()
        // Third-party cookie acceptance is set per WebView instance; the global cookie switch is
        // set on the next line.
        cookieManager.setAcceptThirdPartyCookies(this, true)
        cookieManager.setAcceptCookie(true)
        //Set webview client
        webViewClient = getCustomWebViewClient()
        webChromeClient = getCustomChromeClient()
        Log.e("TEST","init")
    }

    /**
     * Открытие ссылки с сохранением в стек
     * */
    fun redirect(url: String) {
        // Every URL passed through redirect is appended to the stack, including non-web links that
        // end up at openDeeplink.
        stackUrl.add(url)
        loadUrl(url)
    }

    override fun loadUrl(url: String) {
        Log.e("TEST", "loadUrl:${url}")
        if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
            super.loadUrl(url)
        } else {
            callback?.openDeeplink(url)
        }
    }

    /**
     * callback нашего WebViewClient
     * */
    private fun getCustomWebViewClient() = object : WebViewClient() {

        override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.e("TEST", "onPageStarted")
            callback?.showLoadingState()
        }

        override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.e("TEST", "onPageFinished")
            callback?.showContentState()
        }


        override fun onReceivedError(
            view: android.webkit.WebView, request: WebResourceRequest, error: WebResourceError
        ) {
            Log.e("TEST", "onReceivedError")
            Log.e("onReceivedError", request.toString())
            Log.e("onReceivedError", error.toString())
            // Only failures of the top-level document reach the host; failed images, scripts or
            // frames are only logged. The URL sent is the view's current one, or "" if it has
            // none.
            if (request.isForMainFrame) {
                callback?.showError(view.url.orEmpty())
                Log.e("onReceivedError", "showError")
            }
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedHttpError(
            view: android.webkit.WebView, request: WebResourceRequest, errorResponse: WebResourceResponse
        ) {
            if (request.isForMainFrame) {
                // Sends the failing request URL and the status code as text, e.g. "404". HTTP
                // errors on subresources are not reported.
                callback?.showErrorStatusCode(request.url.toString(), errorResponse.statusCode.toString())
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun shouldOverrideUrlLoading(
            view: android.webkit.WebView,
            request: WebResourceRequest
        ): Boolean {
            val url = request.url
            Log.e("TEST", "shouldOverrideUrl:${url}")
            // The host is told about the navigation first. Then redirect records the URL and
            // loadUrl routes it. Returning true keeps the view from loading it a second time by
            // itself.
            callback?.apply {
                redirectBroadcast(url.toString())
            }
            redirect(url.toString())
            return true
        }

    }


    /**
     * callback нашего WebChromeClient
     * */
    private fun getCustomChromeClient() = object : WebChromeClient() {

        override fun onShowFileChooser(
                webView: android.webkit.WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
        ): Boolean {
            // Returning true promises the WebView that filePathCallback will be answered. The host
            // must call onReceiveValue, even with an empty array, before the page can open another
            // chooser.
            callback?.uploadFiles(filePathCallback)
            Log.e("TEST", "uploadFiles")
            return true
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            Log.e("TEST", "onConsoleMessage:${consoleMessage.message()}")
            // Logs the page's console output, then keeps the default handling.
            return super.onConsoleMessage(consoleMessage)
        }
    }

    /**
     * GdprCallback entry point: forwards the consent choice to the host if one is attached;
     * otherwise the choice is lost.
     */
    override fun acceptGDPR() {
        Log.d("TEST_WEBVIEW","acceptGDPR")
        callback?.apply {
            acceptGDPR()
        }
    }

    /**
     * Same forwarding as acceptGDPR, for the declined choice.
     */
    override fun declineGDPR() {
        Log.d("TEST_WEBVIEW","declineGDPR")
        callback?.apply {
            declineGDPR()
        }
    }
}
