/*
 * Builds a settings screen in which each row is a wrapper view with the same child ids (nameLogo,
 * nameLogoWrapper, nameText, nameValue), filled from a User instance and wired to a click action.
 * Most rows start another activity, the hide-me row sends a Socket.IO request and updates the
 * local user once the server acknowledges it, and logout disconnects the socket and recreates the
 * database tables through Setup. The wrappers are kept in fields because onResume and setFonts use
 * them again after onCreate. Those later uses dereference them with !!, so they rely on the
 * lifecycle calling onCreate before onResume.
 */
package com.aj.mapcloud

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.aj.mapcloud.database.Setup
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.Functions
import com.aj.mapcloud.utils.MCApplication
import io.socket.client.Ack
import org.json.JSONObject

/**
 * Every wrapper field is assigned in onCreate. onResume and setFonts then read them with !!, so a
 * row removed from onCreate would make those calls throw.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Replaced in onCreate and again in every onResume. The click handlers read user!! when the
     * click happens, so they see the instance from the latest onResume, not the one built in
     * onCreate.
     */
    var user: User? = null

    /**
     * Only the name, email and phone value views are kept as fields, because onResume rewrites
     * just those three. The account and price value views are locals in onCreate.
     */
    private var userNameValue: TextView? = null
    private var userEmailValue: TextView? = null
    private var userPhoneValue: TextView? = null
    private var userNameWrapper: RelativeLayout? = null
    private var userEmailWrapper: RelativeLayout? = null
    private var userPhoneWrapper: RelativeLayout? = null
    private var userAccountWrapper: RelativeLayout? = null
    private var userPriceWrapper: RelativeLayout? = null
    private var passwordWrapper: RelativeLayout? = null
    private var hidemeWrapper: RelativeLayout? = null
    private var logoutWrapper: RelativeLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        // Built before any row is filled, because every row below dereferences user!!.
        user = User(this@SettingsActivity)

        //Back
        var goBackButton = findViewById<ImageButton>(R.id.goBackButton)

        // finish() comes first and overridePendingTransition follows, so the fade-in and
        // slide-out-left animations apply to this activity's exit.
        goBackButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
                overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
            }
        })

        //Personal Info
        userNameWrapper = findViewById<RelativeLayout>(R.id.userNameWrapper)
        // Every row layout reuses the same child ids, so each lookup is scoped to its wrapper. A
        // findViewById on the activity would return the first matching view in the hierarchy,
        // which belongs to whichever row comes first.
        val profileName = userNameWrapper!!.findViewById<ImageView>(R.id.nameLogo)
        profileName.setBackgroundResource(R.drawable.setting_logo)
        // Functions.getDrawableByName returns an int that is passed to ContextCompat.getDrawable
        // as a drawable resource id.
        profileName.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_name")))
        val userNameText = userNameWrapper!!.findViewById<TextView>(R.id.nameText)
        userNameText.text = "Name"
        userNameValue = userNameWrapper!!.findViewById<TextView>(R.id.nameValue)
        // Set here and set again in onResume, which always follows onCreate.
        userNameValue!!.text = user!!.name
        userNameWrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {

                // EditProfileActivity gets four extras: a heading, a label, the current value, and
                // a field key. Here the key is "name". The email and phone rows below send "email"
                // and "phone".
                val i = Intent(this@SettingsActivity,EditProfileActivity::class.java)
                i.putExtra("title","You can change your name from here.")
                i.putExtra("text","Your name")
                i.putExtra("value",user!!.name)
                i.putExtra("field","name")
                startActivity(i)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }

        })

        userEmailWrapper = findViewById<RelativeLayout>(R.id.userEmailWrapper)
        val profileEmail = userEmailWrapper!!.findViewById<ImageView>(R.id.nameLogo)
        profileEmail.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_email")))
        profileEmail.setBackgroundResource(R.drawable.setting_logo)
        val userEmailText = userEmailWrapper!!.findViewById<TextView>(R.id.nameText)
        userEmailText.text = "Email"
        userEmailValue = userEmailWrapper!!.findViewById<TextView>(R.id.nameValue)
        userEmailValue!!.text = user!!.email
        userEmailWrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                // Same extras as the name row, with the value taken from user.email and the field
                // key "email".
                val i = Intent(this@SettingsActivity,EditProfileActivity::class.java)
                i.putExtra("title","You can change your email from here.")
                i.putExtra("text","Your email address")
                i.putExtra("value",user!!.email)
                i.putExtra("field","email")
                startActivity(i)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }

        })

        userPhoneWrapper = findViewById<RelativeLayout>(R.id.userPhoneWrapper)
        val profileNumber = userPhoneWrapper!!.findViewById<ImageView>(R.id.nameLogo)
        profileNumber.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_phone")))
        profileNumber.setBackgroundResource(R.drawable.setting_logo)
        val userPhoneText = userPhoneWrapper!!.findViewById<TextView>(R.id.nameText)
        userPhoneText.text = "Phone"
        userPhoneValue = userPhoneWrapper!!.findViewById<TextView>(R.id.nameValue)
        userPhoneValue!!.text = user!!.phone
        userPhoneWrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {

                // Same extras pattern, using user.phone and the field key "phone".
                val i = Intent(this@SettingsActivity,EditProfileActivity::class.java)
                i.putExtra("title","You can change your phone number from here.")
                i.putExtra("text","Your phone number")
                i.putExtra("value",user!!.phone)
                i.putExtra("field","phone")
                startActivity(i)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }

        })

        userAccountWrapper = findViewById<RelativeLayout>(R.id.userAccountWrapper)
        val profileAccount = userAccountWrapper!!.findViewById<ImageView>(R.id.nameLogo)
        profileAccount.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_account")))
        profileAccount.setBackgroundResource(R.drawable.setting_logo)
        val userAccountText = userAccountWrapper!!.findViewById<TextView>(R.id.nameText)
        userAccountText.text = "Account"
        val userAccount = userAccountWrapper!!.findViewById<TextView>(R.id.nameValue)
        // Dashes become spaces and only the first character is uppercased. For example,
        // "hair-salon" becomes "Hair salon Information Form". sub_type!! is evaluated before the
        // customer check, so a null sub_type throws for every user type.
        userAccount.text = user!!.sub_type!!.replace("-"," ").capitalize()+" Information Form"

        // Customers get the account row set to GONE. Its listener is still attached, but a GONE
        // view receives no clicks.
        if(user!!.user_type=="customer"){
            userAccountWrapper!!.visibility = RelativeLayout.GONE
        }
        userAccountWrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {

                val i = Intent(this@SettingsActivity,ApplicationFormActivity::class.java)
                startActivity(i)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }

        })

        userPriceWrapper = findViewById<RelativeLayout>(R.id.userPriceWrapper)
        val profilePrice = userPriceWrapper!!.findViewById<ImageView>(R.id.nameLogo)
        profilePrice.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_price")))
        profilePrice.setBackgroundResource(R.drawable.setting_logo)
        val userPriceText = userPriceWrapper!!.findViewById<TextView>(R.id.nameText)
        userPriceText.text = "Price"
        val userPrice = userPriceWrapper!!.findViewById<TextView>(R.id.nameValue)
        // Same derivation as the account row with the suffix " Prices". For example, "hair-salon"
        // gives "Hair salon Prices".
        userPrice.text = user!!.sub_type!!.replace("-"," ").capitalize()+" Prices"

        // Hidden for customers, matching the account row.
        if(user!!.user_type=="customer"){
            userPriceWrapper!!.visibility = RelativeLayout.GONE
        }
        userPriceWrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {

                val i = Intent(this@SettingsActivity,PriceListActivity::class.java)
                startActivity(i)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }

        })

        //Security
        passwordWrapper = findViewById<RelativeLayout>(R.id.passwordWrapper)
        val profilePassword = passwordWrapper!!.findViewById<ImageView>(R.id.nameLogo)
        profilePassword.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_password")))
        // The password row sets the red background on both the icon and its nameLogoWrapper. The
        // name, email, phone, account and price rows set only the icon background.
        profilePassword.setBackgroundResource(R.drawable.setting_red_logo)
        val passwordLogoWrapper = passwordWrapper!!.findViewById<RelativeLayout>(R.id.nameLogoWrapper)
        passwordLogoWrapper.setBackgroundResource(R.drawable.setting_red_logo)
        val passwordText = passwordWrapper!!.findViewById<TextView>(R.id.nameText)
        passwordText.text = "Password"
        val passwordValue = passwordWrapper!!.findViewById<TextView>(R.id.nameValue)
        passwordValue.text = "Change your password"

        passwordWrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {

                val i = Intent(this@SettingsActivity,PasswordChangeActivity::class.java)
                startActivity(i)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }

        })

        hidemeWrapper = findViewById<RelativeLayout>(R.id.hidemeWrapper)
        val profileHideme = hidemeWrapper!!.findViewById<ImageView>(R.id.nameLogo)
        profileHideme.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_hideme")))
        val hidemeLogoWrapper = hidemeWrapper!!.findViewById<RelativeLayout>(R.id.nameLogoWrapper)
        val hidemeText = hidemeWrapper!!.findViewById<TextView>(R.id.nameText)
        val hidemeValue = hidemeWrapper!!.findViewById<TextView>(R.id.nameValue)

        // hideme!! must be non-null. Only the value 1 counts as hidden, which shows "Unhide Me"
        // with the normal logo. Any other value, such as 0, shows "Hide Me" with the gray logo.
        if(user!!.hideme!! == 1){
            hidemeText.text = "Unhide Me"
            hidemeValue.text = "Go visible"
            profileHideme.setBackgroundResource(R.drawable.setting_logo)
            hidemeLogoWrapper.setBackgroundResource(R.drawable.setting_logo)
        }else{
            hidemeText.text = "Hide Me"
            hidemeValue.text = "Go invisible"
            profileHideme.setBackgroundResource(R.drawable.setting_gray_logo)
            hidemeLogoWrapper.setBackgroundResource(R.drawable.setting_gray_logo)
        }

        hidemeWrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {

                // When getSocket returns null, only the internet error is shown, and loading was
                // never started, so nothing needs stopping.
                val socket= Functions.getSocket(application)
                if(socket != null){
                    // Request the opposite of the current hidden state
                    var ishidden : Int = 1
                    // For example, a stored hideme of 1 sends 0. Any other stored value, 0 or
                    // otherwise, sends 1.
                    if(user!!.hideme!! == 1){
                        ishidden = 0
                    }

                    // Loading starts before the connected() check, and every path below stops it.
                    Functions.startLoading(this@SettingsActivity)

                    // The request carries the user id, the API token, and the requested hidden
                    // flag.
                    val jsonParam = JSONObject()
                    jsonParam.put("uid",user!!.user_id)
                    jsonParam.put("api_token",user!!.api_token)
                    jsonParam.put("is_hidden",ishidden)
                    try {
                        if(socket.connected()) {
                            // Socket.IO delivers acknowledgements off the main thread, which is
                            // why the view changes below are posted with runOnUiThread.
                            socket.emit("update_user_hideme", jsonParam, Ack() {
                                if (it.isNotEmpty()) {
                                    // The first acknowledgement argument is logged for every
                                    // non-empty reply, whether or not it reports success.
                                    Log.e("res",it[0].toString())
                                }
                                Functions.stopLoading(this@SettingsActivity)
                                if (it.isNotEmpty()) {
                                    // The first ack argument is cast to Boolean, and true means
                                    // the server accepted the change. A first argument that is not
                                    // a Boolean makes the cast throw inside this callback.
                                    if (it[0] as Boolean) {
                                        // The local user changes and is passed to updateUser only
                                        // after the server returns true. A false or empty reply
                                        // leaves both the user and the row as they were.
                                        user!!.hideme = ishidden
                                        user!!.updateUser()
                                        this@SettingsActivity.runOnUiThread(object : Runnable {
                                            override fun run() {
                                                // This reads the value just stored, so the row now
                                                // offers the reverse action. For example, after
                                                // hiding succeeds (hideme 1) it shows "Unhide Me"
                                                // with the normal logo.
                                                if (user!!.hideme!! == 1) {
                                                    hidemeText.text = "Unhide Me"
                                                    hidemeValue.text = "Go visible"
                                                    profileHideme.setBackgroundResource(R.drawable.setting_logo)
                                                    hidemeLogoWrapper.setBackgroundResource(R.drawable.setting_logo)
                                                } else {
                                                    hidemeText.text = "Hide Me"
                                                    hidemeValue.text = "Go invisible"
                                                    profileHideme.setBackgroundResource(R.drawable.setting_gray_logo)
                                                    hidemeLogoWrapper.setBackgroundResource(R.drawable.setting_gray_logo)
                                                }
                                            }
                                        })
                                    } else {
                                        // A false acknowledgement is reported as a generic error,
                                        // not a connectivity error.
                                        Functions.showError("Oops, something went wrong, please try again!", this@SettingsActivity)
                                    }
                                } else {
                                    // An empty acknowledgement array is treated as a connectivity
                                    // problem.
                                    Functions.showInternetError(this@SettingsActivity)
                                }
                            })
                        }else{
                            // A socket that exists but is not connected emits nothing. Loading
                            // started earlier is stopped here.
                            Functions.stopLoading(this@SettingsActivity)
                            Functions.showInternetError(this@SettingsActivity)
                        }
                    } catch (e: Exception) {
                        // This catches exceptions thrown synchronously by connected() or emit().
                        // Code inside the Ack callback runs later, outside this try block.
                        Functions.stopLoading(this@SettingsActivity)
                        Functions.showInternetError(this@SettingsActivity)
                    }

                }else{
                    Functions.showInternetError(this@SettingsActivity)
                }

            }

        })

        //Privacy
        logoutWrapper = findViewById<RelativeLayout>(R.id.logoutWrapper)
        val profileLogout = logoutWrapper!!.findViewById<ImageView>(R.id.nameLogo)
        profileLogout.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_logout")))
        profileLogout.setBackgroundResource(R.drawable.setting_logo)
        val logoutLogoWrapper = logoutWrapper!!.findViewById<RelativeLayout>(R.id.nameLogoWrapper)
        logoutLogoWrapper.setBackgroundResource(R.drawable.setting_logo)
        val logoutText = logoutWrapper!!.findViewById<TextView>(R.id.nameText)
        logoutText.text = "Logout"
        val logoutValue = logoutWrapper!!.findViewById<TextView>(R.id.nameValue)
        logoutValue.text = "Sign out the app"

        logoutWrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                // This reads MCApplication.socket directly with !!. A null socket throws here,
                // whereas the hide-me handler checks the result of Functions.getSocket for null.
                val socket = (application as MCApplication).socket!!
                socket.disconnect()

                // Wipe local data by recreating all tables
                val dbH = Setup(this@SettingsActivity)
                val db = dbH.getWritableDatabase()
                // dropAll is given the database from the first getWritableDatabase call.
                dbH.dropAll(db)

                val db1 = dbH.getWritableDatabase()
                // Tables are created again on a second getWritableDatabase handle, after dropAll
                // has run. Swapping the two steps would leave the database without its tables.
                dbH.createAll(db1)


                // Only this activity is finished, and no other screen is started here.
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

            }

        })


    }


    /**
     * Runs after onCreate and again whenever this screen returns to the foreground, for example
     * after EditProfileActivity closes. A fresh User instance is what makes edited name, email or
     * phone values appear. The account, price and hide-me rows are not refreshed here.
     */
    override fun onResume() {
        super.onResume()

        //Personal Info
        user = User(this@SettingsActivity)
        userNameValue!!.text = user!!.name
        userEmailValue!!.text = user!!.email
        userPhoneValue!!.text = user!!.phone


        // setFonts runs on every resume, so fonts are applied again each time the screen returns.
        setFonts()
    }

    /**
     * Applies fonts through Functions.setFont, with the "M" code for the three section titles and
     * "R" for every row text, row value and the page header. Row children are reached through the
     * wrapper fields, so this needs onCreate to have assigned them.
     */
    private fun setFonts() {

        //Section Title Texts
        val personalInfoText = findViewById<TextView>(R.id.personalInfoText)
        // The three section titles are looked up on the activity, because their ids are unique in
        // the layout.
        Functions.setFont(personalInfoText,this@SettingsActivity,"M")

        val securityText = findViewById<TextView>(R.id.securityText)
        Functions.setFont(securityText,this@SettingsActivity,"M")

        val privacyText = findViewById<TextView>(R.id.privacyText)
        Functions.setFont(privacyText,this@SettingsActivity,"M")

        //Personal info
        val nameText = userNameWrapper!!.findViewById<View>(R.id.nameText)
        // Scoped to the name wrapper, because nameText exists once in every row.
        Functions.setFont(nameText,this@SettingsActivity,"R")
        val nameValue = userNameWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(nameValue,this@SettingsActivity,"R")

        // The email row is looked up again by id here instead of through userEmailWrapper. It is
        // the same view.
        val emailText = findViewById<View>(R.id.userEmailWrapper).findViewById<View>(R.id.nameText)
        // Font for the email row label.
        Functions.setFont(emailText,this@SettingsActivity,"R")
        val emailValue = findViewById<View>(R.id.userEmailWrapper).findViewById<View>(R.id.nameValue)
        Functions.setFont(emailValue,this@SettingsActivity,"R")

        val phoneText = userPhoneWrapper!!.findViewById<View>(R.id.nameText)
        Functions.setFont(phoneText,this@SettingsActivity,"R")
        val phoneValue = userPhoneWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(phoneValue,this@SettingsActivity,"R")

        // The account and price rows get fonts even when they are GONE for customers, because the
        // wrappers still exist in the layout.
        val accountText = userAccountWrapper!!.findViewById<View>(R.id.nameText)
        Functions.setFont(accountText,this@SettingsActivity,"R")
        val accountValue = userAccountWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(accountValue,this@SettingsActivity,"R")

        val priceText = userPriceWrapper!!.findViewById<View>(R.id.nameText)
        Functions.setFont(priceText,this@SettingsActivity,"R")
        val priceValue = userPriceWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(priceValue,this@SettingsActivity,"R")

        //Security
        val passwordText = passwordWrapper!!.findViewById<View>(R.id.nameText)
        Functions.setFont(passwordText,this@SettingsActivity,"R")
        val passwordValue = passwordWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(passwordValue,this@SettingsActivity,"R")
        // Only fonts are set here. The hide-me text itself is decided in onCreate and in the ack
        // callback.
        val hidemeText = hidemeWrapper!!.findViewById<View>(R.id.nameText)
        Functions.setFont(hidemeText,this@SettingsActivity,"R")
        val hidemeValue = hidemeWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(hidemeValue,this@SettingsActivity,"R")

        //Privacy
        val logoutText = logoutWrapper!!.findViewById<View>(R.id.nameText)
        // The logout row is the last wrapper styled.
        Functions.setFont(logoutText,this@SettingsActivity,"R")
        val logoutValue = logoutWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(logoutValue,this@SettingsActivity,"R")

        //Page Header
        val titleText = findViewById<TextView>(R.id.titleText)
        // The page header uses the "R" code, not the "M" code used for section titles.
        Functions.setFont(titleText,this@SettingsActivity,"R")
    }





}
