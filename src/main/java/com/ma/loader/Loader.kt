/*
 * A frame layout holding one centred ProgressBar, which is created and added as its only child
 * when the layout is built. setLoaderType shows or hides that spinner by Loader.Type: DISABLE sets
 * it GONE, and every other type sets it VISIBLE.
 */
package com.ma.loader

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Лоадер поверх WebView: показывает то, что просит его тип
 * */
class Loader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class Type {
        // Спиннер по центру
        DEFAULT,
        // Без лоадера
        DISABLE
    }

    private val spinner = ProgressBar(context).also {
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setLoaderType(type: Type) {
        spinner.visibility = if (type == Type.DISABLE) View.GONE else View.VISIBLE
    }
}
