/*
 * Passes the page's consent answer on to a GdprCallback, and each method is annotated so WebView
 * scripts can call it.
 */
package com.ma.webview.js

/**
 * Объект "Android" для скриптов страницы: ответ на согласие передаём в callback
 * */
class JavascriptInterface(private val callback: GdprCallback) {

    @android.webkit.JavascriptInterface
    fun acceptGDPR() {
        callback.acceptGDPR()
    }

    @android.webkit.JavascriptInterface
    fun declineGDPR() {
        callback.declineGDPR()
    }
}
