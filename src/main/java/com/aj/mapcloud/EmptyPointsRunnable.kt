/*
 * Keeps asking the server for map points while the local point store is empty, as a task on the
 * activity's emptyPointsHandler that reposts itself every 5000 ms. For a customer with a connected
 * socket it emits the current location and leaves the decision to repost to the server's ack. That
 * ack draws any returned points and then checks the store again. On every other path the check at
 * the end of run decides. The sendApi flag makes sure each run schedules at most one follow-up.
 * Non-customer users end the loop.
 */
package com.aj.mapcloud

import android.util.Log
import com.aj.mapcloud.database.models.CurrentLocation
import com.aj.mapcloud.database.models.PointEntity
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.Functions
import org.json.JSONArray
import org.json.JSONObject

class EmptyPointsRunnable(
        private val activity: MainActivity
) : Runnable {

    override fun run() {

        // Starts true, so any path that neither hands off to the ack nor opts out falls through to
        // the local retry below.
        var sendApi = true
        try {

            val user = User(activity)
            // A null user_id throws here. The empty catch swallows it and leaves sendApi true, so
            // the store check below still runs.
            val userId = user.user_id!!
            if (userId.isNotEmpty()) {
                if (user.user_type == "customer") {
                    val application = activity.application
                    val socket = Functions.getSocket(application)
                    if (socket != null) {
                        val currentLocation = CurrentLocation(activity)
                        val lat = currentLocation.lat
                        val lng = currentLocation.lng
                        val subType = currentLocation.sub_type!!
                        val parameters = JSONObject()
                        parameters.put("uid", user.user_id)
                        parameters.put("api_token", user.api_token)
                        parameters.put("lat", lat.toString())
                        parameters.put("lng", lng.toString())
                        parameters.put("sub_type", subType)
                        // When the socket exists but is disconnected, nothing is emitted and
                        // sendApi stays true, so the final check reposts the task.
                        if (socket.connected()) {
                            socket.emit("update_user_location", parameters, object : io.socket.client.Ack {
                                override fun call(vararg args: Any) {
                                    try {

                                        // The expected reply is exactly two arguments: a Boolean
                                        // success flag, then a JSON array of points. Any other
                                        // shape skips drawing but still reaches the empty-store
                                        // check.
                                        if (args.size == 2) {
                                            // A first argument that is not a Boolean throws here.
                                            // The catch below runs the same empty-store check, so
                                            // the loop goes on.
                                            val success = args[0] as Boolean
                                            if (success) {
                                                val json = args[1]
                                                val arr = JSONArray(json.toString())
                                                Log.e("json", json.toString())
                                                activity.populatePointsToMap(arr)
                                            }
                                        }
                                        val pointEntity = PointEntity(activity)
                                        val points = pointEntity.getAll()
                                        val size = points.size
                                        if (size == 0) {
                                            Log.e("emptyPointsHandler", "run1")
                                            // The ack owns the retry for emitted requests. It
                                            // posts the same runnable again only while the point
                                            // store is still empty.
                                            activity.emptyPointsHandler.postDelayed(this@EmptyPointsRunnable, 5000)
                                        }

                                    } catch (ex: Exception) {
                                        val pointEntity = PointEntity(activity)
                                        val points = pointEntity.getAll()
                                        val size = points.size
                                        if (size == 0) {
                                            Log.e("emptyPointsHandler", "run2")
                                            activity.emptyPointsHandler.postDelayed(this@EmptyPointsRunnable, 5000)
                                        }
                                    }

                                }
                            })
                            // Clearing the flag keeps the check below from adding a second pending
                            // run. For example, a connected customer with no stored points gets
                            // one repost from the ack, not two.
                            sendApi = false
                        }
                    }
                } else {
                    // Non-customer users never need the retry loop
                    sendApi = false
                }
            }

        } catch (ex: Exception) {
        }

        val pointEntity = PointEntity(activity)
        val points = pointEntity.getAll()
        val size = points.size
        // For example, with no socket and no stored points, sendApi is true and the size is 0, so
        // the task runs again in 5 s. A non-customer has sendApi false, so the loop stops.
        if (sendApi && size == 0) {
            Log.e("emptyPointsHandler", "run")
            activity.emptyPointsHandler.postDelayed(this, 5000)
        }

    }

}
