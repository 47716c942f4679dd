/*
 * Keeps the activity's content view as tall as the visible part of the window, so an on-screen
 * keyboard shrinks the view instead of covering it. The constructor takes the first child of
 * android.R.id.content, which must use FrameLayout params, so setContentView has to run first. It
 * then registers a global-layout listener. On each layout pass the listener measures the visible
 * frame and, only when that has changed, sets the child's height and requests layout. The listener
 * holds the instance, so every assistActivity call adds one more listener.
 */
package com.ma.webviewactivity

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * Приклеяемся к активити - бесконечно поддерживаем актуальный размер вне зависимости от окружения
 * */
class ResizeWebView private constructor(activity: Activity) {
    private val mChildOfContent: View = (activity
        .findViewById<View>(android.R.id.content) as FrameLayout)
        .getChildAt(0)
    private val frameLayoutParams: FrameLayout.LayoutParams =
        mChildOfContent.layoutParams as FrameLayout.LayoutParams
    private var usableHeightPrevious = 0

    // Если видимая область уменьшилась больше чем на четверть (клавиатура), подгоняем высоту под неё
    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()
        if (usableHeightNow != usableHeightPrevious) {
            val rootViewHeight = mChildOfContent.rootView.height
            val heightDifference = rootViewHeight - usableHeightNow
            // Example: root 2000 px, visible 1200 gives a difference of 800, which is more than
            // 500, so the height becomes 1200. Visible 1900 gives a difference of 100, so the
            // height resets to 2000.
            if (heightDifference > rootViewHeight / 4) {
                frameLayoutParams.height = rootViewHeight - heightDifference
            } else {
                frameLayoutParams.height = rootViewHeight
            }
            mChildOfContent.requestLayout()
            // Remembering the last height keeps later layout passes from resizing again when
            // nothing has changed.
            usableHeightPrevious = usableHeightNow
        }
    }

    // Высота видимой области окна
    private fun computeUsableHeight(): Int {
        val r = Rect()
        mChildOfContent.getWindowVisibleDisplayFrame(r)
        return r.bottom - r.top
    }

    init {
        mChildOfContent.viewTreeObserver.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
    }

    companion object {
        fun assistActivity(activity: Activity) {
            ResizeWebView(activity)
        }
    }
}
