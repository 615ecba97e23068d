/*
 * A three-step screen signs up a new account or logs in an existing one. Step 1 takes email,
 * password and, when signing up, a name; in login mode it sends the credentials through
 * APIs.login, and otherwise it moves to step 2 (customer or service). Service accounts go on to
 * step 3, where a sub-type is picked from rows built at runtime from Functions.getSubTypes. The
 * click handlers share loginStep, isLogin, selected_type and selected_sub_type, which decide the
 * visible panel and the next button's label, and each accepted step writes to the User through
 * updateUser. When the last needed step passes, a terms popup leads to APIs.signup; a reply with
 * id and token hands the user to MCApplication, connects its socket and closes the activity.
 */
package com.aj.mapcloud

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.aj.mapcloud.R
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.APIs
import com.aj.mapcloud.utils.Functions
import com.aj.mapcloud.utils.MCApplication

class SignUpActivity : AppCompatActivity() {
    /**
     * Flipped by buttonLoginSwitch; while true, step 1 sends a login request instead of moving on
     * to the account type panel.
     */
    private var isLogin = false
    /**
     * 1 shows viewSignUp, 2 shows viewSignUpType, 3 shows viewSignUpSubType; nextLoginStep moves
     * it forward and backLoginStep moves it back by one.
     */
    private var loginStep = 1
    /**
     * Created in onCreate and used to prefill the fields; every accepted step writes to it and
     * calls updateUser.
     */
    internal lateinit var user: User
    private lateinit var loginEmail: EditText
    private lateinit var loginPassword: EditText
    private lateinit var loginName: EditText
    /**
     * Either "customer" or "service" once a type button is tapped, otherwise the stored user_type;
     * empty counts as no choice at step 2.
     */
    private var selected_type = ""
    /**
     * Holds the tag (raw sub-type name) of the last tapped row in tableSubTypes; empty blocks step
     * 3.
     */
    private var selected_sub_type = ""
    private lateinit var serviceTypeButton: RelativeLayout
    private lateinit var customerTypeButton: RelativeLayout
    private lateinit var customerTypeName: TextView
    private lateinit var serviceTypeName: TextView
    private lateinit var serviceTypeCheck: ImageView
    private lateinit var customerTypeCheck: ImageView
    private lateinit var serviceTypeLogo: ImageView
    private lateinit var customerTypeLogo: ImageView
    private lateinit var buttonSignUpNext: Button
    private lateinit var buttonLoginSwitch: Button
    private lateinit var buttonPasswordRecover: Button
    private lateinit var backButton: AppCompatImageButton
    private lateinit var viewSignUp: ScrollView
    private lateinit var viewSignUpType: ScrollView
    private lateinit var viewSignUpSubType: LinearLayout
    /**
     * Emptied and refilled with one RelativeLayout row per sub-type by startLoadSubTypesData.
     */
    private lateinit var tableSubTypes: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        // Keeps the soft keyboard closed when the screen opens.
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        this.user = User(this)

        this.viewSignUp = findViewById(R.id.viewSignUp)
        this.viewSignUpType = findViewById(R.id.viewSignUpType)
        this.viewSignUpSubType = findViewById(R.id.viewSignUpSubType)
        this.loginEmail = findViewById(R.id.loginEmail)
        this.loginPassword = findViewById(R.id.loginPassword)
        this.loginName = findViewById(R.id.loginName)
        this.loginEmail.setText(this.user.email)
        this.loginName.setText(this.user.name)
        // The `!!` throws if the user has no user_type or sub_type, so both must be non-null
        // before this screen starts.
        this.selected_type = this.user.user_type!!
        this.selected_sub_type = this.user.sub_type!!

        this.customerTypeLogo = findViewById(R.id.customerTypeLogo)
        this.serviceTypeLogo = findViewById(R.id.serviceTypeLogo)
        this.customerTypeName = findViewById(R.id.customerTypeName)
        this.serviceTypeName = findViewById(R.id.serviceTypeName)
        this.serviceTypeCheck = findViewById(R.id.serviceTypeCheck)
        this.customerTypeCheck = findViewById(R.id.customerTypeCheck)

