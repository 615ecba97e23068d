/*
 * Shows the rating a socket ack returns. It reads "r" as the rating and "v" as the vote count,
 * then puts a new ReviewTabAdapter on the review tab. A false flag, a wrong argument count or an
 * empty array leaves the tab as it is, and parse errors are swallowed.
 */
package com.aj.mapcloud

import com.aj.mapcloud.utils.ReviewTabAdapter
import org.json.JSONArray

class RatingAck(private val activity: MainActivity): io.socket.client.Ack {

    override fun call(vararg args: Any?) {
        try {
            if (args.size == 2) {
                val success = args[0] as Boolean
                if (success) {
                    val json = args[1]
                    val arr = JSONArray(json.toString())
                    if (arr.length() > 0) {
                        // Only the first array element is read. Any others are ignored.
                        val rating = arr.getJSONObject(0).getDouble("r")
                        val votes = arr.getJSONObject(0).getInt("v")
                        activity.runOnUiThread {
                            // Each successful reply replaces the adapter outright rather than
                            // updating the old one.
                            activity.tabViewReview.adapter = ReviewTabAdapter(activity, rating.toFloat(), votes)
                            activity.tabViewReview.adapter!!.notifyDataSetChanged()
                        }
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }

}
