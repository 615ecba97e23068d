/*
 * Lays a translucent, tapped-through-nowhere overlay with a centred spinner over
 * android.R.id.content and tags it with LOADING_TAG. StopLoadingRunnable finds the overlay by that
 * tag and removes it. A repeated start reuses the overlay already there, so one stop clears it.
 */
package com.aj.mapcloud.utils

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Lays one loading overlay, a spinner that swallows taps, over the activity's content.
 */
class StartLoadingRunnable(private val act: Activity) : Runnable {

    override fun run() {
        // A finishing activity gets no overlay.
        if (act.isFinishing) {
            return
        }
        val content = act.findViewById<ViewGroup>(android.R.id.content)
        val current = content.findViewWithTag<View>(LOADING_TAG)
        // An existing overlay is only made visible again, so there is never a second one.
        if (current != null) {
            current.visibility = View.VISIBLE
            return
        }
        val overlay = FrameLayout(act)
        overlay.tag = LOADING_TAG
        // Being clickable makes the overlay consume taps meant for the views beneath it.
        overlay.isClickable = true
        overlay.setBackgroundColor(Color.parseColor("#66000000"))
        overlay.addView(
            ProgressBar(act),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        )
        content.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    companion object {
        /**
         * Shared with StopLoadingRunnable and the tests to find the overlay.
         */
        const val LOADING_TAG = "mc_loading"
    }
}
