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

class SettingsActivity : AppCompatActivity() {

    var user: User? = null

    private var userNameValue: TextView? = null
    private var userEmailValue: TextView? = null
    private var userPhoneValue: TextView? = null
    private var userNameWrapper: RelativeLayout? = null
    private var userEmailrapper: RelativeLayout? = null
    private var userPhoneWrapper: RelativeLayout? = null
    private var userAccountWrapper: RelativeLayout? = null
    private var userPriceWrapper: RelativeLayout? = null
    private var passwordWrapper: RelativeLayout? = null
    private var hidemeWrapper: RelativeLayout? = null
    private var logoutWrapper: RelativeLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        // This loads the locally stored user. The many non-null assertions on user below assume
        // the constructor always produces a usable instance.
        user = User(this@SettingsActivity)

        //Back
        var goBackButton = findViewById<ImageButton>(R.id.goBackButton)

        goBackButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
                // Pairs a fade-in with slide_out_left as this screen closes. The other navigations
                // here use fade in and fade out.
                overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
            }
        })

        //Personal Info
        userNameWrapper = findViewById<RelativeLayout>(R.id.userNameWrapper)
        // Every row inflates the same item layout, so the child ids nameLogo, nameText and
        // nameValue repeat across rows. They must be looked up inside each wrapper; a lookup on
        // the activity would return the first match only.
        val profileName = userNameWrapper!!.findViewById<View>(R.id.nameLogo) as ImageView
        profileName.setBackgroundResource(R.drawable.setting_logo)
        // This resolves a drawable id by name at runtime. A renamed or missing resource fails here
        // rather than at compile time.
        profileName.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_name")))
        var userNameText = userNameWrapper!!.findViewById<View>(R.id.nameText)
        (userNameText as TextView).text = "Name"
        userNameValue = userNameWrapper!!.findViewById<View>(R.id.nameValue) as TextView
        userNameValue!!.text = user!!.name
        userNameWrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {

                // EditProfileActivity receives display strings plus "field", which selects the
                // attribute being edited. The "value" extra is the value at click time, taken from
                // the User loaded in onResume.
                val i = Intent(this@SettingsActivity,EditProfileActivity::class.java)
                i.putExtra("title","You can change your name from here.")
                i.putExtra("text","Your name")
                i.putExtra("value",user!!.name)
                i.putExtra("field","name")
                startActivity(i)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }

        })

        userEmailrapper = findViewById<RelativeLayout>(R.id.userEmailWrapper)
        val profileEmail = userEmailrapper!!.findViewById<View>(R.id.nameLogo) as ImageView
        profileEmail.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_email")))
        profileEmail.setBackgroundResource(R.drawable.setting_logo)
        val userEmailText = userEmailrapper!!.findViewById<View>(R.id.nameText)
        (userEmailText as TextView).text = "Email"
        userEmailValue = userEmailrapper!!.findViewById<View>(R.id.nameValue) as TextView
        userEmailValue!!.text = user!!.email
        userEmailrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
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
        val profileNumber = userPhoneWrapper!!.findViewById<View>(R.id.nameLogo) as ImageView
        profileNumber.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_phone")))
        profileNumber.setBackgroundResource(R.drawable.setting_logo)
        val userPhoneText = userPhoneWrapper!!.findViewById<View>(R.id.nameText)
        (userPhoneText as TextView).text = "Phone"
        userPhoneValue = userPhoneWrapper!!.findViewById<View>(R.id.nameValue) as TextView
        userPhoneValue!!.text = user!!.phone
        userPhoneWrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {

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
        val profileaccount = userAccountWrapper!!.findViewById<View>(R.id.nameLogo) as ImageView
        profileaccount.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_account")))
        profileaccount.setBackgroundResource(R.drawable.setting_logo)
        val userAccountText = userAccountWrapper!!.findViewById<View>(R.id.nameText)
        (userAccountText as TextView).text = "Account"
        val userAccount = userAccountWrapper!!.findViewById<View>(R.id.nameValue) as TextView
        // sub_type is force-unwrapped even for customers, whose row is hidden just below. A null
        // sub_type throws for every user type. Dashes become spaces and the first letter is
        // capitalized, so "x-y" becomes "X y Information Form".
        userAccount!!.text = user!!.sub_type!!.toString().replace("-"," ").capitalize()+" Information Form"

        // Only the exact user_type "customer" hides this row. The row is still fully built and its
        // click listener still attached; GONE just removes it from the layout.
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
        val profilePrice = userPriceWrapper!!.findViewById<View>(R.id.nameLogo) as ImageView
        profilePrice.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_price")))
        profilePrice.setBackgroundResource(R.drawable.setting_logo)
        val userPriceText = userPriceWrapper!!.findViewById<View>(R.id.nameText)
        (userPriceText as TextView).text = "Price"
        val userPrice = userPriceWrapper!!.findViewById<View>(R.id.nameValue) as TextView
        // This builds the label the same way as the account row. It also throws on a null sub_type
        // before the customer check runs.
        userPrice!!.text = user!!.sub_type!!.toString().replace("-"," ").capitalize()+" Prices"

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
        val profileName1 = passwordWrapper!!.findViewById<View>(R.id.nameLogo) as ImageView
        profileName1.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_password")))
        profileName1.setBackgroundResource(R.drawable.setting_red_logo)
        // Both the icon and its wrapper get the red background so the whole logo area is tinted.
        // The hide-me row sets the pair together in the same way.
        val profileLogoID1 = passwordWrapper!!.findViewById<View>(R.id.nameLogoWrapper) as RelativeLayout
        profileLogoID1.setBackgroundResource(R.drawable.setting_red_logo)
        var userNameText1 = passwordWrapper!!.findViewById<View>(R.id.nameText)
        (userNameText1 as TextView).text = "Password"
        val userNameValue1 = passwordWrapper!!.findViewById<View>(R.id.nameValue)
        (userNameValue1 as TextView).text = "Change your password"

        passwordWrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {

                val i = Intent(this@SettingsActivity,PasswordChangeActivity::class.java)
                startActivity(i)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }

        })

        hidemeWrapper = findViewById<RelativeLayout>(R.id.hidemeWrapper)
        val profileName2 = hidemeWrapper!!.findViewById<View>(R.id.nameLogo) as ImageView
        profileName2.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_hideme")))
        val profileLogoID2 = hidemeWrapper!!.findViewById<View>(R.id.nameLogoWrapper) as RelativeLayout
        var userNameText2 = hidemeWrapper!!.findViewById<View>(R.id.nameText) as TextView
        var userNameValue2 = hidemeWrapper!!.findViewById<View>(R.id.nameValue) as TextView

        // hideme is force-unwrapped, so a User without a stored hideme value throws while the
        // screen is being built.
        if(user!!.hideme!! == 1){
            userNameText2.text = "Unhide Me"
            userNameValue2.text = "Go visible"
            profileName2.setBackgroundResource(R.drawable.setting_logo)
            profileLogoID2.setBackgroundResource(R.drawable.setting_logo)
        }else{
            userNameText2.text = "Hide Me"
            userNameValue2.text = "Go invisible"
            profileName2.setBackgroundResource(R.drawable.setting_gray_logo)
            profileLogoID2.setBackgroundResource(R.drawable.setting_gray_logo)
        }

        hidemeWrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {

                val socket= Functions.getSocket(application)
                if(socket != null){
                    // Request the opposite of the current hidden state
                    var ishidden : Int = 1
                    if(user!!.hideme!! == 1){
                        ishidden = 0
                    }

                    // Loading starts before the connected() check, and every path below stops it.
                    Functions.startLoading(this@SettingsActivity)

                    val jsonParam = JSONObject()
                    jsonParam.put("uid",user!!.user_id)
                    jsonParam.put("api_token",user!!.api_token)
                    jsonParam.put("is_hidden",ishidden)
                    try {
                        if(socket.connected()) {
                            // The Ack callback runs on the socket's thread, not the UI thread.
                            // Only the view changes are posted through runOnUiThread; the user
                            // update and the loading and error calls run directly on the socket
                            // thread.
                            socket.emit("update_user_hideme", jsonParam, Ack() {
                                // An empty ack array means the server replied with no payload. It
                                // is logged only when present and is treated below as a
                                // connectivity failure rather than a rejection.
                                if (it.isNotEmpty()) {
                                    Log.e("res",it[0].toString())
                                }
                                Functions.stopLoading(this@SettingsActivity)
                                if (it.isNotEmpty()) {
                                    // The first ack argument is cast straight to Boolean. A reply
                                    // of any other type throws inside the callback, and
                                    // Functions.stopLoading has already run by then.
                                    if (it[0] as Boolean) {
                                        // The local hidden flag and the stored row change only
                                        // after the server confirms. On a false reply the UI keeps
                                        // showing the old state, so a retry sends the same request
                                        // again.
                                        user!!.hideme = ishidden
                                        user!!.updateUser()
                                        this@SettingsActivity.runOnUiThread(object : Runnable {
                                            override fun run() {
                                                // This re-reads user.hideme, which was just set to
                                                // ishidden. It is the same branch as the initial
                                                // render in onCreate and must stay in step with it:
                                                // 1 shows "Unhide Me" on the normal logo, anything
                                                // else shows "Hide Me" on the gray logo.
                                                if (user!!.hideme!! == 1) {
                                                    userNameText2.text = "Unhide Me"
                                                    userNameValue2.text = "Go visible"
                                                    profileName2.setBackgroundResource(R.drawable.setting_logo)
                                                    profileLogoID2.setBackgroundResource(R.drawable.setting_logo)
                                                } else {
                                                    userNameText2.text = "Hide Me"
                                                    userNameValue2.text = "Go invisible"
                                                    profileName2.setBackgroundResource(R.drawable.setting_gray_logo)
                                                    profileLogoID2.setBackgroundResource(R.drawable.setting_gray_logo)
                                                }
                                            }
                                        })
                                    } else {
                                        Functions.showError("Oops, something went wrong, please try again!", this@SettingsActivity)
                                    }
                                } else {
                                    Functions.showInternetError(this@SettingsActivity)
                                }
                            })
                        }else{
                            Functions.stopLoading(this@SettingsActivity)
                            Functions.showInternetError(this@SettingsActivity)
                        }
                    } catch (e: Exception) {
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
        val profileName3 = logoutWrapper!!.findViewById<View>(R.id.nameLogo) as ImageView
        profileName3.setImageDrawable(ContextCompat.getDrawable(applicationContext,Functions.getDrawableByName(this@SettingsActivity,"profile_logout")))
        profileName3.setBackgroundResource(R.drawable.setting_logo)
        val profileLogoID3 = logoutWrapper!!.findViewById<View>(R.id.nameLogoWrapper) as RelativeLayout
        profileLogoID3.setBackgroundResource(R.drawable.setting_logo)
        var userNameText3 = logoutWrapper!!.findViewById<View>(R.id.nameText)
        (userNameText3 as TextView).text = "Logout"
        val userNameValue3 = logoutWrapper!!.findViewById<View>(R.id.nameValue)
        (userNameValue3 as TextView).text = "Sign out the app"

        logoutWrapper!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                // Uses the application's socket with a non-null assertion, so logout throws if
                // MCApplication has no socket yet. The hide-me handler instead goes through
                // Functions.getSocket and checks for null.
                val socket = (application as MCApplication).socket!!
                socket.disconnect()

                // Wipe local data by recreating all tables
                val dbH = Setup(this@SettingsActivity)
                val db = dbH.getWritableDatabase()
                // dropAll and createAll each get their own getWritableDatabase handle. The tables
                // are dropped first and then recreated empty, so after logout the schema exists
                // but no rows remain, and the next User(context) reads from empty tables.
                dbH.dropAll(db)

                val db1 = dbH.getWritableDatabase()
                dbH.createAll(db1)


                // Finishing only closes this screen. Where the user lands afterwards depends on
                // the activities below it in the back stack.
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

            }

        })


    }


    override fun onResume() {
        super.onResume()

        //Personal Info
        user = User(this@SettingsActivity)
        // These fields are assigned in onCreate, which always runs before onResume, so the
        // non-null assertions hold.
        userNameValue!!.text = user!!.name
        userEmailValue!!.text = user!!.email
        userPhoneValue!!.text = user!!.phone


        // setFonts runs on every resume, not once. It looks up every row again and reapplies the
        // same fonts each time.
        setFonts()
    }

    /**
     * This applies font codes through Functions.setFont: "M" for the three section headings, "R"
     * for each row's label and value, and the page title. It depends on the wrapper fields set in
     * onCreate, so it must not be called before onCreate finishes.
     */
    private fun setFonts() {

        //Section Title Texts
        val userNameText = findViewById<TextView>(R.id.personalInfoText)
        Functions.setFont(userNameText,this@SettingsActivity,"M")

        val userEmailText = findViewById<TextView>(R.id.securityText)
        Functions.setFont(userEmailText,this@SettingsActivity,"M")

        val userPhoneText = findViewById<TextView>(R.id.privacyText)
        Functions.setFont(userPhoneText,this@SettingsActivity,"M")

        //Personal info
        val userNameText2 = userNameWrapper!!.findViewById<View>(R.id.nameText)
        Functions.setFont(userNameText2,this@SettingsActivity,"R")
        val userNameValue2 = userNameWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(userNameValue2,this@SettingsActivity,"R")

        // The email row is looked up again by id here instead of through userEmailrapper. It is
        // the same view.
        val userEmailText2 = findViewById<View>(R.id.userEmailWrapper).findViewById<View>(R.id.nameText)
        Functions.setFont(userEmailText2,this@SettingsActivity,"R")
        val userEmailValue2 = findViewById<View>(R.id.userEmailWrapper).findViewById<View>(R.id.nameValue)
        Functions.setFont(userEmailValue2,this@SettingsActivity,"R")

        val userPhoneText2 = userPhoneWrapper!!.findViewById<View>(R.id.nameText)
        Functions.setFont(userPhoneText2,this@SettingsActivity,"R")
        val userPhoneValue2 = userPhoneWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(userPhoneValue2,this@SettingsActivity,"R")

        val userAccountText2 = userAccountWrapper!!.findViewById<View>(R.id.nameText)
        Functions.setFont(userAccountText2,this@SettingsActivity,"R")
        val userAccountValue2 = userAccountWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(userAccountValue2,this@SettingsActivity,"R")

        val userPriceText2 = userPriceWrapper!!.findViewById<View>(R.id.nameText)
        Functions.setFont(userPriceText2,this@SettingsActivity,"R")
        val userPriceValue2 = userPriceWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(userPriceValue2,this@SettingsActivity,"R")

        //Security
        val passwordText2 = passwordWrapper!!.findViewById<View>(R.id.nameText)
        Functions.setFont(passwordText2,this@SettingsActivity,"R")
        val passwordValue2 = passwordWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(passwordValue2,this@SettingsActivity,"R")
        val userNameText21 = hidemeWrapper!!.findViewById<View>(R.id.nameText)
        Functions.setFont(userNameText21,this@SettingsActivity,"R")
        val userNameValue21 = hidemeWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(userNameValue21,this@SettingsActivity,"R")

        //Privacy
        val userNameText31 = logoutWrapper!!.findViewById<View>(R.id.nameText)
        Functions.setFont(userNameText31,this@SettingsActivity,"R")
        val userNameValue31= logoutWrapper!!.findViewById<View>(R.id.nameValue)
        Functions.setFont(userNameValue31,this@SettingsActivity,"R")

        //Page Header
        val titleText = findViewById<TextView>(R.id.titleText)
        Functions.setFont(titleText,this@SettingsActivity,"R")
    }





}
