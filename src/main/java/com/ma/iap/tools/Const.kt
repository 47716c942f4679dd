/*
 * Shared constants and a helper that makes sure a URL ends with a slash.
 */
package com.ma.iap.tools

const val DEFAULT_TEST_TIME = 1000L
const val IAP_TAG = "IAP_LIB"

fun formatURL(url: String): String {
    return if (url.last().toString() == "/") url else "${url}/"
}
