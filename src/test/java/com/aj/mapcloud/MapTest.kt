/*
 * Drives the customer's map screen end to end against the test server. A taxi and a mechanic
 * report positions in a per-test town. map() logs the customer in, grants fine location, starts
 * MainActivity and feeds it a GPS fix, which brings both providers onto the map as markers tagged
 * with their account ids. The tests then cover the sidebar type filter, a provider moving and
 * hiding, unknown service types being dropped, listener cleanup when a second map is destroyed,
 * and the request, cancel and directions actions on a provider's PointActivity. marker() looks
 * providers up and relies on map() having run first.
 */
package com.aj.mapcloud

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar
import com.aj.mapcloud.Harness.next
import com.aj.mapcloud.Harness.shows
import com.aj.mapcloud.Harness.tap
import com.aj.mapcloud.Harness.until
import com.aj.mapcloud.database.models.PointEntity
import com.aj.mapcloud.database.models.Request
import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The customer's map and a provider's details. */
@RunWith(RobolectricTestRunner::class)
class MapTest : ServerTest() {

    private val taxi = Harness.Account("service", "taxi")
    private val mechanic = Harness.Account("service", "mechanic")
    private val customer = Harness.Account("customer")
    // Each test's own town, far from the others' providers
    private val lat = Harness.town()

    /**
     * Both providers are placed before any map exists, so the first point list the customer's map
     * asks for already holds them. The mechanic sits 0.003 degrees of latitude north of the taxi.
     */
    init {
        taxi.emit("update_user_location", "lat" to "$lat", "lng" to "79.8612", "sub_type" to "taxi")
        mechanic.emit("update_user_location", "lat" to "${lat + 0.003}", "lng" to "79.86", "sub_type" to "mechanic")
    }

