/*
 * Handles the server's reply to a points request. For customer users it first hides the sidebar
 * progress view, but only when the request was made with loading set. It then passes a successful
 * reply's array to populatePointsToMap. Replies for other user types are ignored. Parse and cast
 * errors are swallowed.
 */
package com.aj.mapcloud

import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import org.json.JSONArray

class PopulatePointsAck(private val activity: MainActivity, private val loading: Boolean): io.socket.client.Ack {

    override fun call(vararg args: Any?) {
        try {
            if (activity.user.user_type == "customer") {
                if (loading) {
                    // Views may only be changed on the main thread, and the socket ack is not
                    // guaranteed to run there.
                    activity.runOnUiThread {
                        val sideBarProgress = activity.findViewById<RelativeLayout>(R.id.sideBarProgress)
                        sideBarProgress.visibility = View.GONE
                    }
                }
                // Only a two-argument reply of success flag and JSON array is drawn. Anything else
                // is dropped silently.
                if (args.size == 2) {
                    val success = args[0] as Boolean
                    if (success) {
                        val json = args[1]
                        val arr = JSONArray(json.toString())
                        Log.e("json", json.toString())
                        activity.populatePointsToMap(arr)
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }

}
