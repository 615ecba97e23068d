package com.aj.mapcloud.utils

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

/**
 * Applies each animated value to the view: "width" sets its width, "margin_right" its right margin.
 */
class SlideViewUpdateListener(private val type: String, private val view: View) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator must produce Ints, for example ValueAnimator.ofInt. A float value throws
        // here.
        val value = animation.animatedValue as Int
        val lp = view.layoutParams
        when (type) {
            "width" -> lp.width = value
            "margin_right" -> (lp as ViewGroup.MarginLayoutParams).rightMargin = value
            else -> return
        }
        // Reassigning the params requests a new layout; changing the fields alone does not.
        view.layoutParams = lp
    }
}
