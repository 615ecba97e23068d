/*
 * Shows one stored point's details and lets the user request it, cancel that request, review it,
 * chat about it, report it or open it in Google Maps. onCreate reads the point from the local
 * database, builds the views and click handlers, then asks the server over the socket for fresh
 * prices, metas and rating. Each acknowledgement writes its results into the local models and
 * posts view changes through runOnUiThread. The pair point_status and point_request_id holds the
 * screen's request state. That state is loaded from the stored Request, changed by server acks and
 * by the updated_request_status listener, and turned by statusChange into the one visible action
 * button.
 */
package com.aj.mapcloud

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat

import com.aj.mapcloud.database.models.ChatList
import com.aj.mapcloud.database.models.CurrentLocation
import com.aj.mapcloud.database.models.PointEntity
import com.aj.mapcloud.database.models.PointMeta
import com.aj.mapcloud.database.models.PointPrice
import com.aj.mapcloud.database.models.Request
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.Functions
import com.aj.mapcloud.utils.MCApplication
import com.aj.mapcloud.utils.PriceViewAdapter
import com.tapadoo.alerter.Alerter
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator

import io.socket.client.Ack
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager

/**
 * Expects the intent extras "id", the point's key in the local PointEntity table, and "address",
 * which is shown exactly as given; if no point is stored for that id, the activity closes at once.
 */
class PointActivity : AppCompatActivity() {
    /**
     * Point id from the "id" extra; it is sent as "pid" in every socket call and passed on to the
     * review, report and chat screens.
     */
    var pid: String? = ""
    var sub_type: String? = ""
    var name: String? = ""
    private var address: String? = ""
    var rating: Float? = 0f
    var votes: Int? = 0
    var lat: Double? = 0.0
    var lng: Double? = 0.0
    /**
     * Request state shown on screen, where -1 means no request. statusChange maps 0, 1 and 3 to
     * their buttons and resets any other value to -1. It is set from the stored Request, from the
     * send_request and request_status_update acks, and from status events.
     */
    var point_status: Int? = -1
    /**
     * Server id of this point's current request, empty when there is none; cancelRequest needs it
     * non-empty at status 0 and sends it as "rid".
     */
    var point_request_id: String? = ""
    lateinit var pointRating: RatingBar
    lateinit var pointRatingText: TextView
    lateinit var pointVotes: TextView
    private lateinit var pointName: TextView
    private lateinit var pointAddress: TextView
    private lateinit var reportButton: AppCompatImageButton
    private lateinit var directionButton: AppCompatImageButton
    private lateinit var chatButton: AppCompatImageButton
    private lateinit var pointActionRequest: Button
    private lateinit var pointActionCancel: Button
    private lateinit var pointActionConfirm: Button
    private lateinit var pointActionReview: Button

    /**
     * Pages of the price pager; it starts with one placeholder and is replaced by a new list when
     * the server returns prices.
     */
    lateinit var prices: ArrayList<PointPrice>
    private lateinit var metaContainer: LinearLayout
    private lateinit var metaScrollView: ScrollView

    private lateinit var priceList: AutoScrollViewPager
    lateinit var dotsIndicator: SpringDotsIndicator

    private lateinit var backButton: AppCompatImageButton


    /**
     * Shared socket.io connection; every server call below is sent only if it is connected at the
     * moment of the call.
     */
    lateinit var socket: Socket
    // The status listener added in onCreate, taken off again in onDestroy.
    private var statusListener: Emitter.Listener? = null

