/*
 * Inflates the advert web view layout and holds typed references to its FrameLayout root and six
 * child views. inflate builds the view tree with no parent and passes it to bind. bind casts the
 * root and looks up each child by id through required. A missing id throws NullPointerException
 * naming the resource, so a layout that drops one of these views fails when it is inflated, not
 * when the view is first used.
 */
package com.ma.advertisingactivity.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ma.advertisingactivity.R
import com.ma.loader.Loader
import com.ma.webview.WebView

/**
 * View binding of res/layout/activity_advert_webview_lib.xml, written by hand as the view binding
 * generator would write it (this build has no Gradle to generate it).
 */
class ActivityAdvertWebviewLibBinding private constructor(
    val root: FrameLayout,
    val btnRefresh: Button,
    val errorImg: ImageView,
    val layoutNoInternet: LinearLayout,
    val progressBar: Loader,
    val tvNoInternet: TextView,
    val web: WebView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityAdvertWebviewLibBinding =
            bind(inflater.inflate(R.layout.activity_advert_webview_lib, null, false))

        private fun bind(rootView: View): ActivityAdvertWebviewLibBinding = ActivityAdvertWebviewLibBinding(
            rootView as FrameLayout,
            rootView.required(R.id.btnRefresh),
            rootView.required(R.id.errorImg),
            rootView.required(R.id.layoutNoInternet),
            rootView.required(R.id.progressBar),
            rootView.required(R.id.tvNoInternet),
            rootView.required(R.id.web),
        )

        /**
         * Throws instead of returning null, so every constructor property can stay non-null.
         */
        private fun <T : View> View.required(id: Int): T = findViewById(id)
            ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
    }
}
