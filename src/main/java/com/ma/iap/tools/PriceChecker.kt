/*
 * Checks whether a price string matches any entry of a fixed list.
 */
package com.ma.iap.tools

/**
 * Проверка стоимости подписки
 * */
class PriceChecker(private var countryPrices: List<String>) {

    fun isFit(price: String): Boolean {
        countryPrices.forEach {
            // The comparison ignores case, so "usd 9.99" matches "USD 9.99". An empty list always
            // gives false.
            if(it.equals(price, true)){
                return true
            }
        }
        return false
    }
}
