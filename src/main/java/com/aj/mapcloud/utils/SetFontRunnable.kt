package com.aj.mapcloud.utils

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.widget.TextView

/**
 * Sets the system sans-serif face on a TextView, given as a view or a view id: R regular, M
 * medium, L light, B bold. Other views and codes are left as they are.
 */
class SetFontRunnable(private val act: Activity, private val type: String, private val item: Any) : Runnable {

    override fun run() {
        // An Int is taken as a view id looked up in act. An unknown id gives null, and nothing
        // changes.
        val view = if (item is Int) act.findViewById<View>(item) else item
        // Anything that is not a TextView is skipped, as is any code other than R, M, L or B.
        if (view is TextView) {
            when (type) {
                "R" -> view.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                "M" -> view.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                "L" -> view.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
                "B" -> view.typeface = Typeface.create("sans-serif", Typeface.BOLD)
            }
        }
    }
}
