package com.aj.mapcloud.utils

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * Removes the loading overlay, if there is one.
 */
class StopLoadingRunnable(private val act: Activity) : Runnable {

    override fun run() {
        val content = act.findViewById<ViewGroup>(android.R.id.content)
        // The overlay is removed, not hidden, so the next start builds a new one. With no overlay
        // the lookup is null and nothing happens.
        content.removeView(content.findViewWithTag<View>(StartLoadingRunnable.LOADING_TAG))
    }
}
