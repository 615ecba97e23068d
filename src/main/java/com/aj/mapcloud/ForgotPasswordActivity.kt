/*
 * Asks the server to start a password reset for an entered email address. The change button
 * rejects an empty field, shows loading and calls APIs.passwordChange. The callback either shows a
 * success notice that closes the screen when tapped or hidden, or shows the first error the server
 * returned.
 */
package com.aj.mapcloud

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.aj.mapcloud.utils.APIs
import com.aj.mapcloud.utils.Functions

class ForgotPasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            this.finish()
            this.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
        }

        findViewById<Button>(R.id.buttonChange).setOnClickListener { view ->
            try {
                // Only zero-length text is rejected, and the field is looked up again each time
                // rather than cached.
                if (findViewById<EditText>(R.id.textField).text.toString().length == 0) {
                    Functions.showError("Please enter your email.", this)

                } else {
                    Functions.startLoading(this)
                    val api = APIs(this)
                    api.passwordChange(findViewById<EditText>(R.id.textField).text.toString()) { json ->
                        Functions.stopLoading(this)
                        // Having the "success" key is enough; unlike the profile save, its boolean
                        // value is not read.
                        if (json!!.obj().has("success")) {
                            // Tapping the notice and hiding it both close the screen with the same
                            // transition.
                            Functions.showSuccessWithOut("Hooray! You got mails.", this).setOnClickListener {
                                this@ForgotPasswordActivity.finish()
                                this@ForgotPasswordActivity.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
                            }.setOnHideListener { this@ForgotPasswordActivity.finish()
                                this@ForgotPasswordActivity.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left) }

                                .show()
                            // The field is cleared on the UI thread after the notice is shown.
                            runOnUiThread {
                                findViewById<EditText>(R.id.textField).setText("")
                            }
                        } else if (json.obj().has("errors")) {
                            val errors = json.obj().getJSONArray("errors")
                            // An empty errors array shows nothing, and loading has already
                            // stopped.
                            if (errors.length() > 0) {
                                val errorMessage = errors.getString(0)
                                Functions.showError(errorMessage, this)
                            }
                        }
                    }
                }
            }
            catch (ex: Exception){
                // Any exception thrown while validating or issuing the request is reported as a
                // connection error.
                Functions.showInternetError(this)
            }
        }

        setFonts()
    }

    private fun setFonts(){
        Functions.setFont(findViewById(R.id.titleTextHeader), this, "R")
        Functions.setFont(findViewById(R.id.titleText), this, "R")
        Functions.setFont(findViewById(R.id.textField), this, "R")
        Functions.setFont(findViewById(R.id.buttonChange), this, "M")
    }

}