    /** The customer's map after a location fix near both providers. */
    private fun map(): MainActivity {
        // Logging in and granting fine location come before MainActivity is built, so the activity
        // starts as a signed-in customer with location access.
        customer.logInOnDevice()
        shadowOf(Harness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = lat + 0.001
        fix.longitude = 79.8610
        fix.time = System.currentTimeMillis()
        // The fix is 0.001 degrees north of the taxi and 0.002 degrees south of the mechanic,
        // which puts both providers near the customer. The shadow LocationManager passes the fix
        // to the registered location listeners.
        shadowOf(main.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        // mMap may still be null just after setup, hence the safe calls. The wait ends once
        // exactly two markers exist.
        until("both providers on the map") { main.mMap?.markers?.size == 2 }
        return main
    }

    /**
     * Markers carry the provider's account id as their tag. first throws if no marker matches, so
     * callers wait for the markers before calling this.
     */
    private fun marker(main: MainActivity, account: Harness.Account) = main.mMap!!.markers.first { it.tag == account.id }

    @Test
    fun customerSeesNearbyProvidersFiltersAndFollowsThem() {
        val main = map()
        // The taxi's marker sits exactly at the coordinates it emitted in init, not at the
        // customer's fix.
        assertEquals(LatLng(lat, 79.8612), marker(main, taxi).position)

        main.findViewById<View>(R.id.sideBarButton).performClick()
        // Sidebar entries are found by their view tag, here the service type. After the filter
        // applies, the sidebar's progress indicator must also be gone.
        main.findViewById<LinearLayout>(R.id.sideBarViewContainer).findViewWithTag<View>("mechanic").performClick()
        until("only the mechanic") { main.mMap!!.markers.map { it.tag } == listOf(mechanic.id) }
        assertEquals(View.GONE, main.findViewById<View>(R.id.sideBarProgress).visibility)

        main.findViewById<View>(R.id.sideBarButton).performClick()
        // The entry tagged all brings every provider type back.
        main.findViewById<LinearLayout>(R.id.sideBarViewContainer).findViewWithTag<View>("all").performClick()
        until("both again") { main.mMap!!.markers.size == 2 }

        // The new position is 0.002 degrees north and 0.0018 degrees east of the taxi's start.
        taxi.emit("update_user_location", "lat" to "${lat + 0.002}", "lng" to "79.863", "sub_type" to "taxi")
        until("the taxi to move") {
            // Each poll advances the main looper by one second, so delayed main-thread work that
            // moves the marker gets to run.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            marker(main, taxi).position == LatLng(lat + 0.002, 79.863)
        }
        // The move is also written to the local point store: an entity keyed by the taxi's id
        // reads back the new latitude after exists().
        assertEquals("${lat + 0.002}", PointEntity(main).apply { rid = taxi.id; exists() }.lat)

        // Lets the map's retry of its first, empty point list come back before the taxi hides
        repeat(3) {
            // The three rounds give 18 seconds of main-looper time and about 0.9 seconds of real
            // time.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            Thread.sleep(300)
        }
        // The taxi sends the hide request itself. The map must then drop its marker.
        taxi.emit("update_user_hideme", "is_hidden" to 1)
        until("the taxi to hide") { main.mMap!!.markers.none { it.tag == taxi.id } }
    }

    @Test
    fun unknownServiceTypesStayOffAndAClosedMapStopsListening() {
        val main = map()
        // From the socket's thread, as the points arrive
        Thread { main.populatePointsToMap(JSONArray("""[{"i":"odd","t":$lat,"g":79.86,"n":"Odd","s":"plumber","v":0,"r":0}]""")) }.apply { start(); join() }
        // Runs the main-thread work posted by the background call before the markers are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, main.mMap!!.markers.size)

        val socket = Harness.app.socket!!
        val locations = shadowOf(main.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Snapshot of the socket listeners for user_map_locations and of the location update
        // listeners, taken while only the first map is alive.
        val before = socket.listeners("user_map_locations").size to locations.locationUpdateListeners.size
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A second map adds exactly one socket listener.
        until("the second map's listeners") { socket.listeners("user_map_locations").size == before.first + 1 }
        second.pause().stop().destroy()
        // Once the second map is paused, stopped and destroyed, both counts are back to the
        // snapshot. Destroying a map removes what it registered, while the first map keeps its own
        // listeners.
        assertEquals(before, socket.listeners("user_map_locations").size to locations.locationUpdateListeners.size)
    }

    @Test
    fun customerRequestsAndCancelsFromAProvidersDetails() {
        taxi.emit("get_point_by_id", "pid" to taxi.id)
        // An empty id saves a new price. The details screen later shows it as 150.0 per Hour: the
        // amount as a decimal, then per and the unit.
        Harness.rest("/user/save/price", mapOf("id" to "", "price" to "150", "currency" to "LKR", "unit" to "Hour", "extra_info" to "per ride", "is_avg_price" to 0, "is_discount" to 0), taxi.token)
        // meta_data is sent as JSON text. Its plate value must reach the details screen.
        Harness.rest("/user/save/meta", mapOf("meta_data" to """{"vehicle":"Van","plate":"CAB-1234"}"""), taxi.token)
        val main = map()
        main.onMarkerClick(marker(main, taxi))
        // Tapping the taxi's marker starts PointActivity, which is built from the intent main
        // started.
        val point = next<PointActivity>(main).get()
        until("the details") { shows(point, taxi.name) && shows(point, "150.0 per Hour") && shows(point, "CAB-1234") }
        // The taxi has no reviews yet, so the rating bar shows zero.
        assertEquals(0f, point.findViewById<RatingBar>(R.id.pointRating).rating)

        point.findViewById<View>(R.id.pointActionRequest).performClick()
        until("the request") { point.findViewById<View>(R.id.pointActionCancel).visibility == View.VISIBLE }
        // The taxi receives the request by push. Its u field is the customer's id, and its i field
        // is the request id used to look up the local copy, which is stored with status "0".
        val sent = taxi.nextPush("receive_requests").getJSONObject(0)
        assertEquals(customer.id, sent.getString("u"))
        assertEquals("0", Request(point).apply { rid = sent.getString("i"); exists() }.status)

        point.findViewById<View>(R.id.pointActionCancel).performClick()
        until("the question") { shows(point, "Do you want to cancel the request?") }
        // Cancelling asks for confirmation first. Tapping Cancel confirms it, and the taxi is then
        // pushed status 2.
        tap(point, "Cancel")
        until("the cancellation") { point.findViewById<View>(R.id.pointActionRequest).visibility == View.VISIBLE }
        assertEquals(2, taxi.nextPush("updated_request_status").getJSONObject(0).getInt("s"))

        point.findViewById<View>(R.id.directionButton).performClick()
        // While no app handles geo links, the directions button only shows a message.
        assertTrue(shows(point, "Please install google maps."))
        // Registers an activity under the maps package that accepts VIEW intents with the geo
        // scheme in the default category, so the second tap can start it.
        val maps = ComponentName("com.google.android.apps.maps", "Maps")
        shadowOf(point.packageManager).addActivityIfNotPresent(maps)
        shadowOf(point.packageManager).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("geo")
        })
        point.findViewById<View>(R.id.directionButton).performClick()
        // The started intent carries the taxi's position as geo:lat,lng. Here that is its init
        // position, since the taxi does not move in this test.
        assertEquals("geo:$lat,79.8612", shadowOf(point).nextStartedActivity.data.toString())
    }
}
