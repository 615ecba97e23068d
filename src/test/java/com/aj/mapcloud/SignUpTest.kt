package com.aj.mapcloud

import android.widget.Button
import android.widget.EditText
import com.aj.mapcloud.Harness.shows
import com.aj.mapcloud.Harness.until
import com.aj.mapcloud.database.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    private fun fill(activity: SignUpActivity, email: String, password: String, name: String) {
        activity.findViewById<EditText>(R.id.loginEmail).setText(email)
        activity.findViewById<EditText>(R.id.loginPassword).setText(password)
        activity.findViewById<EditText>(R.id.loginName).setText(name)
        activity.findViewById<Button>(R.id.buttonSignUpNext).performClick()
    }

    private fun acceptTerms() {
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnYes).performClick()
    }

    @Test
    fun customerSignsUp() {
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        val email = Harness.uniqueEmail()
        fill(activity, email, "secret", "Cara")
        activity.findViewById<android.view.View>(R.id.customerTypeButton).performClick()
        activity.findViewById<Button>(R.id.buttonSignUpNext).performClick()
        acceptTerms()
        until("sign-up to finish") { activity.isFinishing }

        val user = User(activity)
        assertEquals(email, user.email)
        assertEquals("customer", user.user_type)
        assertTrue(user.user_id!!.isNotEmpty())
        assertEquals("", user.password)
        until("the socket to connect") { Harness.app.socket!!.connected() }
        assertEquals(user.user_id, Harness.app.user!!.user_id)
    }
}