        this.customerTypeButton = findViewById(R.id.customerTypeButton)
        // Highlights customer, un-highlights service and labels the button "Sign Up!", because a
        // customer's sign-up ends at step 2.
        this.customerTypeButton.setOnClickListener {
            this.customerTypeLogo.setImageResource(R.drawable.customer_type_active)
            this.customerTypeName.setTextColor(ContextCompat.getColor(this.applicationContext, R.color.colorPrimary))
            this.serviceTypeLogo.setImageResource(R.drawable.service_type)
            this.serviceTypeName.setTextColor(ContextCompat.getColor(this.applicationContext, R.color.colorBlack))
            this.customerTypeCheck.visibility = View.VISIBLE
            this.serviceTypeCheck.visibility = View.GONE
            this.selected_type = "customer"
            setNextButtonText("Sign Up!")
        }

        this.serviceTypeButton = findViewById(R.id.serviceTypeButton)
        // Mirror of the customer handler; the label stays "Next" because a service account still
        // needs step 3.
        this.serviceTypeButton.setOnClickListener {
            this.customerTypeLogo.setImageResource(R.drawable.customer_type)
            this.customerTypeName.setTextColor(ContextCompat.getColor(this.applicationContext, R.color.colorBlack))
            this.serviceTypeLogo.setImageResource(R.drawable.service_type_active)
            this.serviceTypeName.setTextColor(ContextCompat.getColor(this.applicationContext, R.color.colorPrimary))
            this.customerTypeCheck.visibility = View.GONE
            this.serviceTypeCheck.visibility = View.VISIBLE
            this.selected_type = "service"
            setNextButtonText("Next")
        }

        this.tableSubTypes = findViewById(R.id.tableSubTypes)
        this.backButton = findViewById(R.id.backButton_signup)
        this.backButton.setOnClickListener {
            backLoginStep()
        }

        this.buttonSignUpNext = findViewById(R.id.buttonSignUpNext)
        this.buttonSignUpNext.setOnClickListener {
            nextLoginStep()
        }

        this.buttonPasswordRecover = findViewById(R.id.buttonPasswordRecover)
        this.buttonPasswordRecover.setOnClickListener {
            val intent = Intent(this, ForgotPasswordActivity::class.java)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        this.buttonLoginSwitch = findViewById(R.id.buttonLoginSwitch)
        // Login mode hides the name field and shows password recovery; tapping again restores
        // sign-up mode.
        this.buttonLoginSwitch.setOnClickListener {
            if (this.isLogin) {
                this.isLogin = false
                this.loginName.visibility = View.VISIBLE
                this.buttonPasswordRecover.visibility = View.GONE
                this.buttonLoginSwitch.text = "I already have an account."
                setNextButtonText("Next")
            } else {
                this.isLogin = true
                this.loginName.visibility = View.GONE
                this.buttonPasswordRecover.visibility = View.VISIBLE
                this.buttonLoginSwitch.text = "I don't have an account."
                setNextButtonText("Login!")
            }
        }

        // Restores the highlight and check mark for a type already stored on the user, so a
        // returning user sees their earlier choice.
        if (this.selected_type == "service") {
            this.serviceTypeLogo.setImageResource(R.drawable.service_type_active)
            this.serviceTypeName.setTextColor(ContextCompat.getColor(this.applicationContext, R.color.colorPrimary))
            setNextButtonText("Next")
            this.serviceTypeCheck.visibility = View.VISIBLE
        } else if (this.selected_type == "customer") {
            this.customerTypeLogo.setImageResource(R.drawable.customer_type_active)
            this.customerTypeName.setTextColor(ContextCompat.getColor(this.applicationContext, R.color.colorPrimary))
            if (this.loginStep == 2) {
                setNextButtonText("Sign Up!")
            } else {
                setNextButtonText("Next")
            }
            this.customerTypeCheck.visibility = View.VISIBLE
        }

        setFonts()
    }

    /**
     * The font is applied again each time the text changes, matching setFonts.
     */
    private fun setNextButtonText(text: String) {
        this.buttonSignUpNext.text = text
        Functions.setFont(this.buttonSignUpNext, this, "R")
    }

