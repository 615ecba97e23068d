/*
 * Builds one ViewPager page per PointPrice, each page a RelativeLayout card with a centered title
 * and a subtitle placed under it. instantiateItem creates the card, adds it to the pager's
 * container and returns that same card as the page key. isViewFromObject matches views to keys by
 * that identity, and destroyItem removes the card by it. The constructor context must be an
 * Activity, because it is cast to one for each Functions.setFont call.
 */
package com.aj.mapcloud.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import com.aj.mapcloud.R
import com.aj.mapcloud.database.models.PointPrice

/**
 * prices is read by index each time a page is built, and the page count follows its size, so an
 * empty list gives no pages.
 */
class PriceViewAdapter(private val context:Context, private var prices:ArrayList<PointPrice>) :
    PagerAdapter() {
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // This holds only because instantiateItem returns the card view itself as the key; a key
        // of any other type would throw ClassCastException on the cast.
        return view == obj as RelativeLayout
    }

    override fun getCount(): Int {
        return prices.size
    }
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val price:PointPrice=prices[position]
        Log.e("xc","xc "+price.title)

        val mainTitle = TextView(this@PriceViewAdapter.context)
        // The generated id lets the subtitle's BELOW rule further down point at this view.
        mainTitle.id = View.generateViewId()
        val lllparam = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        lllparam.setMargins(10, 6, 0, 0)
        lllparam.addRule(RelativeLayout.CENTER_HORIZONTAL)
        mainTitle.layoutParams = lllparam
        mainTitle.text = price.title
        mainTitle.textAlignment = View.TEXT_ALIGNMENT_CENTER
        mainTitle.textSize = 18F
        mainTitle.setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
        // Throws ClassCastException if the adapter was built with a context that is not an
        // Activity.
        Functions.setFont(mainTitle,context as Activity,"R")


        val subTitle = TextView(this@PriceViewAdapter.context)
        subTitle.id = View.generateViewId()
        val subparam = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        subparam .setMargins(10, 1, 0, 0)
        // Stacks the subtitle directly under the title, and the next rule centers both in the
        // card.
        subparam .addRule(RelativeLayout.BELOW, mainTitle.id)
        subparam .addRule(RelativeLayout.CENTER_HORIZONTAL)
        subTitle.layoutParams = subparam
        subTitle.textSize = 14F
        subTitle.textAlignment = View.TEXT_ALIGNMENT_CENTER
        subTitle.text = price.sub_title
        subTitle.setTextColor(ContextCompat.getColor(context, R.color.colorMediumGray))
        Functions.setFont(subTitle,context as Activity,"M")



        val container_layout = RelativeLayout(this@PriceViewAdapter.context)
        val container_layout_params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        container_layout_params.setMargins(30, 0, 30, 0)
        container_layout.setPadding(5, 5, 5, 0)
        container_layout.layoutParams = container_layout_params
        container_layout.setClickable(true)
        container_layout.setOnClickListener {
        }
        container_layout.addView(mainTitle)
        container_layout.addView(subTitle)
        // The card must be attached here, because the pager only gets the key back and never adds
        // the view itself.
        container.addView(container_layout)
        Functions.setFont(mainTitle,context as Activity,"R")
        Functions.setFont(subTitle,context as Activity,"M")


        return container_layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the same RelativeLayout that instantiateItem returned as the key for this
        // position.
        container.removeView(`object` as RelativeLayout)
    }
}
