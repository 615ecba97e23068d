/*
 * Shows a list of Price records as rows of three text views: currency, a "price Per unit" line and
 * extra info. It follows the view-holder pattern: a new row is inflated and its views are cached
 * in its tag, while a recycled row reads them back. The texts and fonts are then set through
 * Functions.setFont. The context must be an Activity for those font casts.
 */
package com.aj.mapcloud.utils

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.aj.mapcloud.R
import com.aj.mapcloud.database.models.Price
import java.util.ArrayList

class PriceListAdapter(dataSet: ArrayList<Price>, mContext: Context) :
    ArrayAdapter<Price>(mContext, R.layout.chat_row_item, dataSet), View.OnClickListener {
    /**
     * The adapter's own reference to the list handed to the parent, so getCount reads the same
     * list that getItem uses.
     */
    private val dataSet: ArrayList<Price> = dataSet

    override fun onClick(v: View?) {

    }

    private class ViewHolder {
        var priceCurrency: TextView? = null
        var priceName: TextView? = null
        var priceExtra: TextView? = null
    }

    override fun getCount(): Int {
        return dataSet.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get the data item for this position
        val price = getItem(position) as Price
        // Check if an existing view is being reused, otherwise inflate the view
        val viewHolder: ViewHolder // view lookup cache stored in tag
        var view: View?
        val result: View
        // New rows are inflated from price_row_item, while recycled rows are reused as they are,
        // since their tag already holds the ViewHolder.
        if (convertView == null) {

            viewHolder = ViewHolder()
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.price_row_item, parent, false)
            viewHolder.priceCurrency = view.findViewById(R.id.priceCurrency) as TextView
            viewHolder.priceName = view.findViewById(R.id.priceName) as TextView
            viewHolder.priceExtra = view.findViewById(R.id.priceExtra) as TextView
            result = view
            view.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
            result = convertView
        }

        viewHolder.priceCurrency!!.text = price.currency
        // Joins price and unit into one line; for example, price 5 and unit "kg" give "5 Per kg",
        // and a null field prints as "null".
        viewHolder.priceName!!.text = "${price.price} Per ${price.unit}"
        viewHolder.priceExtra!!.text = price.extra_info

        Functions.setFont(viewHolder.priceCurrency!!, (context as Activity), "M")
        Functions.setFont(viewHolder.priceName!!, (context as Activity), "R")
        Functions.setFont(viewHolder.priceExtra!!, (context as Activity), "B")

        return result
    }
}
