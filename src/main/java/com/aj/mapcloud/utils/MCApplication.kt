/*
 * Creates the app-wide User and socket.io client once at startup and keeps both on the Application
 * object for other components to use. After connecting, the client sends "connect_user_id" with
 * the user's id and api token.
 */
package com.aj.mapcloud.utils

import android.app.Application
import android.util.Log
import com.aj.mapcloud.database.models.User
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject

class MCApplication: Application(){
    var socket: Socket? = null
    var user: User? = null
    override fun onCreate() {
        super.onCreate()

        this.user = User(this)

        val options = IO.Options()
        this.socket = IO.socket(APIs.socketUrl,options)
        // Registered before connect() is called, so the first connection is not missed.
        this.socket!!.on(Socket.EVENT_CONNECT, Emitter.Listener {
            Log.e("Socket","Connected")
            val ack = JSONObject()
            ack.put("uid",this.user!!.user_id)
            ack.put("api_token",this.user!!.api_token)
            if(this.socket!!.connected()) {
                this.socket!!.emit("connect_user_id",ack,Ack {
                })
            }
        })
        // The socket connects at startup only when the stored user id is non-empty.
        if (this.user!!.user_id!!.isNotEmpty()) {
            this.socket!!.connect()
        }
    }

}
