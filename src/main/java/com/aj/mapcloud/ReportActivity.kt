/*
 * Lets the user report the point given by the "id" extra with a typed reason, sending it to a
 * server over a socket. onCreate loads the PointEntity by that rid, fills the title and prompt
 * from its name and sub_type, and wires up the report button. The button checks for a reason,
 * shows a loading indicator and emits "report_user_by_id". Loading stops in every outcome: an ack,
 * a disconnected socket or an exception. On success an alert appears, and clicking or hiding it
 * closes the activity.
 */
package com.aj.mapcloud

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import com.aj.mapcloud.database.models.PointEntity
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.Functions
import com.tapadoo.alerter.OnHideAlertListener
import io.socket.client.Ack
import io.socket.client.Socket
import org.json.JSONObject

class ReportActivity : AppCompatActivity() {

    private lateinit var backButton: AppCompatImageButton
    lateinit var point: PointEntity
    private lateinit var reportTitle: TextView
    private lateinit var reportText: TextView
    private lateinit var reportReason: EditText
    private lateinit var reportAction: Button
    /**
     * These are copied from the loaded point in onCreate and used for the request and the
     * on-screen text.
     */
    var pid: String? = ""
    var sub_type: String? = ""
    var name: String? = ""
    var socket: Socket? = null
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        socket = Functions.getSocket(application)
        user = User(this)

        pid = intent.getStringExtra("id")
        point = PointEntity(this)
        point.rid = pid
        // finish() does not return from onCreate, so the steps below still run.
        if (!point.exists()) {
            finish()
        }
        sub_type = point.sub_type
        name = point.name

        backButton = findViewById(R.id.backButton)
        backButton.setOnClickListener {
            finish()
            overridePendingTransition(
                android.R.anim.fade_in,
                R.anim.slide_out_left
            )
        }
        reportReason = findViewById(R.id.reportReason)
        reportAction = findViewById(R.id.reportAction)
        reportTitle = findViewById(R.id.reportTitle)
        // capitalize upper-cases only the first character, so a name of "bob" gives "Report Bob".
        // A null name would throw here.
        reportTitle.text = "Report ${name!!.capitalize()}"
        reportText = findViewById(R.id.reportText)
        // Dashes become spaces, so a sub_type of "tow-truck" reads "Do you want to report this tow
        // truck user?".
        reportText.text = "Do you want to report this ${sub_type!!.replace("-", " ")} user?"
        reportAction.setOnClickListener {
            // Only an empty field is rejected, so a reason made of spaces is still sent.
            if (reportReason.text.isEmpty()) {
                Functions.showError("Please enter your reason.", this)
            } else {
                try {
                    Functions.startLoading(this)
                    val json = JSONObject()
                    json.put("uid", user.user_id)
                    json.put("api_token", user.api_token)
                    json.put("pid", pid)
                    json.put("reason", reportReason.text)
                    if (socket!!.connected()) {
                        // The reply is expected to carry a single boolean success flag.
                        socket!!.emit("report_user_by_id", json, Ack { args ->
                            Functions.stopLoading(this)
                            if (args.size == 1) {
                                val state = args[0] as Boolean
                                if (state) {
                                    // The success alert is chained from its builder, and both a
                                    // click and hiding it close the activity with the same
                                    // transition, so the user leaves either way.
                                    Functions.showSuccessWithOut(
                                        "Thanks, we will review your request.",
                                        this@ReportActivity
                                    ).setOnClickListener {
                                        finish()
                                        overridePendingTransition(
                                            android.R.anim.fade_in,
                                            R.anim.slide_out_left
                                        )
                                    }.setOnHideListener(object : OnHideAlertListener {
                                        override fun onHide() {
                                            finish()
                                            overridePendingTransition(
                                                android.R.anim.fade_in,
                                                R.anim.slide_out_left
                                            )
                                        }
                                    }).show()
                                } else {
                                    Functions.showError(
                                        "Oops, something went wrong, please try again!",
                                        this@ReportActivity
                                    )
                                }
                            } else {
                                // Any argument count other than one is treated as a connectivity
                                // failure.
                                Functions.showInternetError(this@ReportActivity)
                            }
                        })
                    } else {
                        Functions.stopLoading(this)
                        Functions.showInternetError(this)
                    }
                } catch (e: Exception) {
                    // Catches errors while building or emitting the request and clears the loading
                    // indicator.
                    Functions.stopLoading(this)
                    Functions.showInternetError(this)
                }
            }
        }
        setFonts()
    }

    /**
     * Each view gets a font through Functions.setFont using the given style code.
     */
    private fun setFonts() {
        Functions.setFont(reportTitle, this, "R")
        Functions.setFont(reportText, this, "L")
        Functions.setFont(reportReason, this, "R")
        Functions.setFont(reportAction, this, "M")
    }

}
