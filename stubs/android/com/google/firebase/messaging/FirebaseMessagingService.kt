// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the push service cannot be
// had here. A push is delivered by handing the service a RemoteMessage, as the push service would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>, val from: String? = null, val notification: Notification? = null) {

    class Notification(val body: String?)
}
