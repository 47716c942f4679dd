/*
 * Unit tests for PriceChecker and formatURL. PriceChecker accepts a price listed in its list
 * whatever the letter case, and rejects unlisted prices or any price when the list is empty.
 * formatURL ends a URL with exactly one slash, adding it only when it is missing.
 */
package com.ma.iap.tools

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ToolsTest {

    @Test
    fun priceFitsWhenListedInAnyCase() {
        assertTrue(PriceChecker(listOf("4,99 €", "USD 4.99")).isFit("usd 4.99"))
        assertFalse(PriceChecker(listOf("USD 4.99")).isFit("USD 5.99"))
        assertFalse(PriceChecker(emptyList()).isFit("USD 4.99"))
    }

    @Test
    fun formatUrlEndsWithOneSlash() {
        assertEquals("https://a.b/path/", formatURL("https://a.b/path"))
        assertEquals("https://a.b/path/", formatURL("https://a.b/path/"))
    }
}
