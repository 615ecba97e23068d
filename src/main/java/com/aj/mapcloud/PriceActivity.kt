/*
 * Shows a form for creating or editing one price (amount, unit, currency, extra details), saves it
 * through the remote API and then mirrors the result into the local Price store. When the activity
 * gets an "rid" extra, onCreate loads the matching local record, fills the inputs, checks the
 * matching radio buttons and reveals the delete button. The chosen unit and currency live in two
 * fields that the radio click handlers overwrite and the save handler reads. Save and delete both
 * wait for the API callback. They write to the local store and finish the activity only when the
 * response reports success.
 */
package com.aj.mapcloud

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.aj.mapcloud.database.models.Price
import com.aj.mapcloud.utils.APIs
import com.aj.mapcloud.utils.Functions
import com.tapadoo.alerter.Alerter

class PriceActivity : AppCompatActivity() {

    /**
     * Stays an empty string unless the activity was opened with an "rid" extra. Save and delete
     * both pass it on as the record key, so a new price is sent with this empty value.
     */
    var rid:String? = ""
    /**
     * Assigned only in edit mode. The delete handler dereferences it with !!, so a null here
     * throws inside that handler's try and is reported through showInternetError.
     */
    private var selectePrice:Price? = null
    /**
     * Used as-is if the user never touches the unit group. Otherwise onUnitButtonClicked replaces
     * it with the checked button's label text.
     */
    private var selectedUnit:String = "Km"
    /**
     * Default currency, replaced by onCurrencyButtonClicked with the label of the checked currency
     * button.
     */
    private var selectedCurrency:String = "LKR"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_price)

        // The presence of the extra alone switches the title and delete button to edit mode, even
        // if no local record is found for it.
        if (intent.hasExtra("rid")) {
            rid = intent.getStringExtra("rid")

            val textViewTitle = findViewById<TextView>(R.id.titleText)
            textViewTitle.text = "Edit Price"
            val deleteButton = findViewById<ImageButton>(R.id.deleteButton)
            deleteButton.visibility = View.VISIBLE
            selectePrice = Price(this)
            selectePrice!!.rid = rid
            // If no local row matches, the inputs stay empty and the selections keep their
            // defaults, but the screen still looks like edit mode.
            if(selectePrice!!.exists()) {
                val editTextPrice = findViewById<EditText>(R.id.textPrice)
                editTextPrice.setText(selectePrice!!.price)

                val editTextExtra = findViewById<EditText>(R.id.textExtra)
                editTextExtra.setText(selectePrice!!.extra_info)

                // Copying the stored values means an unchanged radio group saves the loaded unit
                // and currency instead of the "Km"/"LKR" defaults.
                selectedUnit = selectePrice!!.unit!!
                selectedCurrency = selectePrice!!.currency!!
                // A stored unit matching none of these four labels leaves no unit radio checked,
                // while selectedUnit still holds that stored value.
                when (selectedUnit) {
                    "Km" -> {
                        val radioKm = findViewById<RadioButton>(R.id.radioKm)
                        radioKm.isChecked = true
                    }
                    "Hour" -> {
                        val radioHour = findViewById<RadioButton>(R.id.radioHour)
                        radioHour.isChecked = true
                    }
                    "Item" -> {
                        val radioItem = findViewById<RadioButton>(R.id.radioItem)
                        radioItem.isChecked = true
                    }
                    "Person" -> {
                        val radioPerson = findViewById<RadioButton>(R.id.radioPerson)
                        radioPerson.isChecked = true
                    }
                }

                // Only these six codes re-check a button. Any other stored currency is still kept
                // in selectedCurrency and sent back on save.
                when (selectedCurrency) {
                    "LKR" -> {
                        val radioLKR = findViewById<RadioButton>(R.id.radioLKR)
                        radioLKR.isChecked = true
                    }
                    "SGD" -> {
                        val radioSGD = findViewById<RadioButton>(R.id.radioSGD)
                        radioSGD.isChecked = true
                    }
                    "INR" -> {
                        val radioINR = findViewById<RadioButton>(R.id.radioINR)
                        radioINR.isChecked = true
                    }
                    "USD" -> {
                        val radioUSD = findViewById<RadioButton>(R.id.radioUSD)
                        radioUSD.isChecked = true
                    }
                    "EUR" -> {
                        val radioEUR = findViewById<RadioButton>(R.id.radioEUR)
                        radioEUR.isChecked = true
                    }
                    "GBP" -> {
                        val radioGBP = findViewById<RadioButton>(R.id.radioGBP)
                        radioGBP.isChecked = true
                    }
                }
            }
        }

        // Back closes the screen without saving, using the same exit animation as a successful
        // save or delete.
        val backButton = findViewById<ImageButton>(R.id.backButton)
        backButton.setOnClickListener(object:View.OnClickListener {
            override fun onClick(p0: View?) {
                this@PriceActivity.finish()
                this@PriceActivity.overridePendingTransition(
                    android.R.anim.fade_in,
                    R.anim.slide_out_left
                )
            }
        })

        val deleteButton = findViewById<ImageButton>(R.id.deleteButton)
        deleteButton.setOnClickListener(object:View.OnClickListener {
            override fun onClick(p0: View?) {
                // The try covers building and showing the confirmation, so a null selectePrice or
                // any Alerter failure surfaces as the internet error message.
                try {
                    Alerter
                        .create(this@PriceActivity)
                        .setTitle(selectePrice!!.price + " " + selectePrice!!.currency + " Per " + selectePrice!!.unit)
                        .setText("Do you want to delete this price?")
                        .setBackgroundColorRes(R.color.colorPrimary)
                        .setIcon(R.drawable.question_mark)
                        .setDuration(2000)
                        .addButton("Yes", R.style.AlertButtonYes, View.OnClickListener {
                            Alerter.clearCurrent(this@PriceActivity)
                            Functions.startLoading(this@PriceActivity)
                            // The server delete runs first. The local row is removed only after
                            // the response carries success true, so a failed call leaves both
                            // copies in place.
                            APIs(this@PriceActivity).deletePrice(rid!!) { json ->
                                Functions.stopLoading(this@PriceActivity)
                                var error = ""
                                // Outcomes: success false shows a fixed message. A missing success
                                // key with a non-empty errors array shows that array's first
                                // entry. Any other response shows nothing and keeps the screen
                                // open.
                                if(json!!.obj().has("success")) {
                                    if(json.obj().getBoolean("success")) {
                                        val price = Price(this@PriceActivity)
                                        price.deleteById(rid!!)
                                        this@PriceActivity.finish()
                                        this@PriceActivity.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
                                    } else {
                                        error = "Failed to delete the price, please try again!"
                                        Functions.showError(error, this@PriceActivity)
                                    }
                                } else if(json.obj().has("errors")) {
                                    if(json.obj().getJSONArray("errors").length() > 0) {
                                        error = json.obj().getJSONArray("errors").getString(0)
                                        Functions.showError(error, this@PriceActivity)
                                    }
                                }
                            }
                        })
                        .addButton("No", R.style.AlertButtonNo, View.OnClickListener {
                            Alerter.clearCurrent(this@PriceActivity)
                        })
                        .setDuration(3000)
                        .show()
                } catch(ex:Exception) {
                    Functions.showInternetError(this@PriceActivity)
                }
            }
        })

        val buttonSave = findViewById<Button>(R.id.buttonSave)
        buttonSave.setOnClickListener(object:View.OnClickListener {
            override fun onClick(p0: View?) {
                try {
                    var isValid = true
                    val editTextPrice = findViewById<EditText>(R.id.textPrice)
                    // The extra field is checked only when the price is non-empty, so at most one
                    // error is shown per tap. For example, an empty price with empty extra reports
                    // only the price.
                    if(editTextPrice.text.length == 0) {
                        isValid = false
                        Functions.showError("Please enter the price.", this@PriceActivity)
                    } else {
                        val editTextExtra = findViewById<EditText>(R.id.textExtra)
                        if(editTextExtra.text.length == 0) {
                            isValid = false
                            Functions.showError("Please enter the extra details.", this@PriceActivity)
                        }
                    }

                    if(isValid) {
                        Functions.startLoading(this@PriceActivity)

                        // Each save builds a fresh Price object rather than reusing selectePrice,
                        // so fields not set below keep whatever Price gives them by default.
                        var price = Price(this@PriceActivity)
                        price.rid = rid
                        // Existence is checked before any fields are overwritten. It later decides
                        // between update and insert once the server answers.
                        var isExist = price.exists()
                        price.price = editTextPrice.text.toString()
                        price.unit = selectedUnit
                        price.currency = selectedCurrency
                        // This screen always saves both flags as 0, whatever the loaded record
                        // held.
                        price.is_avg_price = 0
                        price.is_discount = 0
                        price.extra_info = findViewById<EditText>(R.id.textExtra).text.toString()
                        APIs(this@PriceActivity).savePrice(price) { json ->
                            Functions.stopLoading(this@PriceActivity)
                            var error = ""
                            // Both keys must be present. A response with success false and an id
                            // matches neither branch, so no message appears, though loading has
                            // already stopped.
                            if(json!!.obj().has("success") && json.obj().has("id")) {
                                var isSuccess = json.obj().getBoolean("success")
                                var id = json.obj().getString("id")
                                if(isSuccess) {
                                    // The id returned by the server replaces the local rid before
                                    // writing, so a new price is stored locally under the server's
                                    // id.
                                    price.rid = id
                                    if(isExist) {
                                        price.update()
                                    } else {
                                        price.insert()
                                    }
                                    this@PriceActivity.finish()
                                    this@PriceActivity.overridePendingTransition(
                                        android.R.anim.fade_in,
                                        R.anim.slide_out_left
                                    )
                                }
                            } else if(json.obj().has("errors")) {
                                if(json.obj().getJSONArray("errors").length() > 0) {
                                    error = json.obj().getJSONArray("errors").getString(0)
                                    Functions.showError(error, this@PriceActivity)
                                }
                            }
                        }
                    }
                } catch(e:Exception) {
                    Functions.showInternetError(this@PriceActivity)
                }
            }
        })

        setFonts()
    }

    /**
     * Runs once, at the end of onCreate after any edit-mode filling. Each view gets one of the
     * style codes "R", "M" or "L", passed straight to Functions.setFont.
     */
    private fun setFonts() {
        val textViewTitle = findViewById<TextView>(R.id.titleText)
        Functions.setFont(textViewTitle, this, "R")

        val buttonSave = findViewById<Button>(R.id.buttonSave)
        Functions.setFont(buttonSave, this, "M")

        val editTextPrice = findViewById<EditText>(R.id.textPrice)
        Functions.setFont(editTextPrice, this, "M")

        val textViewTitleUnit = findViewById<TextView>(R.id.titleUnit)
        Functions.setFont(textViewTitleUnit, this, "L")

        val radioKm = findViewById<RadioButton>(R.id.radioKm)
        Functions.setFont(radioKm, this, "M")

        val radioHour = findViewById<RadioButton>(R.id.radioHour)
        Functions.setFont(radioHour, this, "M")

        val radioItem = findViewById<RadioButton>(R.id.radioItem)
        Functions.setFont(radioItem, this, "M")

        val radioPerson = findViewById<RadioButton>(R.id.radioPerson)
        Functions.setFont(radioPerson, this, "M")

        val textViewTitleCurrency = findViewById<TextView>(R.id.titleCurrency)
        Functions.setFont(textViewTitleCurrency, this, "L")

        val radioLKR = findViewById<RadioButton>(R.id.radioLKR)
        Functions.setFont(radioLKR, this, "M")

        val radioSGD = findViewById<RadioButton>(R.id.radioSGD)
        Functions.setFont(radioSGD, this, "M")

        val radioINR = findViewById<RadioButton>(R.id.radioINR)
        Functions.setFont(radioINR, this, "M")

        val radioUSD = findViewById<RadioButton>(R.id.radioUSD)
        Functions.setFont(radioUSD, this, "M")

        val radioEUR = findViewById<RadioButton>(R.id.radioEUR)
        Functions.setFont(radioEUR, this, "M")

        val radioGBP = findViewById<RadioButton>(R.id.radioGBP)
        Functions.setFont(radioGBP, this, "M")

        val editTextExtra = findViewById<EditText>(R.id.textExtra)
        Functions.setFont(editTextExtra, this, "R")
    }

    /**
     * Public with a single View parameter, the form a layout onClick attribute binds to.
     * Non-RadioButton views and unchecked buttons leave the value unchanged. For example, tapping
     * a button labelled "Hour" stores "Hour", which the unit when in onCreate matches on the next
     * edit.
     */
    fun onUnitButtonClicked(view: View) {
        when (view) {
            is RadioButton -> {
                if (view.isChecked) {
                    selectedUnit = view.text.toString()
                }
            }
        }
    }

    /**
     * The button label becomes the currency code sent to the API. A label must spell one of the
     * six codes listed in onCreate for its button to be re-checked when the price is edited later.
     */
    fun onCurrencyButtonClicked(view: View) {
        when (view) {
            is RadioButton -> {
                if (view.isChecked) {
                    selectedCurrency = view.text.toString()
                }
            }
        }
    }
}
