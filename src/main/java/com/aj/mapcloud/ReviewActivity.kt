/*
 * Lets the user rate a point and records the vote. onCreate reads the request id from the "rid"
 * extra and the point id from the "id" extra, loads the point through PointEntity to fill the
 * title and prompt, and wires the button to emit the rating over the shared socket. If the
 * acknowledgement is a single true value, the local Request row with that rid gets status "4" and
 * voted "1", and the screen closes. A false reply shows a retry message, while any other reply
 * length or a thrown exception shows the connection error.
 */
package com.aj.mapcloud

import android.os.Bundle
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.aj.mapcloud.database.models.PointEntity
import com.aj.mapcloud.database.models.Request
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.Functions
import io.socket.client.Ack
import io.socket.client.Socket
import org.json.JSONObject

class ReviewActivity : AppCompatActivity() {
    /**
     * getStringExtra returns null for a missing extra, so rid and pid can be null even though they
     * start as empty strings.
     */
    var rid: String? = ""
    var pid: String? = ""
    var sub_type: String? = ""
    var name: String? = ""

    var point: PointEntity? = null
    var socket: Socket? = null
    private var user: User? = null

    private var reviewRating: RatingBar? = null
    private var reviewText: TextView? = null
    private var reviewTitle: TextView? = null
    private var reviewAction: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review)

        socket = Functions.getSocket(application)
        user = User(this)
        rid = intent.getStringExtra("rid")
        pid = intent.getStringExtra("id")

        point = PointEntity(this)
        // The "id" extra is placed in the entity's rid field before exists() is asked, and
        // sub_type and name are read from the entity after this check.
        point!!.rid = pid
        if (!point!!.exists()) {
            finish()
        }
        sub_type = point!!.sub_type

        name = point!!.name


        reviewRating = findViewById(R.id.reviewRating)
        reviewAction = findViewById(R.id.reviewAction)


        reviewTitle = findViewById(R.id.reviewTitle)
        // capitalize() upper-cases only the first character, so a name "cafe" gives "Review Cafe
        // Now!".
        reviewTitle!!.text = "Review ${name!!.capitalize()} Now!"

        reviewText = findViewById(R.id.reviewText)
        // Every dash becomes a space, so a sub_type "car-wash" reads "How was your car wash
        // experience?".
        reviewText!!.text =
            "How was your ${sub_type!!.replace("-", " ")} experience?"

        reviewAction!!.setOnClickListener {
            try {
                Functions.startLoading(this@ReviewActivity)
                val json = JSONObject()
                json.put("uid", user!!.user_id)
                json.put("api_token", user!!.api_token)
                json.put("pid", pid)
                json.put("rid", rid)
                // The RatingBar value is a float, so three and a half stars go out as 3.5.
                json.put("rating", reviewRating!!.rating)

                socket!!.emit("request_rating_update", json, Ack {
                    Functions.stopLoading(this)
                    // The acknowledgement is handled only when it has exactly one argument, and
                    // that argument is cast to Boolean.
                    if (it.size == 1) {
                        if (it[0] as Boolean) {
                            val request = Request(this)
                            request.rid = rid
                            if (request.exists()) {
                                // Both values are written as strings, matching the TEXT status and
                                // voted columns of the request table.
                                request.status = "4"
                                request.voted = "1"
                                request.update()
                            }
                            finish()
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        } else {
                            Functions.showError("Oops, something went wrong, please try again!", this)
                        }
                    } else {
                        Functions.showInternetError(this)
                    }
                })
            } catch (e: Exception) {
                // Failures while building the JSON or emitting show the same message as an
                // acknowledgement of the wrong length.
                Functions.showInternetError(this)
            }
        }

        setFonts()
    }

    private fun setFonts() {
        Functions.setFont(reviewTitle!!, this, "R")
        Functions.setFont(reviewText!!, this, "L")
        Functions.setFont(reviewAction!!, this, "M")
    }
}
