/*
 * Walks a user through first-time setup: location permission, phone number, and, for any user_type
 * other than "customer", an information form and a price list. setGrantedSteps recomputes the
 * stage from the current permission and stored data, then sets icons, colours, title and button
 * text to match. It runs in onCreate, in onResume after returning from the editing screens, and
 * after the location permission is granted. The single action button then does whatever the
 * current stage needs. Customers skip the form and price steps and reach the final stage once
 * their phone number is set.
 */
package com.aj.mapcloud

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.aj.mapcloud.database.models.Price
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.database.models.UserMeta
import com.aj.mapcloud.utils.Functions

class PermissionsActivity : AppCompatActivity() {

    /**
     * Stage 0 requests location, 1 edits the phone number, 2 opens the application form, 3 opens
     * the price list and 4 finishes. It is only set by setGrantedSteps.
     */
    private var currentStage = 0
    private lateinit var user : User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions)

        user = User(this)

        val buttonAction = this.findViewById<Button>(R.id.buttonAction)

        // Each tap reads currentStage as last computed, so the button always acts on the state
        // shown on screen.
        buttonAction.setOnClickListener {
            when(currentStage){
                0 ->{
                    checkLocationPermission()
                }
                1 ->{
                    // Reuses the generic profile editor, passing the title, label, current value
                    // and the name of the field to edit, "phone".
                    val newIntent = Intent(this, EditProfileActivity::class.java)
                    newIntent.putExtra("title", "Setup your phone number here.")
                    newIntent.putExtra("text", "Your phone number")
                    newIntent.putExtra("value", user.phone)
                    newIntent.putExtra("field", "phone")
                    startActivity(newIntent)

                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
                2->{
                    if (user.user_type != "customer") {
                        val newIntent = Intent(this, ApplicationFormActivity::class.java)
                        startActivity(newIntent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    } else {
                        finish()
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }
                }
                3->{
                    if (user.user_type != "customer") {
                        val newIntent = Intent(this, PriceListActivity::class.java)
                        startActivity(newIntent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    } else {
                        finish()
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }

                }
                // Final stage for both user types, reached once every step that applies to the
                // user is done.
                4->{
                    finish()
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            }
        }

        setGrantedSteps()

        setFonts()
    }

    private fun setFonts(){
        var title= this.findViewById<TextView>(R.id.titleText)

        Functions.setFont(title,this,"R")

        var button = this.findViewById<Button>(R.id.buttonAction)
        Functions.setFont(button,this, "M")
    }

    /**
     * Returning from the profile, form or price screens lands here, so the steps are recomputed to
     * reflect anything saved there.
     */
    override fun onResume() {
        super.onResume()
        setGrantedSteps()
    }

    /**
     * First resets every step to its not-done look and stage-0 text. Each later check then
     * overwrites the title and button text, so the last condition that holds decides what is
     * shown. For a non-customer with location, phone and form but no prices, the stage moves
     * through 1, 2 and 3 and ends at 3.
     */
    private fun setGrantedSteps(){
        // The user is reloaded on each call so that a phone number saved in another activity is
        // seen.
        user = User(this)
        val prices = Price(this).getAll()
        var informationFormFilled = false

        val metas = UserMeta(this).getAll()

        // The form counts as filled if any one required meta has a non-empty value, not all of
        // them. With two required metas and only one filled, informationFormFilled is true.
        for (meta in metas){
            if(meta.required == 1 && meta.value!!.isNotEmpty()){
                informationFormFilled = true
            }
        }

        this.findViewById<ImageView>(R.id.img1).setImageResource(R.drawable.location_grant);
        this.findViewById<ImageView>(R.id.img2).setImageResource(R.drawable.mobile);
        this.findViewById<ImageView>(R.id.img3).setImageResource(R.drawable.form);
        this.findViewById<ImageView>(R.id.img4).setImageResource(R.drawable.prices);

        this.findViewById<TextView>(R.id.info1).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorMediumGray))
        this.findViewById<TextView>(R.id.info2).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorMediumGray))
        this.findViewById<TextView>(R.id.info3).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorMediumGray))
        this.findViewById<TextView>(R.id.info4).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorMediumGray))

        val title = this.findViewById<TextView>(R.id.titleText)
        title.text = "App needs your location details to provide a better service."
        val buttonAction = this.findViewById<Button>(R.id.buttonAction)
        buttonAction.text = "Request Location"

        var locationPermissionGranted = false
        var phoneNumberAdded = false

        // A denied or not-yet-asked permission leaves the stage at 0.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            locationPermissionGranted = true
        }

        if(locationPermissionGranted){
            currentStage = 1
            this.findViewById<ImageView>(R.id.img1).setImageResource(R.drawable.location_granted);

            this.findViewById<TextView>(R.id.info1).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))

            var title = this.findViewById<TextView>(R.id.titleText)
            title.text = "It's time to set up your phone number."
            var buttonAction = this.findViewById<Button>(R.id.buttonAction)
            buttonAction.text = "Fill Phone Number"
        }

        val phoneNumber = user.phone
        // The phone step is only marked done when location is also granted. A stored phone number
        // with location denied still shows stage 0.
        if(phoneNumber!!.isNotEmpty() && locationPermissionGranted){

            this.findViewById<ImageView>(R.id.img2).setImageResource(R.drawable.mobile_added);
            this.findViewById<TextView>(R.id.info2).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
            phoneNumberAdded = true

            // Non-customers move on to the information form. Customers skip straight to the
            // completed state.
            if(user.user_type != "customer"){
                currentStage = 2

                val title = this.findViewById<TextView>(R.id.titleText)
                title.text = "It's time to fill the information form."
                val buttonAction = this.findViewById<Button>(R.id.buttonAction)
                buttonAction.text = "Fill Information Form"

            }else{
                currentStage = 4
                this.findViewById<ImageView>(R.id.connectImage).setImageResource(R.drawable.connected);

                val title = this.findViewById<TextView>(R.id.titleText)
                title.text = "Hooray, you completed the initial set up."
                val buttonAction = this.findViewById<Button>(R.id.buttonAction)
                buttonAction.text = "Complete"

                // Casting the wrapper's params to LinearLayout.LayoutParams assumes phoneWrapper's
                // parent is a LinearLayout. Zeroing the margins adjusts the phone row once the
                // later steps no longer apply.
                val wrapper = this.findViewById<RelativeLayout>(R.id.phoneWrapper).layoutParams as LinearLayout.LayoutParams
                wrapper.setMargins(0, 0, 0, 0)

                this.findViewById<RelativeLayout>(R.id.phoneWrapper).layoutParams = wrapper

            }
        }

        if (user.user_type != "customer") {
            // phoneNumberAdded already implies location, so this needs all three earlier steps.
            if(informationFormFilled && phoneNumberAdded){
                currentStage = 3

                this.findViewById<ImageView>(R.id.img3).setImageResource(R.drawable.form_filled)
                this.findViewById<TextView>(R.id.info3).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
                val title = this.findViewById<TextView>(R.id.titleText)
                title.text = "It's time to add prices."
                val buttonAction = this.findViewById<Button>(R.id.buttonAction)
                buttonAction.text = "Add Prices"
            }


            // Completion also needs at least one stored price. With an empty price list the stage
            // stays at 3.
            if(prices.size > 0 && informationFormFilled && phoneNumberAdded){
                currentStage = 4
                this.findViewById<ImageView>(R.id.img4).setImageResource(R.drawable.prices_filled)
                this.findViewById<TextView>(R.id.info4).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))

                this.findViewById<ImageView>(R.id.connectImage).setImageResource(R.drawable.connected);
                val title = this.findViewById<TextView>(R.id.titleText)
                title.text = "Hooray, you completed the initial set up."
                val buttonAction = this.findViewById<Button>(R.id.buttonAction)
                buttonAction.text = "Complete"
            }
        } else {
            // Customers never use the form or price steps, so their icons and labels are hidden.
            this.findViewById<TextView>(R.id.info3).visibility = View.GONE
            this.findViewById<TextView>(R.id.info4).visibility = View.GONE
            this.findViewById<ImageView>(R.id.img3).visibility = View.GONE
            this.findViewById<ImageView>(R.id.img4).visibility = View.GONE
        }

        // Fonts are reapplied after this method rewrites the title and button text.
        setFonts()

    }

    /**
     * Returns true without asking when the permission is already held; otherwise it starts the
     * system request with code 99 and returns false. The answer arrives in
     * onRequestPermissionsResult.
     */
    private fun checkLocationPermission() : Boolean {
        return if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                99)
            false

        } else {
            true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        // Only request code 99, the one used in checkLocationPermission, is handled. Other codes
        // are ignored.
        when (requestCode) {
            99 -> {
                // grantResults is empty when the request is interrupted, and that case falls into
                // the error branch like a denial.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // On a grant the steps are recomputed at once, moving the screen to the
                        // phone stage without waiting for onResume.
                        setGrantedSteps()
                    }

                } else {
                    Functions.showError("Sorry, to access the app feature you will need to grant the permissions.",this)
                }
            }
        }
    }

}
