/*
 * Tests SettingsActivity for a logged-in taxi account. Each row opens its editor through open(),
 * which clicks the row and builds the activity from the intent the click started. Profile edits
 * and password changes are checked in the local User row and by logging in through the REST
 * endpoint. The password screen must reject bad input before sending any request. Hiding from the
 * map flips the row to Unhide Me, stores hideme 1 and pushes the account's id to a nearby
 * customer. Logging out clears the local user id and disconnects the socket.
 */
package com.aj.mapcloud

import android.app.Activity
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.aj.mapcloud.Harness.shows
import com.aj.mapcloud.Harness.until
import com.aj.mapcloud.database.models.User
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings: profile, password, hide me and log-out. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : ServerTest() {

    private val account = Harness.Account("service", "taxi")

    private fun settings(): SettingsActivity {
        account.logInOnDevice()
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private inline fun <reified T : Activity> open(from: Activity, row: Int): T {
        from.findViewById<View>(row).performClick()
        // reified T lets the helper build whichever activity type the caller names, using the
        // intent the row click started.
        return Robolectric.buildActivity(T::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    @Test
    fun userEditsNameEmailAndPhone() {
        val settings = settings()
        val email = Harness.uniqueEmail()
        // Each pair is a settings row and the value typed into the single-field editor that row
        // opens.
        for ((row, value) in listOf(R.id.userNameWrapper to "Samuel", R.id.userEmailWrapper to email, R.id.userPhoneWrapper to "0719876543")) {
            val edit = open<EditProfileActivity>(settings, row)
            if (row == R.id.userEmailWrapper) {
                // The email row's editor uses TYPE_CLASS_TEXT combined with the email-address
                // variation.
                assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.findViewById<EditText>(R.id.textField).inputType)
            }
            edit.findViewById<EditText>(R.id.textField).setText(value)
            edit.findViewById<Button>(R.id.buttonSave).performClick()
            until("the change to be saved") { edit.isFinishing }
        }
        val user = User(settings)
        assertEquals(listOf("Samuel", email, "0719876543"), listOf(user.name, user.email, user.phone))
        // Logging in with the new email and the password secret shows the server stored the
        // change.
        val login = Harness.rest("/login", mapOf("email" to email, "password" to "secret"))
        assertEquals("Samuel", login.getString("name"))
        assertEquals("0719876543", login.getString("phone"))
    }

    @Test
    fun userChangesPassword() {
        val change = open<PasswordChangeActivity>(settings(), R.id.passwordWrapper)
        change.findViewById<EditText>(R.id.textField).setText("better")
        change.findViewById<EditText>(R.id.textFieldConfirm).setText("better")
        change.findViewById<Button>(R.id.buttonSave).performClick()
        until("the change") { shows(change, "successfully changed the password") }
        // A successful change clears the field.
        assertEquals("", change.findViewById<EditText>(R.id.textField).text.toString())
        assertEquals(account.id, Harness.rest("/login", mapOf("email" to account.email, "password" to "better")).getString("id"))
    }

    @Test
    fun passwordChecksComeBeforeTheServer() {
        val change = open<PasswordChangeActivity>(settings(), R.id.passwordWrapper)
        // Each case fails a different check, in this order: missing password, fewer than 4
        // letters, missing confirmation, and a mismatch.
        val cases = listOf(
            Triple("", "", "Enter the new password."),
            Triple("abc", "", "Password must have at least 4 letters."),
            Triple("better", "", "Confirm your new password."),
            Triple("better", "butter", "Passwords must be matched.")
        )
        for ((password, confirm, error) in cases) {
            change.findViewById<EditText>(R.id.textField).setText(password)
            change.findViewById<EditText>(R.id.textFieldConfirm).setText(confirm)
            change.findViewById<Button>(R.id.buttonSave).performClick()
            until(error) { shows(change, error) }
        }
        // The old password still works, so none of the cases reached the server.
        assertEquals(account.id, Harness.rest("/login", mapOf("email" to account.email, "password" to "secret")).getString("id"))
    }

    @Test
    fun providerHidesFromTheMap() {
        val customer = Harness.Account("customer")
        account.emit("update_user_location", "lat" to "6.9271", "lng" to "79.8612", "sub_type" to "taxi")
        // near() sends a customer location with sub_type all and parses the providers it gets
        // back. Every call is a new query.
        val near = { JSONArray(customer.emit("update_user_location", "lat" to "6.93", "lng" to "79.86", "sub_type" to "all")[1].toString()) }
        // Before hiding, the provider appears exactly once.
        assertEquals(1, (0 until near().length()).count { near().getJSONObject(it).getString("i") == account.id })

        val settings = settings()
        val hideme = settings.findViewById<View>(R.id.hidemeWrapper)
        hideme.performClick()
        until("the row to flip") { hideme.findViewById<TextView>(R.id.nameText).text == "Unhide Me" }
        assertEquals(1, User(settings).hideme)
        // The customer receives a push whose first element is the hidden account's id.
        assertEquals(account.id, customer.nextPush("hide_this_user_from_your_map").getString(0))
        assertTrue((0 until near().length()).none { near().getJSONObject(it).getString("i") == account.id })
    }

    @Test
    fun userLogsOut() {
        val settings = settings()
        settings.findViewById<View>(R.id.logoutWrapper).performClick()
        assertTrue(settings.isFinishing)
        // After log-out the stored user id is empty and the socket is disconnected.
        assertEquals("", User(settings).user_id)
        assertFalse(Harness.app.socket!!.connected())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A new MainActivity then shows the sign-up button.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.buttonOpenSignUp).visibility)
    }
}
