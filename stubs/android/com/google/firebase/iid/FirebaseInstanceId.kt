// Stand-in for Firebase instance ids (com.google.firebase.iid): the push service cannot be had here,
// so the token is made on the device, once per app process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val token: String)

class FirebaseInstanceId private constructor() {

    private val result = InstanceIdResult("device-${UUID.randomUUID()}")

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
