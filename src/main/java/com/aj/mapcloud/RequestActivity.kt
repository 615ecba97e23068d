/*
 * Shows one stored request to the provider and moves its status through the server. onCreate loads
 * the request named by the "rid" extra, closes the screen if no such request is stored, and then
 * binds the views. statusChange derives the label and the visible buttons from request.status.
 * updateStatus emits the chosen code over the socket. Only after the server acknowledges does it
 * write the new status into the same request object and the local row, then redraw. The one
 * request instance is both what the screen shows and what gets updated, so the two never diverge.
 */
package com.aj.mapcloud

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.aj.mapcloud.database.models.Request
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.Functions
import io.socket.client.Ack
import org.json.JSONObject

/**
 * The provider's side of a request: accept (1) or decline (2) a pending one, complete (3) a
 * confirmed one. It expects the extras "rid" (the request), "pid" (the customer) and "address".
 */
class RequestActivity : AppCompatActivity() {

    private lateinit var user: User
    private lateinit var request: Request
    /**
     * Read once from the extras and sent as "pid" with every status update; it is null if the
     * extra is missing.
     */
    private var pid: String? = ""
    private lateinit var requestStatus: TextView
    private lateinit var requestAccept: Button
    private lateinit var requestDecline: Button
    private lateinit var requestComplete: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request)

        user = User(this)
        pid = intent.getStringExtra("pid")
        request = Request(this)
        request.rid = intent.getStringExtra("rid")
        // With no stored request for this rid the screen closes; the return keeps the rest of
        // onCreate, which reads request fields, from running.
        if (!request.exists()) {
            finish()
            return
        }

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
        }

        findViewById<TextView>(R.id.titleText).text = "Request"
        findViewById<TextView>(R.id.requestName).text = request.point_name
        findViewById<RatingBar>(R.id.requestRating).rating = request.rating!!.toFloat()
        findViewById<TextView>(R.id.requestAddress).text = intent.getStringExtra("address")
        requestStatus = findViewById(R.id.requestStatus)
        requestAccept = findViewById(R.id.requestAccept)
        requestDecline = findViewById(R.id.requestDecline)
        requestComplete = findViewById(R.id.requestComplete)

        requestAccept.setOnClickListener { updateStatus(1) }
        requestDecline.setOnClickListener { updateStatus(2) }
        requestComplete.setOnClickListener { updateStatus(3) }

        // Must run after the four views are bound, because it sets their visibility.
        statusChange()

        Functions.setFont(findViewById<TextView>(R.id.titleText), this, "M")
        Functions.setFont(findViewById<TextView>(R.id.requestName), this, "M")
        Functions.setFont(findViewById<TextView>(R.id.requestAddress), this, "R")
        Functions.setFont(requestStatus, this, "R")
    }

    /**
     * Status "0" shows Accept and Decline, "1" shows only Complete, and any other value hides all
     * three. Any value other than "0" to "2" is labelled COMPLETED. For example, accepting sets
     * "1", which gives CONFIRMED with only Complete visible.
     */
    private fun statusChange() {
        requestAccept.visibility = if (request.status == "0") View.VISIBLE else View.GONE
        requestDecline.visibility = if (request.status == "0") View.VISIBLE else View.GONE
        requestComplete.visibility = if (request.status == "1") View.VISIBLE else View.GONE
        when (request.status) {
            "0" -> setStatus("PENDING", R.color.colorWaring)
            "1" -> setStatus("CONFIRMED", R.color.colorPrimary)
            "2" -> setStatus("CANCELLED", R.color.colorRed)
            else -> setStatus("COMPLETED", R.color.colorSuccess)
        }
    }

    private fun setStatus(text: String, color: Int) {
        requestStatus.text = text
        requestStatus.setTextColor(ContextCompat.getColor(this, color))
    }

    /**
     * Sends the new status the way PointActivity sends a cancel, and stores it once the server
     * agrees.
     */
    private fun updateStatus(status: Int) {
        // Without a socket the error is shown and nothing is sent, so no loading overlay is left
        // up.
        val socket = Functions.getSocket(application)
        if (socket == null) {
            Functions.showInternetError(this)
            return
        }
        // The overlay goes up before the emit; the ack stops it on success and on failure alike.
        Functions.startLoading(this)
        val jsonObj = JSONObject()
        jsonObj.put("uid", user.user_id)
        jsonObj.put("api_token", user.api_token)
        jsonObj.put("pid", pid)
        jsonObj.put("rid", request.rid)
        jsonObj.put("status", status)
        // The ack runs on the socket's thread, which is why the redraw below is posted to the UI
        // thread.
        socket.emit("request_status_update", jsonObj, Ack { args ->
            Functions.stopLoading(this)
            // Only a first ack argument of true counts as success. A refusal leaves both the
            // stored status and the screen unchanged.
            if (args.isNotEmpty() && args[0] as Boolean) {
                // Stored as a string, e.g. 1 becomes "1", which is the form statusChange compares
                // against.
                request.status = status.toString()
                request.update()
                runOnUiThread { statusChange() }
            } else {
                Functions.showError("Oops, something went wrong, please try again!", this)
            }
        })
    }
}
