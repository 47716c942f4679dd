/*
 * A two-method contract for reporting a user's consent choice, accepted or declined.
 */
package com.ma.webview.js

/**
 * Callback на принятие / неприятие ЕУЛА
 * */
interface GdprCallback {
    fun acceptGDPR()
    fun declineGDPR()
}
