/*
 * Covers ReportActivity, which sends a reason for reporting another user, and FirebaseCMS, which
 * turns incoming push data into local rows. The report test checks the empty-reason message, the
 * thanks after sending, and, when offline, the connection error with no loader left showing. The
 * push test feeds four messages straight to onMessageReceived: a chat, a message, a new request
 * and an empty one with a null notification. It then reads the ChatList, Message and Request rows
 * back and checks that MainActivity sends the device token.
 */
package com.aj.mapcloud

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.aj.mapcloud.Harness.shows
import com.aj.mapcloud.Harness.until
import com.aj.mapcloud.database.models.ChatList
import com.aj.mapcloud.database.models.Message
import com.aj.mapcloud.database.models.Request
import com.aj.mapcloud.utils.FirebaseCMS
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Reporting a user, and what arrives by push. */
@RunWith(RobolectricTestRunner::class)
class ReportAndPushTest : ServerTest() {

    private val provider = Harness.Account("service", "taxi")
    private val customer = Harness.Account("customer")

    @Test
    fun customerReportsAProviderWithAReason() {
        val user = customer.logInOnDevice()
        // Loading the provider's point first lets the report screen show the provider's name in
        // its title.
        Harness.loadPoint(user, provider)
        val report = Robolectric.buildActivity(ReportActivity::class.java, Intent().putExtra("id", provider.id)).setup().get()
        assertTrue(shows(report, "Report ${provider.name}"))

        report.findViewById<Button>(R.id.reportAction).performClick()
        // The reason check is local: the message appears at once, before any server call.
        assertTrue(shows(report, "Please enter your reason."))
        report.findViewById<EditText>(R.id.reportReason).setText("Rude driver")
        report.findViewById<Button>(R.id.reportAction).performClick()
        until("the thanks") { shows(report, "Thanks, we will review your request.") }

        Harness.app.socket!!.disconnect()
        val offline = Robolectric.buildActivity(ReportActivity::class.java, Intent().putExtra("id", provider.id)).setup().get()
        offline.findViewById<EditText>(R.id.reportReason).setText("Rude driver")
        offline.findViewById<Button>(R.id.reportAction).performClick()
        until("the connection error") { shows(offline, "Please check your internet connection.") }
        // After the connection error, the screen shows no loading indicator.
        assertFalse(Harness.loading(offline))
    }

    @Test
    fun pushesAreStoredAndTheDeviceTokenIsSent() {
        customer.logInOnDevice()
        val service = Robolectric.buildService(FirebaseCMS::class.java).create().get()
        val c = "2024-05-01T10:15:30.123Z"
        service.onMessageReceived(RemoteMessage(mapOf("type" to "chat", "i" to "c1", "u" to provider.id, "n" to provider.name, "s" to "taxi", "c" to c), "push"))
        service.onMessageReceived(RemoteMessage(mapOf("type" to "message", "i" to "m1", "r" to "c1", "u" to provider.id, "n" to provider.name, "m" to "Hi", "s" to "taxi", "c" to c), "push"))
        service.onMessageReceived(RemoteMessage(mapOf("type" to "new_request", "i" to "r1", "u" to provider.id, "n" to provider.name, "t" to "6.9", "g" to "79.8", "s" to "0", "st" to "taxi", "v" to "0", "r" to "0"),
            "push", RemoteMessage.Notification("New request")))
        // This message has no data and a null notification title. It must be handled without
        // throwing, since the test reads the stored rows after it.
        service.onMessageReceived(RemoteMessage(mapOf(), "push", RemoteMessage.Notification(null)))

        val chat = ChatList(service).apply { rid = "c1" }
        assertTrue(chat.exists())
        assertEquals(provider.name, chat.point_name)
        // The c field's ISO-8601 UTC text is stored as epoch milliseconds.
        assertEquals(1714558530123L, chat.updated_at)
        val message = Message(service).apply { rid = "m1" }
        assertTrue(message.exists())
        assertEquals("Hi", message.message)
        // The pushed new request is stored locally with the status "0" it was sent with.
        assertEquals("0", Request(service).apply { rid = "r1"; exists() }.status)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Building MainActivity for a logged-in user leads it to save the device token, which it
        // signals through deviceTokenSaved.
        until("the device token") { main.deviceTokenSaved }
        assertFalse(main.isFinishing)
    }
}
