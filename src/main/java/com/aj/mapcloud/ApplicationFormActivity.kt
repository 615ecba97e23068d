/*
 * Shows the user's metadata fields as an editable form and sends the answers to the server; each
 * field is stored locally as a UserMeta row. On create, populateMetas draws the form from the
 * local rows at once. It then asks the socket for the current field list with get_user_metas,
 * upserts each field locally and redraws through populateMetasFromDB. Each field becomes a
 * RelativeLayout row holding label, input and help text in that order, and the save handler reads
 * those rows back by position, so the two must change together. Saving checks required fields,
 * writes the values locally, then posts every key and value through APIs.saveMeta.
 */
package com.aj.mapcloud

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.children

import com.aj.mapcloud.database.models.CurrentLocation
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.database.models.UserMeta
import com.aj.mapcloud.utils.APIs
import com.aj.mapcloud.utils.Functions
import com.aj.mapcloud.utils.MCApplication
import com.aj.mapcloud.utils.SpinnerArrayAdapter
import com.tapadoo.alerter.OnHideAlertListener

import io.socket.client.Ack
import io.socket.client.Socket

import org.json.JSONArray
import org.json.JSONObject

class ApplicationFormActivity : AppCompatActivity() {

    /**
     * Built from this activity in onCreate; populateMetas reads its id, token and types through
     * !!, so it must be set before that call.
     */
    private var user: User? = null
    private var metaContainer: LinearLayout? = null
    private var backButton: ImageButton? = null
    private var buttonSave: Button? = null
    /**
     * populateMetas dereferences this with !!, so a null socket ends in that method's catch, which
     * shows the internet error and the refresh button.
     */
    var socket: Socket? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_application_form)
        // The app's socket is kept even while it is down, so that the refresh button can retry.
        socket = Functions.getSocket(application) ?: (application as MCApplication).socket
        user = User(this)

        this.metaContainer = findViewById<LinearLayout>(R.id.metaContainer)
        this.backButton = findViewById(R.id.backBtn)
        // Leaves with a fade-in and slide-out-left transition; the success alert after saving
        // closes the screen with the same pair.
        this.backButton!!.setOnClickListener {
            finish()
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
        }
        this.buttonSave = findViewById<Button>(R.id.buttonSave)
        this.buttonSave!!.setOnClickListener {
            try {
                // Collects every key and value read from the form, including keys with no local
                // row, as the body sent to saveMeta.
                val valuePairs = JSONObject()
                var allGood = true
                // Holds only fields whose key already has a local row; their new values are
                // written locally once every required field has passed.
                val checked = ArrayList<UserMeta>()
                metaContainer!!.children.forEach{
                    // The cast expects every child of metaContainer to be a row built by
                    // populateMetasFromDB; anything else throws and falls to the catch below,
                    // which shows the internet error.
                    val relativeLayout = it as RelativeLayout
                    // Rows from populateMetasFromDB have three children: the label at index 0, the
                    // input at 1 and the help text at 2.
                    if(relativeLayout.childCount > 2) {
                        // Matches on the exact simple class name, so only a plain EditText or
                        // Spinner counts; a row whose input is neither is skipped entirely.
                        if(relativeLayout.getChildAt(1).javaClass.simpleName == "EditText") {
                            val group = relativeLayout.getChildAt(1) as EditText
                            // The key was stored as a tag under the R.string.user_meta_key id when
                            // the row was built.
                            val metaKey = group.getTag(R.string.user_meta_key).toString()
                            val metaValue = group.text.toString()
                            valuePairs.put(metaKey, metaValue)
                            val meta = UserMeta(this)
                            meta.key = metaKey
                            if (meta.exists()) {
                                // Only a required flag of exactly 1 makes a field mandatory; null
                                // or any other number lets it stay empty.
                                if (meta.required != null && meta.required == 1) {
                                    if (metaValue.length == 0) {
                                        Functions.showError("Please enter ${meta.title}.", this)
                                        allGood = false
                                        // This leaves the whole click handler at the first empty
                                        // required field, before any row is written locally and
                                        // before anything is sent to the server.
                                        return@setOnClickListener
                                    }
                                }
                                meta.value = metaValue
                                checked.add(meta)
                            }
                        }else if(relativeLayout.getChildAt(1).javaClass.simpleName == "Spinner"){
                            val group = relativeLayout.getChildAt(1) as Spinner
                            val metaKey = group.getTag(R.string.user_meta_key).toString()
                            // The spinner is built only when options is non-empty, so an empty
                            // value here comes from an empty option; for example, options ",Yes"
                            // split into "" and "Yes".
                            val metaValue = group.selectedItem.toString()
                            valuePairs.put(metaKey, metaValue)
                            val meta = UserMeta(this)
                            meta.key = metaKey
                            if (meta.exists()) {
                                if (meta.required != null && meta.required == 1) {
                                    if (metaValue.length == 0) {
                                        Functions.showError("Please enter ${meta.title}.", this)
                                        allGood = false
                                        return@setOnClickListener
                                    }
                                }
                                meta.value = metaValue
                                checked.add(meta)
                            }
                        }
                    }
                }
                if(allGood){
                    // Local rows are updated before the request is sent, so they hold the new
                    // values whether or not the server accepts them.
                    checked.forEach { it.update() }
                    Functions.startLoading(this@ApplicationFormActivity)
                    // The callback dereferences res with !!, so it expects a non-null response.
                    APIs(this).saveMeta(valuePairs) { res ->
                        Functions.stopLoading(this@ApplicationFormActivity)
                        // A response without "success" set to true shows the first entry of its
                        // "errors" array, if there is one.
                        if (res!!.obj().optBoolean("success")) {
                            if (res.obj().getBoolean("success")) {
                                // Tapping the alert and letting it hide both finish the activity
                                // with the same transition as the back button.
                                Functions.showSuccessWithOut("You have successfully saved the form.", this)
                                    .setOnClickListener {
                                    finish()
                                    overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
                                }.setOnHideListener(OnHideAlertListener {
                                    finish()
                                    overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
                                    }).show()
                            }
                        }else if (res.obj().has("errors") && res.obj().getJSONArray("errors").length() > 0){
                            val error = res.obj().getJSONArray("errors").getString(0)
                            Functions.showError(error, this)
                        }
                    }
                }
            }catch (e: Exception){
                // Any exception thrown directly in this handler, such as a failed row cast, is
                // reported as a connection problem.
                Functions.showInternetError(this)
            }
        }
        // Retrying reruns the whole load: a local redraw followed by a new socket request.
        findViewById<Button>(R.id.refreshApplication).setOnClickListener{
            populateMetas()
        }
        // setFonts comes after buttonSave has been looked up, since it dereferences that field
        // with !!.
        populateMetas()
        setFonts()
    }

    /**
     * Styles only the fixed views from the layout; the field rows get their fonts as
     * populateMetasFromDB builds them.
     */
    private fun setFonts(){
        val titleText = findViewById<TextView>(R.id.titleText)
        Functions.setFont(titleText, this, "R")
        Functions.setFont(buttonSave!!, this, "M")
        val button = findViewById<Button>(R.id.refreshApplication)
        Functions.setFont(button, this, "M")
    }

    /**
     * Rebuilds the form on the UI thread, so the socket acknowledgement can call it from another
     * thread. Each call first removes every existing row, so repeated calls do not stack duplicate
     * fields.
     */
    fun populateMetasFromDB(){
        runOnUiThread {
            metaContainer!!.removeAllViews()
            val metasFromDB = UserMeta(this).getAll()
            metasFromDB.forEach { meta ->
                val labelView = TextView(this@ApplicationFormActivity)
                val labelViewLP = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                labelViewLP.setMargins(10, 5, 10, 5)
                labelView.layoutParams = labelViewLP
                // Each view gets a generated id so the RelativeLayout BELOW rules can refer to it;
                // the label's id is set before the input's rule points at it.
                labelView.id = View.generateViewId()
                // A required field shows an asterisk, so the title "Phone" with required 1 reads
                // "Phone*".
                if (meta.required != null && meta.required == 1)
                    labelView.text = "${meta.title}*"
                else
                    labelView.text = meta.title
                labelView.setTextSize(16f)
                labelView.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorBlack))
                Functions.setFont(labelView, this, "M")

                var metaInputEdit :EditText?= null
                var metaInputSpinner :Spinner?= null
                if(meta.options!!.length > 0){    // If options are found then make a dropdown
                    metaInputSpinner = Spinner(this@ApplicationFormActivity)
                    metaInputSpinner.setTag(R.string.user_meta_key, meta.key)
                    val metaInputSpinnerLP = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    )
                    metaInputSpinnerLP.setMargins(10, 5, 0, 0)
                    metaInputSpinnerLP.addRule(RelativeLayout.BELOW, labelView.id)
                    metaInputSpinner.layoutParams = metaInputSpinnerLP
                    metaInputSpinner.id = View.generateViewId()
                    // Options are split on commas without trimming, so "Red, Green" yields "Red"
                    // and " Green", and the stored value must match an entry exactly.
                    val metaOptions = meta.options!!.split(",").toList()
                    // Finds the index of the stored value: with options "Red,Green,Blue" and value
                    // "Green" the loop stops at 1, while "Pink" runs the counter to 3.
                    var selected = 0
                    for(opts in metaOptions){
                        if(opts == meta.value){
                            break
                        }
                        selected++
                    }
                    // Fall back to the first option when the stored value is not among the options
                    if(selected == metaOptions.size){
                        selected = 0
                    }
                    var adapter = SpinnerArrayAdapter(
                        this@ApplicationFormActivity, R.layout.meta_options,
                        metaOptions
                    )
                    metaInputSpinner!!.adapter = adapter
                    metaInputSpinner.setSelection(selected)
                    metaInputSpinner.setBackground(ContextCompat.getDrawable(applicationContext, R.drawable.input_field))
                    metaInputSpinner.setPadding(10, 5, 10, 5)
                    Functions.setFont(labelView, this, "M")
                }else{      // If no options are found then just make a textbox to enter value
                    metaInputEdit = EditText(this)
                    // This tag is how the save handler learns which key the typed text belongs to.
                    metaInputEdit.setTag(R.string.user_meta_key, meta.key)
                    val metaInputEditLP = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    )
                    metaInputEditLP.setMargins(10, 5, 0, 0)
                    metaInputEditLP.addRule(RelativeLayout.BELOW, labelView.id)
                    metaInputEdit.layoutParams = metaInputEditLP
                    metaInputEdit.id = View.generateViewId()
                    // Pre-filled with the stored value, so saving without edits sends back the
                    // values already held locally.
                    metaInputEdit.setText(meta.value)
                    metaInputEdit.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorBlack))
                    metaInputEdit.setBackground(ContextCompat.getDrawable(applicationContext, R.drawable.input_field))
                    metaInputEdit.setTextSize(14f)
                    metaInputEdit.setPadding(20, 10, 20, 10)
                    Functions.setFont(metaInputEdit, this, "R")
                }

                val metaInputHelpView = TextView(this@ApplicationFormActivity)
                val metaInputHelpViewLP = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                metaInputHelpViewLP.setMargins(10, 4, 0, 0)
                // The help text sits below whichever input was built, chosen by the same options
                // test as above.
                if(meta.options!!.length > 0){
                    metaInputHelpViewLP.addRule(RelativeLayout.BELOW, metaInputSpinner!!.id)
                }else{
                    metaInputHelpViewLP.addRule(RelativeLayout.BELOW, metaInputEdit!!.id)
                }
                metaInputHelpView.layoutParams = metaInputHelpViewLP
                metaInputHelpView.id = View.generateViewId()
                // The help text is the field's stored description and may wrap over several lines.
                metaInputHelpView.text = meta.desc
                metaInputHelpView.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorMediumGray))
                metaInputHelpView.setTextSize(10F)
                metaInputHelpView.setSingleLine(false)
                Functions.setFont(metaInputHelpView, this, "R")

                val relativeLayout = RelativeLayout(this@ApplicationFormActivity)
                relativeLayout.id = View.generateViewId()
                val relativeLayoutLP = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                relativeLayoutLP.setMargins(30, 0, 30, 10)
                relativeLayout.layoutParams = relativeLayoutLP
                relativeLayout.setPadding(0, 0, 0, 10)
                relativeLayout.isClickable = true
                // Consumes taps on the row without doing anything
                relativeLayout.setOnClickListener {

                }
                // Children are added as label, input, help; the save handler needs more than two
                // children and reads the input at index 1, so this order must not change.
                relativeLayout.addView(labelView)
                if(meta.options!!.length > 0){
                    relativeLayout.addView(metaInputSpinner)
                }else {
                    relativeLayout.addView(metaInputEdit)
                }
                relativeLayout.addView(metaInputHelpView)
                metaContainer!!.addView(relativeLayout, relativeLayoutLP)
            }
            // The save button appears once there is at least one field; nothing in this method
            // hides it again.
            if(metasFromDB.size > 0){
                buttonSave!!.visibility = View.VISIBLE
            }
        }
    }
    /**
     * Draws the stored form right away, then refreshes it from the server over the socket. Any
     * failure along the way shows an error and leaves the refresh button visible so the user can
     * retry.
     */
    private fun populateMetas(){
        try{
            populateMetasFromDB()
            // With no local fields yet, the loading overlay and its spinner cover the empty form
            // until the server answers; the refresh button is hidden meanwhile.
            if(UserMeta(this@ApplicationFormActivity).getAll().size == 0) {
                val layoutLoading = findViewById<RelativeLayout>(R.id.loadingWrapper)
                layoutLoading.visibility = View.VISIBLE
                val loadingProgress = findViewById<ProgressBar>(R.id.localProgressBar)
                loadingProgress.visibility = View.VISIBLE
                val refreshButton = findViewById<Button>(R.id.refreshApplication)
                refreshButton.visibility = View.GONE
            }
            // Only read for customers, whose sub_type comes from their current location.
            val currentLocation = CurrentLocation(this)
            val socketData = JSONObject()
            socketData.put("uid", user!!.user_id)
            socketData.put("api_token", user!!.api_token)
            // Customers send the sub_type of their current location; every other user type sends
            // the one stored on the user.
            if(user!!.user_type.equals("customer")) {
                socketData.put("sub_type", currentLocation.sub_type)
            }else{
                socketData.put("sub_type", user!!.sub_type)
            }
            // A disconnected socket fails at once with the internet error instead of queueing the
            // request.
            if(socket!!.connected()) {
                socket!!.emit("get_user_metas", socketData, Ack {
                    // The acknowledgement must carry exactly two values, a success Boolean and
                    // then the field list; any other count is reported as a connection error.
                    if (it.size == 2) {
                        if (it[0] as Boolean) {
                            // The list is turned into a string and parsed again, so it can arrive
                            // either as a JSON string or as an array object whose text is JSON.
                            val metas = JSONArray("${it[1]}")
                            for(i in 0 until metas.length()){
                                // Every entry needs the keys k, v, t, d, p, o and r, read as the
                                // key, value, title, description, comma-separated options, order
                                // and required flag; getString and getInt throw when one is
                                // missing.
                                val metaKey = metas.getJSONObject(i).getString("k")
                                val metaValue = metas.getJSONObject(i).getString("v")
                                val metaTitle = metas.getJSONObject(i).getString("t")
                                val metaDesc = metas.getJSONObject(i).getString("d")
                                val metaOptions = metas.getJSONObject(i).getString("p")
                                val metaOrder = metas.getJSONObject(i).getInt("o")
                                val metaRequired = metas.getJSONObject(i).getInt("r")
                                // Upserts by key, writing the same seven values whether the row
                                // exists or not; local rows whose keys are absent from this list
                                // are left in place.
                                val meta = UserMeta(this)
                                meta.key = "$metaKey"
                                if(meta.exists()){
                                    meta.value = "$metaValue"
                                    meta.title = "$metaTitle"
                                    meta.desc = "$metaDesc"
                                    meta.options = metaOptions
                                    meta.order = metaOrder
                                    meta.required = metaRequired
                                    meta.update()
                                }else{
                                    meta.value = "$metaValue"
                                    meta.title = "$metaTitle"
                                    meta.desc = "$metaDesc"
                                    meta.options = metaOptions
                                    meta.order = metaOrder
                                    meta.required = metaRequired
                                    meta.insert()
                                }
                            }
                            // Redraws only after every row from the list has been saved.
                            populateMetasFromDB()
                            runOnUiThread {
                                // Both this block and the redraw above run through runOnUiThread,
                                // so this check comes after the rows have been rebuilt.
                                if (UserMeta(this@ApplicationFormActivity).getAll().size == 0) {
                                    // An empty list from the server keeps the overlay up but swaps
                                    // its spinner for the refresh button.
                                    val layoutLoading = findViewById<RelativeLayout>(R.id.loadingWrapper)
                                    layoutLoading.visibility = View.VISIBLE
                                    val loadingProgress =
                                        findViewById<ProgressBar>(R.id.localProgressBar)
                                    loadingProgress.visibility = View.GONE
                                    val refreshButton = findViewById<Button>(R.id.refreshApplication)
                                    refreshButton.visibility = View.VISIBLE
                                } else {
                                    val layoutLoading = findViewById<RelativeLayout>(R.id.loadingWrapper)
                                    layoutLoading.visibility = View.GONE
                                    val loadingProgress =
                                        findViewById<ProgressBar>(R.id.localProgressBar)
                                    loadingProgress.visibility = View.GONE
                                    val refreshButton = findViewById<Button>(R.id.refreshApplication)
                                    refreshButton.visibility = View.GONE
                                }
                            }
                        } else {
                            // The server answered but reported failure in the first value.
                            Functions.showError("Oops, something went wrong, please try again!", this)
                            showRefresh()
                        }
                    } else {
                        Functions.showInternetError(this)
                        showRefresh()
                    }
                })
            } else {
                Functions.showInternetError(this)
                showRefresh()
            }
        } catch (e: java.lang.Exception) {
            // Catches failures raised before the request goes out, such as a null user or socket
            // or an error while building the payload.
            Functions.showInternetError(this)
            showRefresh()
        }
    }

    /** Swaps the overlay's spinner for the refresh button, so that a failed load can be retried. */
    private fun showRefresh() = runOnUiThread {
        // The visibility of loadingWrapper itself is left as it was.
        findViewById<ProgressBar>(R.id.localProgressBar).visibility = View.GONE
        findViewById<Button>(R.id.refreshApplication).visibility = View.VISIBLE
    }
}
