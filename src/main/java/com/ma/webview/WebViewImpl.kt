package com.ma.webview

import android.net.Uri
import android.webkit.ValueCallback

/**
 * Взаимодействие с активити
 * */
interface WebViewImpl {

    /**
     * Загрузка контента
     * */
    fun showLoadingState()

    /**
     * Рисуем контент
     * */
    fun showContentState()

    /**
     * Рисуем ошибку конкретно для статус кода
     * */
    fun showErrorStatusCode(url: String, code: String)

    /**
     * Рисуем ошибку Без статус кода
     * */
    fun showError(url: String)

    /**
     * Выбор файла
     * */
    fun uploadFiles(filePathCallback: ValueCallback<Array<Uri>>)

    /**
     * Открытие диплинка
     * */
    fun openDeeplink(deeplink: String)

    /**
     * Подписка на перенаправление
     * */
    fun redirectBroadcast(url: String)

    /**
     * Обработка кнопки "Принимаю"
     * */
    fun acceptGDPR()

    /**
     * Обработка кнопки "Отмена"
     * */
    fun declineGDPR()
}
