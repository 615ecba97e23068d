/*
 * Follows one request through both sides' screens against the test server. On the provider's side,
 * a request sent by the customer account opens RequestActivity from the provider's map. Its label
 * moves from PENDING to CONFIRMED to COMPLETED, or to CANCELLED on decline, while the customer
 * receives the numeric statuses 1, 3 and 2 by push. On the customer's side, each PointActivity
 * follows only its own request id and removes its status listener when destroyed. The map's
 * ViewPager card follows status pushes, and a review sets status 4 and shows up in the provider's
 * rating. Local Request rows store these statuses as strings.
 */
package com.aj.mapcloud

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RatingBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.aj.mapcloud.Harness.shows
import com.aj.mapcloud.Harness.started
import com.aj.mapcloud.Harness.until
import com.aj.mapcloud.database.models.Request
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A request from both sides: the provider answers, the customer follows it and reviews. */
@RunWith(RobolectricTestRunner::class)
class RequestTest : ServerTest() {

    private val provider = Harness.Account("service", "taxi")
    private val customer = Harness.Account("customer")

    /**
     * Reads the status label as plain text so it can be compared with the status names.
     */
    private fun status(activity: RequestActivity) = activity.findViewById<TextView>(R.id.requestStatus).text.toString()

    @Test
    fun providerAcceptsCompletesAndDeclines() {
        provider.logInOnDevice()
        val main = Harness.map()

        // Element 1 of the reply is the new request's id.
        val rid = customer.emit("send_request", "pid" to provider.id)[1].toString()
        // The provider's map starts RequestActivity itself when the request arrives.
        val request = started<RequestActivity>(main)
        assertEquals(customer.name, request.findViewById<TextView>(R.id.requestName).text.toString())
        assertEquals("PENDING", status(request))

        request.findViewById<View>(R.id.requestAccept).performClick()
        until("the acceptance") { status(request) == "CONFIRMED" }
        assertEquals(1, customer.nextPush("updated_request_status").getJSONObject(0).getInt("s"))
        request.findViewById<View>(R.id.requestComplete).performClick()
        until("the completion") { status(request) == "COMPLETED" }
        assertEquals(3, customer.nextPush("updated_request_status").getJSONObject(0).getInt("s"))
        // The local copy keyed by the request id holds "3" after completion.
        assertEquals("3", Request(request).apply { this.rid = rid; exists() }.status)

        customer.emit("send_request", "pid" to provider.id)
        val second = started<RequestActivity>(main)
        second.findViewById<View>(R.id.requestDecline).performClick()
        until("the refusal") { status(second) == "CANCELLED" }
        // A declined request hides the accept button.
        assertEquals(View.GONE, second.findViewById<View>(R.id.requestAccept).visibility)
        assertEquals(2, customer.nextPush("updated_request_status").getJSONObject(0).getInt("s"))
    }

    @Test
    fun pointScreenFollowsOnlyItsOwnRequestAndStopsListeningWhenClosed() {
        val other = Harness.Account("service", "mechanic")
        val user = customer.logInOnDevice()
        // Each call loads a provider's point, opens its details and sends a request. It then waits
        // for status 0 and a non-empty request id.
        fun request(account: Harness.Account): PointActivity {
            Harness.loadPoint(user, account)
            val point = Robolectric.buildActivity(PointActivity::class.java, Intent().putExtra("id", account.id)).setup().get()
            point.findViewById<View>(R.id.pointActionRequest).performClick()
            until("the request to ${account.name}") { point.point_status == 0 && point.point_request_id!!.isNotEmpty() }
            return point
        }
        val first = request(provider)
        val second = request(other)
        val socket = Harness.app.socket!!
        // Listener count taken while both detail screens are open.
        val listening = socket.listeners("updated_request_status").size

        // The mechanic confirms only the second request, so the first screen must stay at 0.
        other.emit("request_status_update", "pid" to customer.id, "rid" to second.point_request_id!!, "status" to 1)
        until("the confirmation") { second.point_status == 1 }
        assertEquals(0, first.point_status)

        // Building and destroying a third detail screen leaves the listener count unchanged.
        Robolectric.buildActivity(PointActivity::class.java, Intent().putExtra("id", provider.id)).setup().pause().stop().destroy()
        assertEquals(listening, socket.listeners("updated_request_status").size)
    }

    @Test
    fun customerFollowsTheRequestCardAndReviewsTheProvider() {
        customer.logInOnDevice()
        // The request is sent before the map opens, so the card has to come from existing requests
        // rather than from a push.
        val rid = customer.emit("send_request", "pid" to provider.id)[1].toString()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until("the map") { main.mMap != null }
        // The provider as the map's points arrive, which stores it for its details screen
        main.populatePointsToMap(JSONArray(customer.emit("get_point_by_id", "pid" to provider.id)[1].toString()))
        val cards = main.findViewById<ViewPager>(R.id.tabView)
        // The card pager becomes visible, showing PENDING and the provider's name.
        until("the request card") { cards.visibility == View.VISIBLE && shows(main, "PENDING") }
        assert(shows(main, provider.name))

        provider.emit("request_status_update", "pid" to customer.id, "rid" to rid, "status" to 1)
        until("the confirmation") { shows(main, "CONFIRMED") }
        provider.emit("request_status_update", "pid" to customer.id, "rid" to rid, "status" to 3)
        until("the completion") { shows(main, "COMPLETED") }

        Harness.app.socket!!.disconnect()
        // Collects every ImageButton under a view, depth first.
        fun buttons(view: View): List<ImageButton> = when (view) {
            is ImageButton -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
            else -> emptyList()
        }
        // The chat button is found by its chat_open drawable. Pressed while offline, it must leave
        // no loading indicator behind.
        buttons(cards).first { shadowOf(it.drawable).createdFromResId == R.drawable.chat_open }.performClick()
        assertFalse(Harness.loading(main))
        Harness.app.socket!!.connect()
        until("the app's socket") { Harness.app.socket!!.connected() }

        val point = Robolectric.buildActivity(PointActivity::class.java, Intent().putExtra("id", provider.id)).setup().get()
        point.findViewById<View>(R.id.pointActionReview).performClick()
        val review = started<ReviewActivity>(point)
        review.findViewById<RatingBar>(R.id.reviewRating).rating = 4f
        review.findViewById<View>(R.id.reviewAction).performClick()
        until("the review") { review.isFinishing }
        // Submitting a 4-star review sets the local request's status to "4".
        assertEquals("4", Request(review).apply { this.rid = rid; exists() }.status)

        provider.logInOnDevice()
        val providerMain = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A single 4-star vote shows on the provider's own map as 4.00, from 1 votes.
        until("the provider's own rating") { shows(providerMain, "4.00") && shows(providerMain, "from 1 votes") }
    }
}
