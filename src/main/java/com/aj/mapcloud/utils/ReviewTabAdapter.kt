/*
 * Shows a rating summary as a single ViewPager page: a five-star indicator bar on the left, the
 * rating as a number on the right, and the vote count beneath that number. instantiateItem builds
 * this card from the rating and votes given to the constructor, adds it to the container and
 * returns the card as its key. isViewFromObject and destroyItem both rely on that key being the
 * RelativeLayout. The context must be an Activity, since it is cast to one for the
 * Functions.setFont calls.
 */
package com.aj.mapcloud.utils

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import com.aj.mapcloud.R

/**
 * rating and votes are read only inside instantiateItem, when the card is built.
 */
class ReviewTabAdapter(private val context:Context,private var rating:Float,private var votes:Int) :
    PagerAdapter() {

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return`view` == obj as RelativeLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val ratingbar = RatingBar(this@ReviewTabAdapter.context,
            null, android.R.attr.ratingBarStyleIndicator)
        ratingbar.id = View.generateViewId()
        val ratingbarparam = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        ratingbarparam.setMargins(10, 10, 10, 0)
        ratingbarparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        ratingbar.layoutParams = ratingbarparam
        ratingbar.setSaveEnabled(true)
        // Indicator mode makes the bar display-only, so touches cannot change the shown rating.
        ratingbar.setIsIndicator(true)
        ratingbar.rating=rating
        ratingbar.numStars=5
        // The cast assumes the indicator style's progress drawable is a LayerDrawable. In
        // Android's RatingBar drawable, layer 0 is the background, 1 the secondary progress and 2
        // the filled progress, so empty and partial stars get the gold tint and filled stars the
        // darker gold.
        val stars = ratingbar.progressDrawable as LayerDrawable
        stars.getDrawable(0).setColorFilter(
            ContextCompat.getColor(
            context,
            R.color.colorGold
        ), PorterDuff.Mode.SRC_ATOP)
        stars.getDrawable(1).setColorFilter(
            ContextCompat.getColor(
            context,
            R.color.colorGold
        ), PorterDuff.Mode.SRC_ATOP)
        stars.getDrawable(2).setColorFilter(
            ContextCompat.getColor(
            context,
            R.color.colorGoldDarker
        ), PorterDuff.Mode.SRC_ATOP)


        val txt_rating = TextView(this@ReviewTabAdapter.context)
        txt_rating.id = View.generateViewId()
        val lllparam = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        lllparam.setMargins(10, 10, 10, 0)
        lllparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        txt_rating.layoutParams = lllparam
        // Gives two decimals in the default locale, so a rating of 4.5 shows as "4.50", or as
        // "4,50" where the locale uses a decimal comma.
        val formatted = String.format("%.2f", rating)
        txt_rating.text =formatted
        txt_rating.textSize = 18F
        txt_rating.setTextColor(ContextCompat.getColor(context, R.color.colorBlack))


        val txt_votes = TextView(this@ReviewTabAdapter.context)
        txt_votes.id = View.generateViewId()
        val csubparam = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        csubparam.setMargins(10, 0, 10, 0)
        // Uses txt_rating's generated id to place the vote count right under the number, with both
        // pinned to the right edge.
        csubparam.addRule(RelativeLayout.BELOW, txt_rating .id)
        csubparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        txt_votes.layoutParams = csubparam
        txt_votes.textSize = 12F
        // For example, votes = 12 gives the text "from 12 votes".
        txt_votes.text = "from $votes votes"
        txt_votes.setTextColor(ContextCompat.getColor(context, R.color.colorMediumGray))


        val container_layout = RelativeLayout(this@ReviewTabAdapter.context)
        val container_layout_params = LinearLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        container_layout_params.setMargins(10, 0, 10, 0)
        container_layout.setPadding(5, 5, 5, 0)
        container_layout.layoutParams = container_layout_params
        container_layout.setClickable(true)
        container_layout.setOnClickListener {
        }
        container_layout.addView(ratingbar)
        container_layout.addView(txt_rating)
        container_layout.addView(txt_votes)
        container.addView(container_layout)
        // Both casts require an Activity context, the same as the setup of the other views.
        Functions.setFont(txt_rating,context as Activity,"R")
        Functions.setFont(txt_votes,context as Activity,"M")

        return container_layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as RelativeLayout)
    }

    override fun getCount(): Int {
        // There is always exactly one page, so instantiateItem ignores its position argument.
        return 1
    }
}
