/*
 * Receives the Firebase instance-ID result. On failure it logs the exception and stops. On success
 * it logs the token and, unless the activity already marks the token as saved, sends it through
 * Functions.updateDeviceToken for the current user. The flag is set only when that callback
 * reports true, so a failed upload is tried again on a later completion.
 */
package com.aj.mapcloud

import android.util.Log
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.Functions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult

class TokenCompleteListener(private val activity: MainActivity): OnCompleteListener<InstanceIdResult> {

    override fun onComplete(task: Task<InstanceIdResult>) {
        if (!task.isSuccessful) {
            Log.e("Token", "getInstanceId failed", task.exception)
            return
        }
        val result = task.result
        val token = result?.token
        Log.e("Token", token)
        // The flag stops repeated uploads once one has succeeded.
        if (!activity.deviceTokenSaved) {
            val application = activity.application
            val user = User(activity)
            // A successful task with a null token throws here.
            Functions.updateDeviceToken(application, user, token!!) {
                if (it) {
                    activity.deviceTokenSaved = true
                }
            }

        }
    }

}
