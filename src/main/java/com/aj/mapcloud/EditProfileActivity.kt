/*
 * Lets the user edit one profile value, named by the launching intent's "field" extra, and save it
 * to the server. onCreate reads four required extras, sets the keyboard type and labels to suit
 * the field, and wires the back and save buttons. Saving rejects empty input, shows loading and
 * calls APIs.saveProfile. Its callback either copies the new value into the locally stored User
 * and closes the screen, or shows the server's first error.
 */
package com.aj.mapcloud

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.APIs
import com.aj.mapcloud.utils.Functions

class EditProfileActivity : AppCompatActivity() {

	var user: User? = null
	/**
	 * Key of the value being edited; "name", "email" and "phone" get special handling for the
	 * input type and the local User update.
	 */
	var field: String = ""
    var textField: EditText? = null
    private var title = ""
    private var text = ""
    private var value = ""
    private var backButton: ImageButton? = null
    private var titleText: TextView? = null
    private var buttonSave: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
	    user = User(this)

        // Each extra is force-unwrapped, so a launch missing title, text, value or field throws
        // before the layout is wired.
        title = intent.getStringExtra("title")!!
        text = intent.getStringExtra("text")!!
        value = intent.getStringExtra("value")!!
	    field = intent.getStringExtra("field")!!

        backButton = findViewById(R.id.backButton)
        titleText = findViewById(R.id.titleText)
        textField = findViewById(R.id.textField)
        buttonSave = findViewById(R.id.buttonSave)

	    // Any other field keeps the input type set in the layout.
	    if (field == "email")
		    textField!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
	    else if (field == "phone")
		    textField!!.inputType = InputType.TYPE_CLASS_PHONE

        titleText!!.text = title
        textField!!.hint = text
        textField!!.setText(value)

	    val titleHeader = findViewById<TextView>(R.id.titleTextHeader)
	    // For example, field "phone" gives the header "Edit Phone".
	    titleHeader.text = "Edit " + field.capitalize()

        backButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View){
                this@EditProfileActivity.finish()
		        this@EditProfileActivity.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
            }
        })

        buttonSave!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View){
                // Only zero-length text is rejected; text made only of spaces is sent unchanged.
                if (textField!!.text.length == 0){
                    Functions.showError("Enter your " + this@EditProfileActivity.field + ".", this@EditProfileActivity)
                } else {
                    try {
                        Functions.startLoading(this@EditProfileActivity)
                        val api = APIs(this@EditProfileActivity)
	                    api.saveProfile(this@EditProfileActivity.field, textField!!.text.toString()) { json ->
		                    Functions.stopLoading(this@EditProfileActivity)
							if (json!!.obj().has("success")){
								// A reply with success false changes nothing and shows no message,
								// leaving the screen open.
								if (json.obj().getBoolean("success")){
									// Any other field value is saved remotely and still closes the
									// screen, but no local User property changes.
									if (field == "name") {
										user!!.name = textField!!.text.toString()
										user!!.updateUser()
									}
									else if (field == "email") {
										user!!.email = textField!!.text.toString()
										user!!.updateUser()
									}
									else if (field == "phone") {
										user!!.phone = textField!!.text.toString()
										user!!.updateUser()
									}
									this@EditProfileActivity.finish()
									this@EditProfileActivity.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
								}
							} else if (json.obj().has("errors")) {
								// An empty errors array shows nothing.
								if (json.obj().getJSONArray("errors").length() > 0) {
									val errorMessage = json.obj().getJSONArray("errors").getString(0)
									Functions.showError(errorMessage, this@EditProfileActivity)
								}
							}
	                    }
                    }
                    catch (ex: Exception){
                        // Any exception thrown while validating or issuing the request is reported
                        // as a connection error.
                        Functions.showInternetError(this@EditProfileActivity)
                    }

                }

            }
        })

        setFonts()
    }

    private fun setFonts(){
        Functions.setFont(findViewById(R.id.titleTextHeader), this, "R")
	    Functions.setFont(titleText!!, this, "R")
        Functions.setFont(textField!!, this, "R")
        Functions.setFont(buttonSave!!, this, "M")
    }


}
