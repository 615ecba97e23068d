/*
 * Handles the server's reply to a point data request by writing the point into the local table
 * under the given id. It inserts the point if no row exists yet and updates it otherwise. Any
 * short, false or unparsable reply leaves the status false. The completion is posted in every
 * case.
 */
package com.aj.mapcloud.utils

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.aj.mapcloud.database.models.PointEntity
import io.socket.client.Ack
import org.json.JSONArray

/**
 * Expects (success, [point]); stores the point under id and calls completion once, on the main
 * thread.
 */
class LoadPointDataAck(
    private val application: Application,
    private val id: String,
    private val completion: (status: Boolean) -> Unit
) : Ack {

    override fun call(vararg args: Any?) {
        var status = false
        try {
            // Exactly two arguments, the first true; anything else skips the write and reports
            // false.
            if (args.size == 2 && args[0] as Boolean) {
                val arr = JSONArray(args[1].toString())
                if (arr.length() > 0) {
                    val json = arr.getJSONObject(0)
                    val point = PointEntity(application)
                    point.rid = id
                    // Checked while only rid is set, before the fields are overwritten.
                    val exists = point.exists()
                    // A missing key falls back to "0.00" for coordinates and rating, an empty
                    // string for name and sub_type, and 0 for votes.
                    point.lat = json.optString("t", "0.00")
                    point.lng = json.optString("g", "0.00")
                    point.name = json.optString("n")
                    point.sub_type = json.optString("s")
                    point.votes = json.optInt("v")
                    point.rating = json.optString("r", "0.00")
                    if (exists) point.update() else point.insert()
                    status = true
                }
            }
        } catch (ex: Exception) {
        }
        // Runs even after an exception, so the caller always hears back and can touch views.
        Handler(Looper.getMainLooper()).post { completion(status) }
    }
}
