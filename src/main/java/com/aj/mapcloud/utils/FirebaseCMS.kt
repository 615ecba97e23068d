/*
 * Receives Firebase Cloud Messaging callbacks and passes them on to helpers in Functions.
 * onNewToken hands each new device token to Functions.updateDeviceToken, together with a User
 * built from the application context. onMessageReceived switches on the payload's "type" value.
 * For each of its four known types it copies a fixed set of keys into a new string map and calls
 * Functions.handleFCMIntent with that type name, the map and false. An empty payload skips all of
 * this, and a notification payload is only logged.
 */
package com.aj.mapcloud.utils

import android.util.Log
import com.aj.mapcloud.database.models.User
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FirebaseCMS : FirebaseMessagingService() {
    /**
     * Called when FCM issues or rotates the token; the empty trailing lambda ignores whatever the
     * update call passes back.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.e("Message", "Device Token updated")
        Functions.updateDeviceToken(this.application, User(applicationContext), token) {}
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // from is asserted non-null, so a message with no sender throws here before the payload is
        // read.
        Log.e("Message", "From: " + remoteMessage.from!!)
        val data = remoteMessage.data



        if (data.isNotEmpty()) {
            Log.e("CC", data["type"].toString())

            // Each branch builds its own map, and toString on a missing key stores the text "null"
            // instead of leaving the key out, so handleFCMIntent always gets every key listed for
            // that type.
            when (data["type"]) {
                "chat" -> {
                    Log.e("Chat","Create")
                    val intentData = HashMap<String,String>()
                    intentData["i"] = data["i"].toString()
                    intentData["u"] = data["u"].toString()
                    intentData["n"] = data["n"].toString()
                    intentData["s"] = data["s"].toString()
                    intentData["c"] = data["c"].toString()
                    Functions.handleFCMIntent(applicationContext, "chat", intentData,false)
                }

                "message" -> {
                    Log.e("Message", "Create")
                    val intentData = HashMap<String,String>()
                    intentData["i"] = data["i"].toString()
                    intentData["r"] = data["r"].toString()
                    intentData["u"] = data["u"].toString()
                    intentData["n"] = data["n"].toString()
                    intentData["m"] = data["m"].toString()
                    intentData["s"] = data["s"].toString()
                    intentData["c"] = data["c"].toString()
                    Functions.handleFCMIntent(applicationContext, "message", intentData,false)
                }

                "new_request" -> {

                    // This type forwards the most keys, nine in all including "st", each copied as
                    // a string exactly as received.
                    Log.e("Request","Create")
                    val intentData = HashMap<String,String>()
                    intentData["i"] = data["i"].toString()
                    intentData["u"] = data["u"].toString()
                    intentData["n"] = data["n"].toString()
                    intentData["g"] = data["g"].toString()
                    intentData["t"] = data["t"].toString()
                    intentData["s"] = data["s"].toString()
                    intentData["st"] = data["st"].toString()
                    intentData["v"] = data["v"].toString()
                    intentData["r"] = data["r"].toString()
                    Functions.handleFCMIntent(applicationContext, "new_request", intentData,false)
                }

                "update_request" -> {
                    // An update carries only two keys, so this map is much smaller than the one
                    // for a new request.
                    Log.e("Request","Update")
                    val intentData = HashMap<String,String>()
                    intentData["i"] = data["i"].toString()
                    intentData["s"] = data["s"].toString()
                    Functions.handleFCMIntent(applicationContext, "update_request", intentData,false)
                }
            }

            // Runs for every non-empty payload, including a type that matches no branch, which is
            // otherwise dropped.
            Log.e("Message", "Message data payload: $data")

        }


        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // The notification block is only logged; nothing here shows it or forwards it.
            Log.e("Message", "Message Notification Body: ${it.body}")
        }
    }

}