    lateinit var user: User
    lateinit var point: PointEntity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point)

        // Takes the socket from Functions.getSocket and falls back to the application's own socket
        // field when that returns null.
        socket = Functions.getSocket(getApplication()!!) ?: (application as MCApplication).socket!!
        user = User(this)

        prices = ArrayList<PointPrice>()

        pid = intent.getStringExtra("id")

        // get sub type
        point = PointEntity(this)
        // The point must be loaded before any view setup. The return after finish stops the rest
        // of onCreate, so for a missing point no views are bound and no listener is added.
        point.rid = pid
        if (!point.exists()) {
            finish();
            return
        }

        sub_type = point.sub_type
        name = point.name
        // The address comes from the intent, not from the stored point.
        address = intent.getStringExtra("address")
        // The stored rating, lat and lng are converted here; a null in any of them throws because
        // of the !!.
        rating = point.rating!!.toFloat()
        votes = point.votes
        lat = point.lat!!.toDouble()
        lng = point.lng!!.toDouble()

        backButton = findViewById<AppCompatImageButton>(R.id.backButton)
        // Closes with a fade-in plus slide-out-left transition instead of the default one.
        backButton.setOnClickListener {
            finish()
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
        }

        pointName = findViewById<TextView>(R.id.pointName)
        pointAddress = findViewById<TextView>(R.id.pointAddress)

        pointRating = findViewById<RatingBar>(R.id.pointRating)
        pointRatingText = findViewById<TextView>(R.id.pointRatingText)
        pointVotes = findViewById<TextView>(R.id.pointVotes)

        pointName.text = name
        pointAddress.text = address
        pointRating.rating = rating!!
        // Formatted with two decimals in the default locale, so a rating of 4.5 shows as 4.50.
        pointRatingText.text = String.format("%.2f", rating)
        pointVotes.text = "from " + votes + " votes"

        pointActionRequest = findViewById<Button>(R.id.pointActionRequest)
        pointActionCancel = findViewById<Button>(R.id.pointActionCancel)
        pointActionConfirm = findViewById<Button>(R.id.pointActionConfirm)
        pointActionReview = findViewById<Button>(R.id.pointActionReview)

        // Acts only when no request is held (point_status -1); in any other state a click does
        // nothing.
        pointActionRequest.setOnClickListener {
            try {
                if (point_status == -1) {
                    Functions.startLoading(this)
                    var jsonObj = JSONObject()
                    jsonObj.put("uid", user.user_id)
                    jsonObj.put("api_token", user.api_token)
                    jsonObj.put("pid", pid)

                    // With the socket down, the internet error is shown and nothing is sent.
                    if (socket.connected()) {
                        socket.emit(
                            "send_request",
                            jsonObj,
                            Ack { args ->
                                Functions.stopLoading(this)
                                // The ack must carry exactly three values: a success flag, the new
                                // request id and its status as an Int. Any other count is shown as
                                // an internet error.
                                if (args.size == 3) {
                                    if (args[0] as Boolean) {
                                        val rid = args[1].toString()
                                        val status = args[2] as Int
                                        // The stored request gets the user's current location from
                                        // CurrentLocation, not the point's own lat and lng.
                                        val currentLocation = CurrentLocation(this)

                                        var request = Request(this)
                                        request.rid = rid
                                        // Existence is checked by the server's rid before the
                                        // fields are filled, so the same object is then updated or
                                        // inserted under that rid.
                                        var requestExists = request.exists()

                                        request.point_name = name
                                        request.point_id = pid
                                        request.status = status.toString()
                                        request.lat = currentLocation.lat.toString()
                                        request.lng = currentLocation.lng.toString()
                                        request.sub_type = sub_type
                                        request.rating = rating.toString()
                                        request.votes = votes.toString()

                                        if (requestExists) {
                                            request.update()
                                        } else {
                                            request.insert()
                                        }

                                        // The state is set before statusChange is posted, so the
                                        // UI thread reads the new values.
                                        point_request_id = rid
                                        point_status = status

                                        // The view change is posted with runOnUiThread because the
                                        // ack runs on the socket's own thread, not the main
                                        // thread.
                                        runOnUiThread(object : Runnable {
                                            override fun run() {
                                                statusChange()
                                            }
                                        })
                                    } else {
                                        Functions.showError(
                                            "Oops, something went wrong, please try again!",
                                            this
                                        )
                                    }

                                } else {
                                    Functions.showInternetError(this)
                                }

                            }
                        );
                    } else {
                        Functions.showInternetError(this)
                    }
                }
            } catch (e: Exception) {
                Functions.showInternetError(this)
            }
        }

        // The cancel button (status 0) and the confirm button (status 1) both open the same cancel
        // dialog.
        pointActionCancel.setOnClickListener {
            this@PointActivity.cancelRequest()
        }
        pointActionConfirm.setOnClickListener {
            this@PointActivity.cancelRequest()
        }
        // Visible only at status 3; it passes the point id and the current request id to
        // ReviewActivity.
        pointActionReview.setOnClickListener {
            var intent = Intent(this, ReviewActivity::class.java)
            intent.putExtra("id", pid)
            intent.putExtra("rid", point_request_id)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        reportButton = findViewById<AppCompatImageButton>(R.id.reportButton)
        reportButton.setOnClickListener {
            var intent = Intent(this, ReportActivity::class.java)
            intent.putExtra("id", pid)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        directionButton = findViewById<AppCompatImageButton>(R.id.directionButton)
        directionButton.setOnClickListener {
            try {
                val gmmIntentUri =
                    Uri.parse("geo:" + lat + "," + lng)
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                if (mapIntent.resolveActivity(packageManager) != null) {
                    startActivity(mapIntent)
                } else {
                    Functions.showError("Please install google maps.", this)
                }
            } catch (e: java.lang.Exception) {
                Functions.showInternetError(this)
            }

        }

        chatButton = findViewById<AppCompatImageButton>(R.id.chatButton)
        chatButton.setOnClickListener {
            try {
                var chatList = ChatList(this)
                chatList.point_id = pid
                // A chat already stored for this point opens directly with no server call;
                // otherwise start_chat is sent to create one.
                var chatExists = chatList.getByPointId()
                if (chatExists) {
                    var intent = Intent(this, ChatActivity::class.java)
                    intent.putExtra("rid", chatList.rid)
                    intent.putExtra("pid", chatList.point_id)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else {
                    Functions.startLoading(this)
                    var jsonObj = JSONObject()
                    jsonObj.put("uid", user.user_id)
                    jsonObj.put("api_token", user.api_token)
                    jsonObj.put("pid", pid)

                    if (socket.connected()) {
                        socket.emit(
                            "start_chat",
                            jsonObj,
                            Ack { args ->
                                Functions.stopLoading(this)
                                // Expects a success flag and the chat's rid. The chat row is
                                // stored with a zero badge before ChatActivity opens, so the next
                                // click takes the local path.
                                if (args.size == 2) {
                                    if (args[0] as Boolean) {
                                        var rid = args[1].toString()
                                        // Looked up by the returned rid so that a row already
                                        // stored under that rid is updated rather than inserted
                                        // again; both branches write the same fields.
                                        var chatList = ChatList(this)
                                        chatList.rid = rid
                                        if (chatList.exists()) {
                                            chatList.point_id = pid
                                            chatList.point_name = name
                                            chatList.sub_type = sub_type
                                            chatList.badge = 0
                                            chatList.update()
                                        } else {
                                            chatList.point_id = pid
                                            chatList.point_name = name
                                            chatList.sub_type = sub_type
                                            chatList.badge = 0
                                            chatList.insert()
                                        }
                                        var intent = Intent(this, ChatActivity::class.java)
                                        intent.putExtra("rid", rid)
                                        intent.putExtra("pid", pid)
                                        startActivity(intent)
                                        overridePendingTransition(
                                            android.R.anim.fade_in,
                                            android.R.anim.fade_out
                                        )
                                    } else {
                                        Functions.showError(
                                            "Oops, something went wrong, please try again!",
                                            this
                                        )
                                    }

                                } else {
                                    Functions.showInternetError(this)
                                }

                            }
                        );
                    } else {
                        Functions.showInternetError(this)
                    }
                }
            } catch (e: java.lang.Exception) {
                Functions.showInternetError(this)
            }

        }

        // Find the ViewPager in layout.xml
        priceList = findViewById<AutoScrollViewPager>(R.id.priceList)
        dotsIndicator = findViewById<SpringDotsIndicator>(R.id.dotsIndicator)
        metaScrollView = findViewById<ScrollView>(R.id.metaScrollView)
        metaContainer = findViewById<LinearLayout>(R.id.metaContainer)

        // A placeholder page is added so the pager and dots have one page before prices arrive; it
        // stays if the server sends none.
        var np = PointPrice()
        np.title = "No Prices"
        np.sub_title = "available"
        prices.add(np)
        // Create an adapter that shows one page per price
        var uAdapter = PriceViewAdapter(this, prices)

        // Set the adapter onto the view pager
        priceList.setAdapter(uAdapter)

        // The dots indicator is bound after the adapter is set, so it has pages to follow.
        dotsIndicator.setViewPager(priceList)

        val adapter = priceList.adapter
        adapter!!.notifyDataSetChanged()

        // Loads any stored request for this point so the right button shows before the server is
        // asked anything. The status is stored as text and parsed with toInt, so a null status
        // throws.
        var request = Request(this)
        request.point_id = pid
        var requestExists = request.getByPointId()
        if(requestExists){
            var status = request.status
            point_status = status!!.toInt()
            point_request_id = request.rid
        }

        statusChange()

        // A zero vote count hides the votes line; syncRating shows it again only if the server
        // reports more than zero votes.
        if (votes!! == 0) {
            pointVotes.visibility = View.GONE
        }

        // Each of these three calls sends its own socket request. Their acks can arrive in any
        // order, and each one updates different views.
        populatePrices()
        populateMetas()
        syncRating()

        // The listener is registered only if the socket is connected now; a connection made later
        // does not add it.
        if (socket.connected()) {
            statusListener = Emitter.Listener { args ->
                try {
                    // args[0] is read as a JSON array of objects, each holding "i", a request id,
                    // and "s", its new status. An event with no arguments shows an internet error.
                    if (args.size != 0) {
                        val arr = JSONArray(args[0].toString())
                        for (i in 0 until arr.length()) {
                            Log.e("it on json", arr.getJSONObject(i).toString())
                            val rid = arr.getJSONObject(i).getString("i")
                            val status = arr.getJSONObject(i).getInt("s")

                            // Every listed request that is stored locally gets its status updated,
                            // even one that belongs to another point.
                            var request = Request(this)
                            request.rid = rid
                            var requestExists = request.exists()

                            if(requestExists){
                                Log.e("sta", status.toString())
                                Log.e("sta point_id", request.point_id)
                                request.status = status.toString()
                                request.update()
                            }

                            // Only a stored request for this point changes the screen's state;
                            // among several, the last entry wins.
                            if (!requestExists || request.point_id != pid) continue
                            point_request_id = rid
                            point_status = status

                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    statusChange()
                                }
                            })
                        }
                    } else {
                        Functions.showInternetError(this)
                    }
                } catch (e: Exception) {
                    Functions.showInternetError(this)
                }


            }
            socket.on("updated_request_status", statusListener)
        }


        setFonts()
    }


    /**
     * Passes each fixed text and action button to Functions.setFont with a font code. The meta
     * rows set their own fonts when they are built.
     */
    private fun setFonts() {
        Functions.setFont(pointName, this, "M")
        Functions.setFont(pointAddress, this, "L")
        Functions.setFont(pointRatingText, this, "M")
        Functions.setFont(pointVotes, this, "M")
        Functions.setFont(pointActionRequest, this, "M")
        Functions.setFont(pointActionCancel, this, "M")
        Functions.setFont(pointActionConfirm, this, "M")
        Functions.setFont(pointActionReview, this, "M")
    }


    override fun onDestroy() {
        super.onDestroy()
        // Removes only this activity's listener, so other listeners on the same event of the
        // shared socket stay. It is null when the socket was not connected in onCreate or the
        // activity closed early.
        statusListener?.let { socket.off("updated_request_status", it) }
    }

    override fun onResume() {
        // Runs right after onCreate and again each time the screen returns, for example from
        // ReviewActivity or ChatActivity, so the state always follows the stored Request. With no
        // stored request, the state falls back to -1 and an empty id.
        super.onResume()
        var request = Request(this)
        request.point_id = pid
        var requestExists = request.getByPointId()
        if(requestExists){
            var status = request.status
            point_status = status!!.toInt()
            point_request_id = request.rid
        }else{
            point_status = -1
            point_request_id = ""
        }

        statusChange()
    }


    /**
     * Opens a confirmation alert only when a request can be cancelled: status 0 with a known
     * request id, or status 1. In any other state it does nothing. Choosing Cancel sends
     * request_status_update with status 2 and, on success, marks the stored request 2 and clears
     * the screen state.
     */
    private fun cancelRequest() {
        if ((point_status == 0 && point_request_id!!.length > 0) || point_status == 1) {
            try {
                // The alert is titled with the point name, so a null name throws here. If no
                // button is pressed, it disappears on its own after 2000 ms.
                Alerter.create(this)
                    .setTitle(name!!)
                    .setText("Do you want to cancel the request?")
                    .setIcon(R.drawable.question_mark)
                    .setDuration(2000)
                    .setBackgroundColorRes(R.color.colorRed)
                    .addButton(
                        "Cancel",
                        R.style.AlertButtonYes,
                        View.OnClickListener {
                            // The alert is cleared first so it does not stay on screen while the
                            // request runs.
                            Alerter.clearCurrent(this)
                            Functions.startLoading(this)
                            var jsonObj = JSONObject()
                            jsonObj.put("uid", user.user_id)
                            jsonObj.put("api_token", user.api_token)
                            jsonObj.put("pid", pid)
                            jsonObj.put("rid", point_request_id)
                            // Status 2 is the value this screen sends to cancel, and the stored
                            // row is set to 2 below to match.
                            jsonObj.put("status", 2)

                            if (socket.connected()) {

                                socket.emit(
                                    "request_status_update",
                                    jsonObj,
                                    Ack { args ->
                                        Functions.stopLoading(this)
                                        // Only the first value, the success flag, is checked, so
                                        // any non-empty ack is accepted.
                                        if (args.size != 0) {
                                            if (args[0] as Boolean) {

                                                var request = Request(this)
                                                request.rid = point_request_id
                                                var requestExists = request.exists()
                                                // A missing local row is skipped, but the screen
                                                // state is still cleared below.
                                                if(requestExists){
                                                    request.status = "2"
                                                    request.update()
                                                }

                                                // The state is reset to no request before
                                                // statusChange, which then shows the request button
                                                // again.
                                                point_request_id = ""
                                                point_status = -1

                                                runOnUiThread(object : Runnable {
                                                    override fun run() {
                                                        statusChange()
                                                    }
                                                })
                                            } else {
                                                Functions.showError(
                                                    "Oops, something went wrong, please try again!",
                                                    this
                                                )
                                            }

                                        } else {
                                            Functions.showInternetError(this)
                                        }

                                    }
                                );
                            } else {
                                Functions.showInternetError(this)
                            }
                        }
                    )
                    .addButton("No", R.style.AlertButtonNo, View.OnClickListener {
                        Alerter.clearCurrent(this)
                    })
                    .show()

            } catch (e: java.lang.Exception) {
                Functions.showInternetError(this)
            }
        }
    }

    /**
     * Shows one of the four action buttons based on point_status: 0 shows cancel, 1 shows confirm,
     * 3 shows review, and any other value shows request. The else branch also resets the state, so
     * status 2 or an unknown value leaves the screen as if no request existed, and a new request
     * can be sent. It touches views, so callers off the main thread post it with runOnUiThread.
     */
    fun statusChange() {
        when (point_status) {
            0 -> {
                pointActionRequest.visibility = View.GONE
                pointActionCancel.visibility = View.VISIBLE
                pointActionConfirm.visibility = View.GONE
                pointActionReview.visibility = View.GONE
            }
            1 -> {
                pointActionRequest.visibility = View.GONE
                pointActionCancel.visibility = View.GONE
                pointActionConfirm.visibility = View.VISIBLE
                pointActionReview.visibility = View.GONE
            }
            3 -> {
                pointActionRequest.visibility = View.GONE
                pointActionCancel.visibility = View.GONE
                pointActionConfirm.visibility = View.GONE
                pointActionReview.visibility = View.VISIBLE
            }
            else -> {
                pointActionRequest.visibility = View.VISIBLE
                pointActionCancel.visibility = View.GONE
                pointActionConfirm.visibility = View.GONE
                pointActionReview.visibility = View.GONE
                point_status = -1
                point_request_id = ""
            }
        }
    }

    /**
     * Sends get_point_by_id and reads "r" and "v" from the first element of the returned array. An
     * empty array, a false flag or a different argument count keeps the values from the local
     * point. The new values are shown but not written back to PointEntity, and any exception is
     * dropped.
     */
    private fun syncRating() {
        try {
            var jsonObj = JSONObject()
            jsonObj.put("uid", user.user_id)
            jsonObj.put("api_token", user.api_token)
            jsonObj.put("pid", pid)

            if (socket.connected()) {
                socket.emit(
                    "get_point_by_id",
                    jsonObj,
                    Ack { args ->
                        if (args.size == 2) {
                            if (args[0] as Boolean) {
                                val arr = JSONArray(args[1].toString())
                                if (arr.length() > 0) {
                                    val r = arr.getJSONObject(0).getDouble("r")
                                    val v = arr.getJSONObject(0).getInt("v")
                                    rating = r.toFloat()
                                    votes = v
                                    runOnUiThread(object : Runnable {
                                        override fun run() {
                                            pointRatingText.setText(
                                                String.format(
                                                    "%.2f",
                                                    rating
                                                )
                                            )
                                            pointRating.rating = rating!!
                                            pointVotes.text = "from ${votes} votes"
                                            // The votes line is only shown here, never hidden, so
                                            // a server count of 0 keeps the visibility that
                                            // onCreate set.
                                            if (votes!! > 0)
                                                pointVotes.visibility = View.VISIBLE
                                        }
                                    })
                                }
                            }
                        }
                    }
                )
            }

        } catch (e: Exception) {

        }
    }

    /**
     * Sends get_point_prices and turns each entry into a page. "p" is the price, "c" the currency,
     * "u" the unit, "a" the average flag, "d" the discount flag and "e" the sub title.
     */
    private fun populatePrices() {
        try {

            var jsonObj = JSONObject()
            jsonObj.put("uid", user.user_id)
            jsonObj.put("api_token", user.api_token)
            jsonObj.put("pid", pid)

            if (socket.connected()) {
                socket.emit(
                    "get_point_prices",
                    jsonObj,
                    Ack { args ->
                        if (args.size == 2) {
                            if (args[0] as Boolean) {
                                val data = JSONArray(args[1].toString())
                                // The placeholder list is replaced only when the server returns at
                                // least one price; an empty reply leaves "No Prices" in place. The
                                // shown adapter keeps the old list, so nothing it reads changes here.
                                if (data.length() > 0) {
                                    prices = ArrayList()
                                }
                                for (i in 0 until data.length()) {
                                    val price = data.getJSONObject(i).getDouble("p")
                                    val currency = data.getJSONObject(i).getString("c")
                                    val unit = data.getJSONObject(i).getString("u")
                                    val isAverage = data.getJSONObject(i).getInt("a")
                                    val isDiscount = data.getJSONObject(i).getInt("d")
                                    val sub_title = data.getJSONObject(i).getString("e")
                                    // A unit of None adds nothing; any other unit adds " per " and
                                    // the unit.
                                    val unit_text = if (unit != "None") " per ${unit}" else ""
                                    // The average flag takes priority over the discount flag, and
                                    // a discount ignores the unit. With p 12.5 and u kg: a=1 gives
                                    // "12.5 AVG per kg", d=1 with c "%" gives "12.5% OFF", d=1
                                    // with any other currency gives "12.5 OFF", and neither gives
                                    // "12.5 per kg". The price prints as a Double, so 10 shows as
                                    // 10.0.
                                    val title =
                                        if (isAverage == 1) "${price}" + " AVG" + unit_text
                                        else if (isDiscount == 1) {
                                            if (currency == "%") "${price}" + "% OFF" else "${price}" + " OFF"
                                        } else "${price}" + unit_text

                                    var np = PointPrice()
                                    np.title = title
                                    np.sub_title = sub_title
                                    prices.add(np)

                                }
                                // This is posted even for an empty reply; then the new adapter
                                // shows the same placeholder list.
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        // A fresh adapter is set and the dots are rebound, because
                                        // the prices may be in a new list since the first adapter
                                        // was created.
                                        val adapter = PriceViewAdapter(this@PointActivity, prices)
                                        priceList.setAdapter(adapter)
                                        dotsIndicator.setViewPager(priceList)
                                        adapter.notifyDataSetChanged()
                                    }
                                })

                            }
                        }
                    }
                )
            }

        } catch (e: Exception) {

        }
    }

    /**
     * Rebuilds the meta list from the local PointMeta rows of this point: the container is
     * emptied, then each row becomes a numbered card. It is called from onCreate and from socket
     * acks, and all of its work is posted to the UI thread. An exception stops the rebuild and is
     * dropped, leaving the cards added so far.
     */
    private fun populateMetasFromDB() {
        runOnUiThread(object : Runnable {
            override fun run() {
                try {
                    metaContainer.removeAllViews()
                    // Card numbers start at 1 and follow the order that getAllById returns.
                    var count = 1
                    var metaList = PointMeta(this@PointActivity)
                    for (meta in metaList.getAllById(pid!!)) {

                        var number = TextView(this@PointActivity)
                        // The number badge uses the same Functions.dbTOpx size for both width and
                        // height, so it is square; the margins are raw pixels, not converted.
                        val params_number = RelativeLayout.LayoutParams(
                            Functions.dbTOpx(this@PointActivity, 40f).toInt(),
                            Functions.dbTOpx(this@PointActivity, 40f).toInt()
                        )
                        params_number.setMargins(20, 5, 20, 5)
                        number.setLayoutParams(params_number)
                        // Generated ids are needed because the title and value are placed with
                        // RIGHT_OF and BELOW rules that refer to these ids.
                        number.setId(View.generateViewId())
                        number.setText(count.toString())
                        number.setTextSize(20f)
                        number.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
                        number.setTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.colorWhite
                            )
                        )
                        number.setBackground(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.meta_number
                            )
                        )
                        number.setOnClickListener {

                        }

                        Functions.setFont(number, this@PointActivity, "M")

                        var title = TextView(this@PointActivity)
                        val params_title = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        )
                        params_title.setMargins(10, 10, 0, 0)
                        params_title.addRule(RelativeLayout.RIGHT_OF, number.getId())
                        title.setLayoutParams(params_title)
                        title.setId(View.generateViewId())
                        title.setText(meta.title)
                        title.setTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.colorMediumGray
                            )
                        )
                        title.setTextSize(12f)

                        Functions.setFont(title, this@PointActivity, "R")

                        var value = TextView(this@PointActivity)
                        val params_value = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        )
                        params_value.setMargins(10, 0, 0, 0)
                        params_value.addRule(RelativeLayout.RIGHT_OF, number.getId())
                        params_value.addRule(RelativeLayout.BELOW, title.getId())
                        value.setLayoutParams(params_value)
                        value.setId(View.generateViewId())
                        // A missing value shows Not available; this covers an empty string and the
                        // text null.
                        if (meta.value!!
                                .length == 0 || meta.value
                                .equals(null) || meta.value.equals("null")
                        ) {
                            value.setText("Not available")
                        } else {
                            value.setText(meta.value)
                        }
                        value.setTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.colorBlack
                            )
                        )
                        value.setTextSize(16f)

                        Functions.setFont(value, this@PointActivity, "M")

                        // Each card is its own RelativeLayout at full width, added to
                        // metaContainer with 30 px side margins and a 10 px top margin.
                        var layout = RelativeLayout(this@PointActivity)
                        layout.setId(View.generateViewId())
                        val params_layout = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        params_layout.setMargins(30, 10, 30, 0)
                        layout.setLayoutParams(params_layout)
                        layout.setPadding(0, 0, 0, 10)
                        layout.setClickable(true)
                        layout.setOnClickListener {

                        }

                        layout.addView(number)
                        layout.addView(title)
                        layout.addView(value)

                        metaContainer.addView(layout, params_layout)

                        count += 1
                    }
                } catch (e: Exception) {

                }
            }
        })
    }

    /**
     * Shows the cached metas at once, then asks get_point_metas, keyed by point id and sub type,
     * for the current list and upserts each entry by key and point id. Entries the server no
     * longer sends stay in the local table and are still shown.
     */
    private fun populateMetas() {
        populateMetasFromDB()

        try {

            var jsonObj = JSONObject()
            jsonObj.put("uid", user.user_id)
            jsonObj.put("api_token", user.api_token)
            jsonObj.put("pid", pid)
            jsonObj.put("sub_type", sub_type)

            if (socket.connected()) {
                socket.emit(
                    "get_point_metas",
                    jsonObj,
                    Ack { args ->
                        if (args.size == 2) {
                            if (args[0] as Boolean) {
                                val data = JSONArray(args[1].toString())
                                for (i in 0 until data.length()) {
                                    val key = data.getJSONObject(i).getString("k")
                                    val title = data.getJSONObject(i).getString("t")
                                    val value = data.getJSONObject(i).getString("v")

                                    // check exists
                                    var meta = PointMeta(this)
                                    // A row is matched on key plus point id; insert and update
                                    // write the same title and value.
                                    meta.key = key
                                    meta.pid = pid
                                    val metaExists = meta.exists()
                                    if (metaExists) {
                                        meta.title = title
                                        meta.value = value
                                        meta.update()
                                    } else {
                                        meta.title = title
                                        meta.value = value
                                        meta.insert()
                                    }

                                    // The container is rebuilt after every single entry, so a
                                    // reply with three entries causes three rebuilds after the
                                    // first one from the database.
                                    populateMetasFromDB()

                                }
                            }
                        }
                    }
                )
            }

        } catch (e: Exception) {

        }
    }

}