    /**
     * Gives every static text view on the screen the same "R" font through Functions.setFont.
     */
    private fun setFonts() {
        Functions.setFont(this.customerTypeName, this, "R")
        Functions.setFont(this.serviceTypeName, this, "R")
        Functions.setFont(this.buttonSignUpNext, this, "R")
        Functions.setFont(this.loginEmail, this, "R")
        Functions.setFont(this.loginPassword, this, "R")
        Functions.setFont(this.loginName, this, "R")
        Functions.setFont(this.buttonLoginSwitch, this, "R")
        Functions.setFont(this.buttonPasswordRecover, this, "R")
        Functions.setFont(this.findViewById<TextView>(R.id.typeQuestion), this, "R")
        Functions.setFont(this.findViewById<TextView>(R.id.subTypeQuestion), this, "R")
    }

    /**
     * Validates and commits the current step, then advances the panel. Step 1 either logs in or
     * moves to step 2. At step 2, customer leaves is_login_success true, so the terms popup
     * follows at once; service moves to step 3 with no popup. Step 3 saves the sub-type and lets
     * the popup show. A failed check shows an error and returns before any state changes.
     */
    private fun nextLoginStep() {
        // Whether the terms popup is shown and the account is signed up afterwards
        var is_login_success = true
        if (this.loginStep == 1) {
            // Checks run in order: empty email, email pattern, empty password, length. Only the
            // first failure is shown.
            if (this.loginEmail.text.isEmpty()) {
                Functions.showError("Please enter your email.", this)
                return
            }

            if (!Patterns.EMAIL_ADDRESS.matcher(loginEmail.text).matches()) {
                Functions.showError("Please enter a valid email.", this)
                return
            }

            if (this.loginPassword.text.isEmpty()) {
                Functions.showError("Please enter a secure password.", this)
                return
            }

            // For example "abc" (3 characters) is rejected and "abcd" (4) passes.
            if (this.loginPassword.text.length < 4) {
                Functions.showError("Password must have at least 4 letters.", this)
                return
            }

            // The email is saved before the sign-up name check, so a missing name still leaves it
            // on the stored user. The password is only put on the user for the request itself.
            this.user.email = this.loginEmail.text.toString()
            this.user.updateUser()
            // Sign-up path: a name is required before moving to the type panel.
            if (!this.isLogin) {
                if (this.loginName.text.isEmpty()) {
                    Functions.showError("Please enter your name.", this)
                    return
                }

                this.user.name = this.loginName.text.toString()
                this.user.updateUser()
                this.loginStep = 2
                this.viewSignUp.visibility = View.GONE
                this.viewSignUpType.visibility = View.VISIBLE
                // If customer is already selected, step 2 is the last one, so the label reads
                // "Sign Up!" at once.
                if (selected_type == "customer") {
                    setNextButtonText("Sign Up!")
                }
                (findViewById<FrameLayout>(R.id.dummyText1)).requestFocus()
                val inputManager = (this.getSystemService(Context.INPUT_METHOD_SERVICE)) as (InputMethodManager)
                inputManager.hideSoftInputFromWindow((findViewById<FrameLayout>(R.id.dummyText1)).applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            } else {
                // Login path: the password is set on the user only for this request, and a thrown
                // exception is reported as an internet error.
                try {
                    Functions.startLoading(this)
                    this.user.password = this.loginPassword.text.toString()
                    val API = APIs(this)
                    API.login(this.user) { response ->
                        Functions.stopLoading(this)
                        // Only a reply carrying both id and token is treated as a login; the rest
                        // of the profile is then copied from the same object.
                        if (response.obj().has("id") && response.obj().has("token")) {
                            val user_id = response.obj().getString("id")
                            val api_token = response.obj().getString("token")
                            val name = response.obj().getString("name")
                            val email = response.obj().getString("email")
                            val phone = response.obj().getString("phone")
                            val user_type = response.obj().getString("user_type")
                            val hideme = response.obj().getInt("hideme")
                            val sub_type = response.obj().getString("sub_type")
                            // Nothing is stored unless both token and id are non-empty. The
                            // password is blanked before updateUser, so the saved user keeps the
                            // token but not the password.
                            if (api_token.isNotEmpty() && user_id.isNotEmpty()) {
                                this.user.user_id = user_id
                                this.user.api_token = api_token
                                this.user.name = name
                                this.user.email = email
                                this.user.phone = phone
                                this.user.user_type = user_type
                                this.user.hideme = hideme
                                this.user.sub_type = sub_type
                                this.user.password = ""
                                this.user.updateUser()
                                (this.application as MCApplication).apply { user = this@SignUpActivity.user }.socket!!.connect()
                                this.finish()
                                this.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)

                            }
                        } else if (response.obj().has("errors") && response.obj().getJSONArray("errors").length() > 0) {
                            val error_message = response.obj().getJSONArray("errors").getString(0)
                            Functions.showError(error_message, this)
                        }
                    }
                } catch (e: Exception) {
                    Functions.showInternetError(this)
                }
            }
            // Step 1 never reaches the terms popup, whether it logged in or advanced to step 2.
            is_login_success = false

        } else if (this.loginStep == 2) {
            // Customer ends sign-up here: the type is saved and is_login_success stays true, so
            // the popup below runs.
            if (this.selected_type == "customer") {
                this.user.user_type = this.selected_type
                this.user.updateUser()
            } else {
                // With no type chosen this returns with an error. With service, it saves the type,
                // builds the sub-type list, relabels the button and yields false so no popup
                // appears yet.
                is_login_success = if (this.selected_type.isEmpty()) {
                    Functions.showError("Please select the account type.", this)
                    return
                } else {
                    this.user.user_type = this.selected_type
                    this.user.updateUser()
                    this.loginStep = 3
                    this.viewSignUpType.visibility = View.GONE
                    this.viewSignUpSubType.visibility = View.VISIBLE
                    startLoadSubTypesData()
                    setNextButtonText("Sign Up!")
                    false
                }
            }
        } else if (this.loginStep == 3) {
            if (this.selected_sub_type.isEmpty()) {
                // The message names the chosen type, e.g. "Please select the service type."
                Functions.showError("Please select the " + this.selected_type + " type.", this)
                return
            } else {
                this.user.sub_type = this.selected_sub_type
                this.user.updateUser()
            }
        } else {
            // Any other step value does nothing.
            is_login_success = false
        }

        // The block given to showTermsPopup sends the sign-up request with the name, email, type
        // and sub-type saved in the earlier steps.
        if (is_login_success) {
            Functions.showTermsPopup(this) {
                try {
                    Functions.startLoading(this)
                    this.user.password = this.loginPassword.text.toString()
                    val API = APIs(this)
                    API.signup(this.user) { response ->
                        Functions.stopLoading(this)
                        if (response.obj().has("id") && response.obj().has("token")) {
                            val user_id = response.obj().getString("id")
                            val api_token = response.obj().getString("token")

                            // Only id and token come from this reply; the other profile fields are
                            // already on the user from the earlier steps.
                            if (api_token.isNotEmpty() && user_id.isNotEmpty()) {
                                this.user.user_id = user_id
                                this.user.api_token = api_token
                                this.user.password = ""
                                this.user.updateUser()
                                (this.application as MCApplication).apply { user = this@SignUpActivity.user }.socket!!.connect()
                                this.finish()
                                this.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)

                            }
                        } else if (response.obj().has("errors") && response.obj().getJSONArray("errors").length() > 0) {
                            val error_message = response.obj().getJSONArray("errors").getString(0)
                            Functions.showError(error_message, this)
                        }
                    }
                } catch (e: Exception) {
                    Functions.showInternetError(this)
                }
            }
        }
    }

    /**
     * Step 1 closes the screen; steps 2 and 3 go back one panel and reset the label to "Next".
     * Choices already saved on the user stay.
     */
    private fun backLoginStep() {
        if (this.loginStep == 1) {
            this.finish()
            this.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
        } else if (this.loginStep == 2) {
            this.loginStep = 1
            this.viewSignUp.visibility = View.VISIBLE
            this.viewSignUpType.visibility = View.GONE
            setNextButtonText("Next")
        } else if (this.loginStep == 3) {
            // selected_sub_type is kept, so going forward again rebuilds the list with the same
            // row highlighted.
            this.loginStep = 2
            this.viewSignUpType.visibility = View.VISIBLE
            this.viewSignUpSubType.visibility = View.GONE
            setNextButtonText("Next")
        }
    }

    private fun cleanSubTypes() {
        // Called before each rebuild so repeated visits to step 3 don't stack duplicate rows.
        this.tableSubTypes.removeAllViews()
    }

    /**
     * Paints every row white before the tapped row is highlighted. The cast holds because, after
     * cleanSubTypes, startLoadSubTypesData adds only RelativeLayout rows.
     */
    private fun resetSelectedSubTypes() {
        for (i in this.tableSubTypes.childCount-1 downTo 0) {
            if (this.tableSubTypes.getChildAt(i) != null) {
                (this.tableSubTypes.getChildAt(i) as RelativeLayout).setBackgroundColor(ContextCompat.getColor(
                    this.applicationContext,
                    R.color.colorWhite
                ))
            }
        }
    }

    /**
     * Builds one tappable row per sub-type name: a logo, a label to its right and a divider under
     * the label. Tapping a row clears the others' highlight, marks it and stores its tag as the
     * selection.
     */
    private fun startLoadSubTypesData() {
        try {
            val sub_types = Functions.getSubTypes()
            this.cleanSubTypes()

            for (sub in sub_types) {
                val stLogo = ImageView(this)
                // These sizes and margins are in pixels, not dp, so the row's look varies with
                // screen density.
                val logoParams = RelativeLayout.LayoutParams(50, 50)
                logoParams.setMargins(0, 15, 0, 0)
                // Generated ids are needed because the RIGHT_OF and BELOW rules refer to sibling
                // views by id.
                stLogo.id = View.generateViewId()
                stLogo.layoutParams = logoParams
                stLogo.setImageDrawable(ContextCompat.getDrawable(
                    applicationContext,
                    Functions.getDrawableByName(this, sub)))
                stLogo.scaleType = ImageView.ScaleType.CENTER_INSIDE

                val stName = TextView(this)
                val nameParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 80)
                nameParams.setMargins(30, 0, 0, 0)
                nameParams.addRule(RelativeLayout.RIGHT_OF, stLogo.id)
                stName.layoutParams = nameParams
                stName.id = View.generateViewId()
                stName.setPadding(5, 15, 0, 15)
                // Underscores become spaces and only the first letter is upper-cased, e.g.
                // "some_type" shows as "Some type".
                stName.text = sub.replace("_", " ").capitalize()
                stName.setTextColor(ContextCompat.getColor(
                    this.applicationContext,
                    R.color.colorBlack
                ))
                stName.textSize = 16.0F
                Functions.setFont(stName, this, "R")

                val stDivider = TextView(this)
                val dividerParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1)
                dividerParams.setMargins(80, 0, 0, 0)
                dividerParams.addRule(RelativeLayout.BELOW, stName.id)
                stDivider.layoutParams = dividerParams
                stDivider.setBackgroundColor(ContextCompat.getColor(
                    this.applicationContext,
                    R.color.colorLightGray
                ))

                val container = RelativeLayout(this)
                container.id = View.generateViewId()
                val containerParams = LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                containerParams.setMargins(30, 0, 30, 0)
                container.setPadding(25, 5, 5, 0)
                container.layoutParams = containerParams
                container.isClickable = true
                // The tag keeps the raw name, so the selection sent with sign-up is "some_type"
                // rather than the shown label.
                container.tag = sub
                container.setOnClickListener {
                    this.resetSelectedSubTypes()
                    it.setBackgroundColor(ContextCompat.getColor(
                        this.applicationContext,
                        R.color.colorLightGray
                    ))
                    this.selected_sub_type = it.tag.toString()
                }
                // Re-highlights the row that matches an earlier choice when the list is rebuilt.
                if (this.selected_sub_type == sub) {
                    container.setBackgroundColor(ContextCompat.getColor(
                            this.applicationContext,
                            R.color.colorLightGray
                    ))
                }

                container.addView(stLogo)
                container.addView(stName)
                container.addView(stDivider)
                this.tableSubTypes.addView(container, containerParams)
            }
        } catch (e: Exception) {
            Functions.showInternetError(this)
        }
    }
}
