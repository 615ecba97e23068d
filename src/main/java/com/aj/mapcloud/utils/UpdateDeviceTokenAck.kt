package com.aj.mapcloud.utils

import io.socket.client.Ack

/**
 * Expects (success); hands the flag to the completion.
 */
class UpdateDeviceTokenAck(private val completion: (status: Boolean) -> Unit) : Ack {

    override fun call(vararg args: Any?) {
        // Only a literal true counts; no arguments, or any other value, gives false. This runs on
        // the socket's thread.
        completion(args.isNotEmpty() && args[0] == true)
    }
}
