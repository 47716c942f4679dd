/*
 * A base activity that keeps a WebView host in immersive full screen, resizes its content for the
 * keyboard and runs the picker for page file uploads. The system UI flags live in the flags field:
 * onAttachedToWindow picks them by display cutout and onConfigurationChanged by orientation.
 * onResume applies them, and while the activity is started a handler reapplies them every 1500 ms,
 * so bars the system brings back are hidden again. uploadFilesAct stores the page's callback and
 * launches a chooser; resultLauncher answers that callback and clears it.
 */
package com.ma.webviewactivity

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * REQUEST CODE завершения приложения
 * */
const val REQUEST_CODE_TERMINATE_APP = 0

const val REQUEST_CODE = 58008

const val UPLOAD_REQUEST_CODE = 1001

open class WebViewActivity : AppCompatActivity() {

    /**
     * Holds the pending upload callback from the page. It is set by uploadFilesAct and cleared
     * once the picker returns, so each callback is answered at most once.
     */
    var uploadCallback: ValueCallback<Array<Uri>>? = null

    var flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

    /**
     * Handler() binds to the looper of the thread that first uses it. That first use is in
     * onStart, so this is the main looper.
     */
    val handlerScratch: Handler by lazy { Handler() }

    /**
     * Вариант с выбором файла
     * */
    open var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_CANCELED) {
                // The launcher is registered during field initialization, before the activity
                // starts, as registration requires. A cancelled picker still answers with an empty
                // array, because the WebView waits for a reply before allowing another chooser.
                uploadCallback?.onReceiveValue(arrayOf())
                uploadCallback = null;
            }
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.apply {
                    data?.apply {
                        // Only the single picked Uri is passed on; multiple selection is never
                        // requested.
                        uploadCallback?.onReceiveValue(arrayOf(this))
                    }
                }
                uploadCallback = null;
            }
        }

    /**
     * Сохраняем отрисовку
     * */
    override fun onResume() {
        super.onResume()
        // Applies the current flags every time the activity returns to the foreground.
        window.decorView.systemUiVisibility = flags
    }

    private var resizeAssisted = false

    /**
     * Сохраняем размер фрейма
     * */
    override fun onStart() {
        super.onStart()
        // Слушатель размера добавляем один раз: onStart повторяется после каждого возврата
        if (!resizeAssisted) {
            ResizeWebView.assistActivity(this)
            resizeAssisted = true
        }

        // The runnable reschedules itself every 1500 ms. onStop removes it and onStart posts a
        // fresh one, so only one loop runs per started period.
        handlerScratch.postDelayed(object : Runnable {
            override fun run() {
                window.decorView.systemUiVisibility = flags
                handlerScratch.postDelayed(this, 1500)
            }

        }, 1500)
    }

    /**
     * Не засоряем память
     * */
    override fun onStop() {
        super.onStop()
        // Passing null removes every pending runnable and message, which ends the reapply loop.
        handlerScratch.removeCallbacksAndMessages(null)
    }

    /**
     * Настраиваем полноэкранный режим с учётом выреза экрана
     * */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // DisplayCutout доступен только начиная с P
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Before Android P there is no cutout API, so the flags keep their initial value,
            // which includes SYSTEM_UI_FLAG_FULLSCREEN.
            return
        }
        // rootWindowInsets is only available once the view is attached to a window, so the check
        // runs here.
        val cutout = window.decorView.rootWindowInsets.displayCutout
        // With a cutout, the new flags drop SYSTEM_UI_FLAG_FULLSCREEN, which leaves the status bar
        // shown. Without one, the window-level FLAG_FULLSCREEN below hides it.
        if (cutout != null) {
            // С вырезом
            flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            window.decorView.systemUiVisibility = flags
        }
        if (cutout == null) {
            // Без выреза
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

    }

    /**
     * Флаги системного UI зависят от ориентации
     * */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape adds SYSTEM_UI_FLAG_FULLSCREEN and portrait omits it. This replaces whatever
        // flags were chosen on attach.
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
            flags =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            flags =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        window.decorView.systemUiVisibility = flags
    }

    /**
     * Выбор файла
     * */
    fun uploadFilesAct(filePathCallback: ValueCallback<Array<Uri>>) {
        uploadCallback = filePathCallback
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks only for openable image content. The
        // chooser lets the user pick the source app, and the result comes back to resultLauncher.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.type = "image/*";
        resultLauncher.launch(Intent.createChooser(intent, "File Chooser"))
    }

}
