/*
 * Drives SignUpActivity through Robolectric against the server that runs beside the tests. Each
 * flow types into the form, presses Next and then waits with Harness.until, which pumps the main
 * looper until the asynchronous reply has reached the screen. Existing users come from
 * Harness.Account, which signs them up over REST beforehand. New sign-ups use uniqueEmail, so runs
 * never collide on an email. Success is judged by the activity finishing and by what ends up in
 * the local User row and on the server.
 */
package com.aj.mapcloud

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.aj.mapcloud.Harness.shows
import com.aj.mapcloud.Harness.until
import com.aj.mapcloud.database.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sign-up, log-in and password recovery, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : ServerTest() {

    /**
     * JUnit makes a new test instance per method, so each test starts on a fresh form.
     */
    private val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()

    /**
     * Also presses Next, so each call is a full submit. The name defaults to empty for log-in,
     * where the tests leave it blank.
     */
    private fun fill(email: String, password: String, name: String = "") {
        activity.findViewById<EditText>(R.id.loginEmail).setText(email)
        activity.findViewById<EditText>(R.id.loginPassword).setText(password)
        activity.findViewById<EditText>(R.id.loginName).setText(name)
        next()
    }

    private fun next() = activity.findViewById<Button>(R.id.buttonSignUpNext).performClick()

    /**
     * Assumes the terms popup is the most recently shown dialog.
     */
    private fun acceptTerms() = ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnYes).performClick()

    private fun switchToLogin() = activity.findViewById<Button>(R.id.buttonLoginSwitch).performClick()

    @Test
    fun customerSignsUp() {
        val email = Harness.uniqueEmail()
        fill(email, "secret", "Cara")
        activity.findViewById<View>(R.id.customerTypeButton).performClick()
        next()
        acceptTerms()
        // Only a finishing activity marks the sign-up as done; the stored user is read afterwards.
        until("sign-up to finish") { activity.isFinishing }

        val user = User(activity)
        assertEquals(email, user.email)
        assertEquals("customer", user.user_type)
        assertTrue(user.user_id!!.isNotEmpty())
        // The password is not kept on the device after sign-up.
        assertEquals("", user.password)
        // After sign-up the app's socket connects and the application's user matches the stored
        // one.
        until("the socket to connect") { Harness.app.socket!!.connected() }
        assertEquals(user.user_id, Harness.app.user!!.user_id)
    }

    @Test
    fun providerSignsUpWithTypeSubTypeAndTerms() {
        val email = Harness.uniqueEmail()
        fill(email, "secret", "Sam")
        activity.findViewById<View>(R.id.serviceTypeButton).performClick()
        next()
        // The sub-type cell is found by its tag, which is also the value the server stores.
        activity.findViewById<View>(R.id.tableSubTypes).findViewWithTag<View>("mechanic").performClick()
        next()
        // Declining the terms keeps the form open, and the next Next shows the terms again.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnNo).performClick()
        assertFalse(activity.isFinishing)
        next()
        acceptTerms()
        until("sign-up to finish") { activity.isFinishing }

        assertEquals("service", User(activity).user_type)
        // Logs in over REST to confirm the server saved the chosen type and sub-type.
        val login = Harness.rest("/login", mapOf("email" to email, "password" to "secret"))
        assertEquals("service", login.getString("user_type"))
        assertEquals("mechanic", login.getString("sub_type"))
    }

    @Test
    fun userLogsIn() {
        val account = Harness.Account("service", "taxi")
        switchToLogin()
        fill(account.email, "secret")
        until("log-in to finish") { activity.isFinishing }

        val user = User(activity)
        assertEquals(account.id, user.user_id)
        assertEquals(account.name, user.name)
        assertEquals("taxi", user.sub_type)
        until("the socket to connect") { Harness.app.socket!!.connected() }
    }

    @Test
    fun fieldsAreCheckedBeforeAnythingIsSent() {
        fill("", "secret", "Cara")
        // This error is asserted straight away, while the later ones are awaited.
        assertTrue(shows(activity, "Please enter your email."))
        fill("not-an-email", "secret", "Cara")
        until("the format error") { shows(activity, "Please enter a valid email.") }
        fill(Harness.uniqueEmail(), "abc", "Cara")
        until("the password error") { shows(activity, "Password must have at least 4 letters.") }
        fill(Harness.uniqueEmail(), "secret", "")
        until("the name error") { shows(activity, "Please enter your name.") }
        fill(Harness.uniqueEmail(), "secret", "Cara")
        next()
        // All fields are valid but no type is chosen yet.
        until("the type error") { shows(activity, "Please select the account type.") }
        activity.findViewById<View>(R.id.serviceTypeButton).performClick()
        next()
        // The first Next moves to the sub-types; the second, with none picked, raises the error.
        next()
        until("the sub-type error") { shows(activity, "Please select the service type.") }
    }

    @Test
    fun serverErrorsAreShown() {
        val account = Harness.Account("customer")
        fill(account.email, "secret", "Cara")
        activity.findViewById<View>(R.id.customerTypeButton).performClick()
        next()
        acceptTerms()
        // Signs up again with the email of an account that already exists.
        until("the taken email") { shows(activity, "Email already taken") }

        // A second activity, switched to log-in, so the first one's sign-up state does not carry
        // over.
        val login = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.buttonLoginSwitch).performClick()
        login.findViewById<EditText>(R.id.loginEmail).setText(account.email)
        login.findViewById<EditText>(R.id.loginPassword).setText("wrong")
        login.findViewById<Button>(R.id.buttonSignUpNext).performClick()
        until("the wrong password") { shows(login, "Invalid email or password.") }
        assertFalse(login.isFinishing)
        // A refused log-in leaves no password on the device.
        assertEquals("", User(login).password)

        val server = System.getProperty("mapcloud.server")
        // Pointing mapcloud.server under /missing makes the next request fail; finally restores it
        // so later tests reach the server.
        System.setProperty("mapcloud.server", "$server/missing")
        try {
            login.findViewById<Button>(R.id.buttonSignUpNext).performClick()
            // Also waits for the overlay to go, so a failed request must stop the loading.
            until("the failed request") { shows(login, "Please check your internet connection.") && !Harness.loading(login) }
        } finally {
            System.setProperty("mapcloud.server", server)
        }
    }

    @Test
    fun forgotPasswordMailsAKnownEmailOnly() {
        val account = Harness.Account("customer")
        switchToLogin()
        activity.findViewById<Button>(R.id.buttonPasswordRecover).performClick()
        // Opens the intent that the recover button started.
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val field = forgot.findViewById<EditText>(R.id.textField)
        field.setText("nobody@mapcloud.test")
        forgot.findViewById<Button>(R.id.buttonChange).performClick()
        until("the unknown email") { shows(forgot, "No account uses that email.") }

        field.setText(account.email)
        forgot.findViewById<Button>(R.id.buttonChange).performClick()
        until("the mail") { shows(forgot, "Hooray! You got mails.") }
        // A successful request clears the field.
        assertEquals("", field.text.toString())
    }
}
