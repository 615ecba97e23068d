/*
 * Lets a signed-in user set a new password. The save button checks the two fields locally in a
 * fixed order and shows only the first failure. When both fields pass, it shows a loading state
 * and sends both values through APIs.savePassword. The JSON reply then either clears the fields
 * and shows a success dialog that closes the screen, or shows an error.
 */
package com.aj.mapcloud

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.APIs
import com.aj.mapcloud.utils.Functions

class PasswordChangeActivity : AppCompatActivity() {

    private lateinit var backButton: ImageButton
    private lateinit var user: User
    private lateinit var buttonSave: Button

    lateinit var textField: EditText
    lateinit var textFieldConfirm: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_change)

        user = User(this)

        backButton = this.findViewById(R.id.backButton)
        textField = this.findViewById(R.id.textField)
        textFieldConfirm = this.findViewById(R.id.textFieldConfirm)

        buttonSave = this.findViewById(R.id.buttonSave)

        // Closes the screen with the same exit animation that the success dialog uses below.
        backButton.setOnClickListener{
            finish()
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
        }

        // The checks run in this order, so an empty first field is reported before its length, and
        // a mismatch is reported only when both fields are non-empty.
        buttonSave.setOnClickListener {
            if (textField.text.isEmpty()){
                Functions.showError("Enter the new password.", this)
            } else if (textField.text.length < 4){
                Functions.showError("Password must have at least 4 letters.", this)
            }else if (textFieldConfirm.text.isEmpty()){
                Functions.showError("Confirm your new password.", this)
            } else if (textFieldConfirm.text.toString() != textField.text.toString()) {
                Functions.showError("Passwords must be matched.", this)
            } else {
                try {
                    Functions.startLoading(this)
                    val API = APIs(this)

                    // Both the password and its confirmation are sent, even though they are
                    // already known to be equal here. The lambda receives the parsed reply, and
                    // the loading state is stopped before the reply is inspected.
                    API.savePassword(textField.text.toString(),textFieldConfirm.text.toString()) { json ->
                        Functions.stopLoading(this)
                        // A reply without "success" set to true falls to the errors branch.
                        if(json!!.obj().optBoolean("success")){
                            if(json.obj().getBoolean("success")){
                                // Clearing the fields is posted through runOnUiThread, so the view
                                // change reaches the UI thread whatever thread the callback runs
                                // on.
                                runOnUiThread {
                                    textField.setText("")
                                    textFieldConfirm.setText("")
                                }


                                // Tapping the dialog and hiding it both finish the activity, so
                                // the user leaves this screen after a successful change either
                                // way.
                                Functions.showSuccessWithOut("Hooray! You have successfully changed the password.", this)
                                    .setOnClickListener {
                                        finish()
                                        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
                                    }
                                    .setOnHideListener {
                                        finish()
                                        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
                                    }
                                    .show()
                            }

                        } else {
                            // Only the first server error is shown; without one a general error is.
                            if(json.obj().has("errors") && json.obj().getJSONArray("errors").length() > 0){
                                Functions.showError(json.obj().getJSONArray("errors").getString(0), this)
                            } else {
                                Functions.showError("Oops, something went wrong, please try again!", this)
                            }
                        }
                    }

                } catch (e: Exception) {
                    // Any exception thrown while starting the request is shown as an internet
                    // error, not as a validation or server message.
                    Functions.showInternetError(this)
                }
            }
        }


        setFonts()
    }

    /**
     * Reads textField, textFieldConfirm and buttonSave, so it must run after onCreate has bound
     * them.
     */
    private fun setFonts(){
        val titleHeader = this.findViewById<TextView>(R.id.titleTextHeader)
        Functions.setFont(titleHeader,this,"R")

        val titleText = this.findViewById<TextView>(R.id.titleText)
        Functions.setFont(titleText,this,"R")

        Functions.setFont(textField,this,"R")
        Functions.setFont(textFieldConfirm,this,"R")
        Functions.setFont(buttonSave,this, "M")
    }
}
