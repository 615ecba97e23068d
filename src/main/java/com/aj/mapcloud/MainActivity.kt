/*
 * Runs the app's main map screen. Launch extras go to handleFCMIntent, the map loads
 * asynchronously into mMap, and buttons and a side bar of sub type filters are wired up. A
 * main-looper runnable polls until the socket connects, then registers the socket listeners and
 * asks for active requests. Location fixes and filter taps are sent with update_user_location,
 * while "user_map_locations" events are drawn by populatePointsToMap. The maps points (Marker by
 * id) and pointsData (Point by id) share their keys and are cleared together. Marker work needs
 * onMapReady to have run first, and populateActiveRequests does nothing until mMap is set.
 */
package com.aj.mapcloud

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.aj.mapcloud.database.models.CurrentLocation
import com.aj.mapcloud.database.models.Point
import com.aj.mapcloud.database.models.PointEntity
import com.aj.mapcloud.database.models.Request
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.Functions.Companion.checkForIntro
import com.aj.mapcloud.utils.Functions.Companion.dbTOpx
import com.aj.mapcloud.utils.Functions.Companion.getAddress
import com.aj.mapcloud.utils.Functions.Companion.getDefaultLocation
import com.aj.mapcloud.utils.Functions.Companion.getDrawableByName
import com.aj.mapcloud.utils.Functions.Companion.getSocket
import com.aj.mapcloud.utils.Functions.Companion.getSubTypes
import com.aj.mapcloud.utils.Functions.Companion.handleFCMIntent
import com.aj.mapcloud.utils.Functions.Companion.setFont
import com.aj.mapcloud.utils.Functions.Companion.showInternetError
import com.aj.mapcloud.utils.Functions.Companion.slideView
import com.aj.mapcloud.utils.MCApplication
import com.aj.mapcloud.utils.ReviewTabAdapter
import com.aj.mapcloud.utils.TabViewAdapter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.logicbeanzs.carrouteanimation.CarMoveAnim
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator

import io.socket.client.Ack
import io.socket.emitter.Emitter

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONObject

import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager

/**
 * Serves as the map's ready callback and its marker click listener. onMapReady registers this
 * instance for marker clicks, so onMarkerClick receives every tap on a marker this screen adds.
 */
class MainActivity : AppCompatActivity(), OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener {

    private lateinit var locationManager: LocationManager
    /**
     * Becomes true once location updates have been requested and the my-location layer turned on.
     * checkLoginStatus reads it so that set-up happens at most once for this activity instance.
     */
    private var locationApproved = false
    /**
     * Stays null until onMapReady. Every marker and camera call either checks for null first or
     * sits inside a try block that swallows the failure.
     */
    var mMap: GoogleMap? = null
    private lateinit var signUpButton: Button
    /**
     * Replaced with a fresh User(this) in every onResume, so listeners and socket payloads read
     * whatever that instance holds at the moment they run.
     */
    lateinit var user: User
    /**
     * Tracks whether the side bar is expanded. The button toggle flips it, and closeSideBar sets
     * it back to false after a filter is chosen.
     */
    private var sideBarOpened = false
    /**
     * Maps a point or request id to the marker drawn for it. This map decides whether
     * populatePointsToMap adds a new marker or animates an existing one.
     */
    private lateinit var points: HashMap<String, Marker>
    /**
     * Holds the data behind each marker under the same keys as points. onMarkerClick looks entries
     * up by the marker's tag, so every marker added here must have a matching entry.
     */
    private lateinit var pointsData: HashMap<String, Point>
    private lateinit var tabView: AutoScrollViewPager
    private lateinit var dotsIndicator: SpringDotsIndicator
    private lateinit var menuUpButton: ImageButton
    private lateinit var sideBarButton: ImageButton
    private lateinit var sideBarView: ScrollView
    private lateinit var sideBarViewContainer: LinearLayout
    lateinit var tabViewReview: AutoScrollViewPager
    private lateinit var locationFab: ImageButton
    /**
     * Set by whichever centers the camera on the user first, checkLoginStatus or the location
     * listener. Once it is set, later fixes leave the camera where it is.
     */
    private var centeredToMyLocation = false
    private lateinit var messagesFab: ImageButton
    lateinit var messageBadge: TextView
    /**
     * Runs the socket polling runnable on the main thread. That runnable re-posts itself on this
     * handler every second until it finds a connected socket.
     */
    private lateinit var mainSocketHandler: Handler
    // The socket listeners this screen adds once connected, taken off again when it is destroyed.
    private val listening = HashMap<String, Emitter.Listener>()
    /**
     * Internal visibility lets other classes in this module read and set it. Nothing in this class
     * reads or writes it.
     */
    internal var deviceTokenSaved = false
    /**
     * Public and lateinit. Set in onCreate, then given one EmptyPointsRunnable built with this
     * activity.
     */
    lateinit var emptyPointsHandler: Handler

    /**
     * Sets up the screen: splits the launch extras, builds the user and the marker maps, requests
     * the map, wires every button and starts socket polling. Nothing here waits for the map; code
     * that needs mMap runs later from onMapReady or onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Log.e("MainActivity: ", "Init1")
        val data: HashMap<String, String> = HashMap()
        val intent = intent
        val extras = intent.extras
        var type = ""

        // Copies every extra except "type" into data as a string, and keeps "type" apart. Example:
        // extras {type=chat, id=5} give type "chat" and data {id="5"}. If there are no extras,
        // type stays empty and data stays empty.
        if (extras != null) {
            for (key in extras.keySet()) {

                val value = intent.extras?.get(key)
                if (key == "type") {
                    type = value.toString()
                } else {
                    data[key] = value.toString()
                }

                Log.e("MainActivity", "Key: $key Value: $value")
            }
        }
        // Receives the notification type and data before User or any view is set up. The final
        // true flag is passed through unchanged.
        handleFCMIntent(this@MainActivity, type, data, true)
        user = User(this)
        points = HashMap()
        pointsData = HashMap()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The map fragment must exist in activity_main, because the !! throws otherwise.
        // getMapAsync returns at once, and onMapReady runs later with the map.
        val fm = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        fm!!.getMapAsync(this)
        signUpButton = findViewById(R.id.buttonOpenSignUp)
        tabView = findViewById(R.id.tabView)
        tabViewReview = findViewById(R.id.tabViewReview)
        dotsIndicator = findViewById(R.id.dotsIndicator)
        menuUpButton = findViewById(R.id.menuUpButton)

        tabView.setBorderAnimation(true) // Set page transform
        tabView.setSlideBorderMode(AutoScrollViewPager.SlideBorderMode.TO_PARENT) // Set border mode
        // Turns off cycling, so the pager does not wrap from its last page back to its first.
        tabView.setCycle(false);

        tabViewReview.setBorderAnimation(true) // Set page transform
        tabViewReview.setSlideBorderMode(AutoScrollViewPager.SlideBorderMode.TO_PARENT) // Set border mode
        tabViewReview.setCycle(false);

        locationFab = findViewById(R.id.locationFab)
        // Re-centers the camera on the stored location at zoom 14. A coordinate of exactly 0.0
        // counts as no fix, so nothing happens until a real location has been stored.
        locationFab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Reads user.location when clicked, not when set up, so the button uses whatever
                // User instance onResume last loaded.
                val location = user.location!!
                if (location.lat != 0.0 && location.lng!! != 0.0) {
                    mMap!!.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                    LatLng(
                                            location.lat!!,
                                            location.lng!!
                                    ), 14.0f
                            )
                    )
                }
            }
        })

        messageBadge = findViewById(R.id.messageBadge)
        messagesFab = findViewById(R.id.messagesFab)
        messagesFab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Clears the unread count and saves it before opening the chat list, so the badge
                // stays hidden on return. checkLoginStatus hides the badge when badge is 0.
                user.badge = 0
                user.updateUser()
                messageBadge.text = "0"
                messageBadge.visibility = View.GONE
                val intent =
                        Intent(this@MainActivity, ChatListActivity::class.java)
                startActivity(intent)
                overridePendingTransition(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out
                )
            }
        })

        sideBarButton = findViewById(R.id.sideBarButton)
        sideBarView = findViewById(R.id.sideBarView)
        sideBarViewContainer = findViewById(R.id.sideBarViewContainer)
        signUpButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent =
                        Intent(
                                this@MainActivity,
                                SignUpActivity::class.java
                        )
                startActivity(intent)
                overridePendingTransition(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out
                )
            }
        })

        menuUpButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent =
                        Intent(
                                this@MainActivity,
                                SettingsActivity::class.java
                        )
                startActivity(intent)
                overridePendingTransition(
                        R.anim.slide_in_up,
                        android.R.anim.fade_out
                )
            }
        })

        // Toggles the filter side bar. Opening slides the button's right margin from minus
        // dbTOpx(20) to dbTOpx(80) and grows the bar's width from 0 to dbTOpx(100). Closing plays
        // both animations in reverse.
        sideBarButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!sideBarOpened) {
                    sideBarOpened = true
                    slideView(
                            sideBarButton,
                            -dbTOpx(
                                    this@MainActivity,
                                    20.0F
                            ).toInt(),
                            dbTOpx(this@MainActivity, 80.0F).toInt(),
                            "margin_right"
                    )
                    slideView(
                            sideBarView,
                            0,
                            dbTOpx(this@MainActivity, 100.0F).toInt(),
                            "width"
                    )
                    // While the bar is open, the button shows the "menu_right" drawable in place
                    // of the current filter's icon.
                    sideBarButton.setImageDrawable(
                            ContextCompat.getDrawable(
                                    applicationContext, getDrawableByName(this@MainActivity, "menu_right")
                            )
                    )

                } else {
                    sideBarOpened = false
                    slideView(
                            sideBarView,
                            dbTOpx(this@MainActivity, 100.0F).toInt(),
                            0,
                            "width"
                    )
                    slideView(
                            sideBarButton,
                            dbTOpx(this@MainActivity, 80.0F).toInt(),
                            -dbTOpx(
                                    this@MainActivity,
                                    20.0F
                            ).toInt(),
                            "margin_right"
                    )
                    // On close, the icon goes back to the chosen filter. An empty sub_type shows
                    // the "all" drawable; any other value is used directly as the drawable name.
                    val location = user.location!!
                    if (location.sub_type!!.isEmpty()) {
                        sideBarButton.setImageDrawable(
                                ContextCompat.getDrawable(
                                        applicationContext, getDrawableByName(this@MainActivity, "all")
                                )
                        )
                    } else {
                        sideBarButton.setImageDrawable(
                                ContextCompat.getDrawable(
                                        applicationContext, getDrawableByName(this@MainActivity, user.location!!.sub_type!!)
                                )
                        )
                    }

                }
            }
        })


        mainSocketHandler = Handler(Looper.getMainLooper())
        // Polls once a second until getSocket returns a connected socket. The four calls below run
        // on every pass, but each needs a connected socket to do anything. The pass that finds the
        // socket connected does not re-post, so the listeners in socketListners are registered
        // once, by that final pass.
        mainSocketHandler.post(object : Runnable {
            override fun run() {
                val socket = getSocket(application)
                if (socket == null) {
                    mainSocketHandler.postDelayed(this, 1000)
                } else {
                    if (!socket.connected()) {
                        mainSocketHandler.postDelayed(this, 1000)
                    }
                }
                socketListners()
                onResumeListners()
                checkActiveRequests()
                getActiveRequests()
            }
        })

        this.emptyPointsHandler = Handler(Looper.getMainLooper())
        // Posted once right away on the main looper. Any repeat depends on the runnable itself.
        emptyPointsHandler.post(EmptyPointsRunnable(this))

        setFonts()
    }

    /**
     * Applies the app font, by the "R" key, to the sign-up button only.
     */
    private fun setFonts() {
        val openSignUp: Button = findViewById(R.id.buttonOpenSignUp)
        setFont(openSignUp, this, "R")
    }

    /**
     * Refreshes state when the screen returns. checkLoginStatus runs first so views and location
     * match the reloaded user. populateActiveRequests then redraws from local Request rows at
     * once, while the two socket queries redraw again when their replies arrive.
     */
    override fun onResume() {
        super.onResume()
        user = User(this)
        checkLoginStatus()
        checkActiveRequests()
        populateActiveRequests()
        getActiveRequests()
        onResumeListners()
        // Asks Firebase for the instance id. TokenCompleteListener handles the result.
        val task = FirebaseInstanceId.getInstance().instanceId
        // Each resume adds a new listener to the instance id task.
        task.addOnCompleteListener(TokenCompleteListener(this))
    }

    /**
     * Stops location updates and removes each listener that socketListners stored in listening.
     * The events that onResumeListners subscribes to are not in that map; onResumeListners clears
     * them itself with socket.off before re-adding them.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationManager.removeUpdates(locationListener)
        listening.forEach { (event, listener) -> (application as MCApplication).socket?.off(event, listener) }
    }

    /**
     * Stores the map and draws the active requests now that mMap exists; they were skipped while
     * it was null. The camera goes to the user's stored location at zoom 14. If either coordinate
     * is 0.0, it goes to getDefaultLocation, and if that is null it stays where it is.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        populateActiveRequests()
        mMap!!.setOnMarkerClickListener(this)
        val location = user.location!!
        if (location.lat != 0.0 && location.lng!! != 0.0) {
            mMap!!.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                    location.lat!!,
                                    location.lng!!
                            ), 14.0f
                    )
            )
        } else {
            val def = getDefaultLocation(this@MainActivity)
            if (def != null) {
                mMap!!.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                def, 14.0f
                        )
                )
            }
        }
    }


    /**
     * Switches the UI between logged-in and logged-out, based on whether user_id is non-empty. For
     * a logged-in user it rebuilds the filter list, connects the socket, shows the badge and
     * starts location tracking. For a logged-out user it hides the controls and clears the
     * markers. The lint suppressions cover the location calls below, which throw SecurityException
     * without permission; the empty catch swallows that.
     */
    @SuppressLint("MissingPermission", "PotentialBehaviorOverride")
    fun checkLoginStatus() {
        if (user.user_id!!.isNotEmpty()) {
            signUpButton.visibility = View.GONE
            tabViewReview.visibility = View.VISIBLE
            dotsIndicator.visibility = View.VISIBLE
            menuUpButton.visibility = View.VISIBLE
            messagesFab.visibility = View.VISIBLE
            messageBadge.visibility = View.VISIBLE
            // Only customers get the filter side bar, and any other user_type hides it. The icon
            // is still set below from sub_type for every logged-in user.
            if (user.user_type == "customer") {
                sideBarView.visibility = View.VISIBLE
                sideBarButton.visibility = View.VISIBLE
            } else {
                sideBarView.visibility = View.GONE
                sideBarButton.visibility = View.GONE
            }
            val location = user.location!!
            if (location.sub_type!!.isNotEmpty()) {
                sideBarButton.setImageDrawable(
                        ContextCompat.getDrawable(
                                applicationContext, getDrawableByName(this, user.location!!.sub_type!!)
                        )
                )
            }
            startLoadFilterData()
            // Hands the current user to the application before connecting, so the shared socket
            // works for this account. If the application has no socket yet, no connection is
            // attempted here.
            val mcApp = application as MCApplication
            if (mcApp.socket != null) {
                mcApp.user = user
                if (!mcApp.socket!!.connected()) {
                    mcApp.socket!!.connect()
                }
            }
            // A zero badge hides the counter. Any other value, for example 3, shows "3".
            if (user.badge!! == 0) {
                messageBadge.text = "0"
                messageBadge.visibility = View.GONE
            } else {

                messageBadge.text = user.badge.toString()
                messageBadge.visibility = View.VISIBLE
            }
            try {
                val crta = Criteria()
                // Passing false to getBestProvider lets it return a disabled provider, which is
                // why isProviderEnabled is checked separately.
                val provider =
                        locationManager.getBestProvider(crta, false)
                if (provider != null && locationManager.isProviderEnabled(provider)) {

                        // When checkForIntro returns false, the permissions screen opens after
                        // 2000 ms. TimerTask runs on the Timer's own thread, not the main thread,
                        // and a new non-daemon Timer is created on each call.
                        if (!checkForIntro(this@MainActivity)) {
                            val timer = Timer("OpenPermissions", false)
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    val intent =
                                            Intent(
                                                    this@MainActivity,
                                                    PermissionsActivity::class.java
                                            )
                                    startActivity(intent)
                                    overridePendingTransition(
                                            android.R.anim.fade_in,
                                            android.R.anim.fade_out
                                    )
                                }
                            }, 2000L)
                        }

                    // locationApproved makes sure the set-up below completes only once, however
                    // many times onResume calls this.
                    if (!locationApproved) {
                        val crtb = Criteria()
                        val providerb =
                                locationManager.getBestProvider(crtb, false)
                        if (providerb != null && providerb.isNotEmpty() && locationManager.isProviderEnabled(
                                        providerb
                                )
                        ) {
                            locationManager.requestLocationUpdates(
                                    providerb,
                                    0,
                                    0f,
                                    locationListener
                            )
                            // This assumes onMapReady has already set mMap. If it has not, the
                            // exception is swallowed by the catch below, and as the flag is not
                            // set yet, a later resume tries again.
                            mMap!!.isMyLocationEnabled = true
                            locationApproved = true
                            // Uses the last known fix to store and send a position right away,
                            // before the listener gets its first update. If the provider has no
                            // cached fix, the stored location is left as it was.
                            val location = locationManager.getLastKnownLocation(providerb)
                            if (location != null) {
                                user.location!!.lat = location.latitude
                                user.location!!.lng = location.longitude
                                user.location!!.updateLocation()
                                populatePoints(user.location!!, false)
                            }
                            // Centers on the stored position even when no cached fix was found, as
                            // long as both coordinates are nonzero. It then marks the camera as
                            // centered so the listener will not move it again.
                            if (user.location!!.lat != 0.0 && user.location!!.lng!! != 0.0) {
                                centeredToMyLocation = true
                                mMap!!.animateCamera(
                                        CameraUpdateFactory.newLatLngZoom(
                                                LatLng(
                                                        user.location!!.lat!!,
                                                        user.location!!.lng!!
                                                ), 14.0f
                                        )
                                )
                            }
                        }
                    }
                } else {
                    // Reached when no provider exists or the best one is disabled. The permissions
                    // screen is scheduled after 2000 ms on every call that ends up here, including
                    // repeated resumes.
                    val timer = Timer("OpenPermissions", false)
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            val intent =
                                    Intent(this@MainActivity, PermissionsActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(
                                    android.R.anim.fade_in,
                                    android.R.anim.fade_out
                            )
                        }
                    }, 2000L)
                }
            } catch (e: Exception) {
            }
        } else {
            // Logged-out state: only the sign-up button stays visible, and every marker is removed
            // along with its data entry.
            signUpButton.visibility = View.VISIBLE
            tabView.visibility = View.GONE
            tabViewReview.visibility = View.GONE
            dotsIndicator.visibility = View.GONE
            menuUpButton.visibility = View.GONE
            sideBarButton.visibility = View.GONE
            sideBarView.visibility = View.GONE
            messagesFab.visibility = View.GONE
            messageBadge.visibility = View.GONE
            cleanAllMarkers()
        }
    }

    /**
     * Receives fixes from the requestLocationUpdates call in checkLoginStatus. A minimum time of 0
     * and a minimum distance of 0 mean every update the provider produces arrives here.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Log.e("location", "update")
            try {
                // A fix with either coordinate equal to 0.0 is ignored. Each valid fix is saved
                // through a new CurrentLocation and sent with loading false, so no progress
                // spinner is shown.
                if (location.latitude != 0.0 && location.longitude != 0.0) {
                    val crlocation = CurrentLocation(this@MainActivity)
                    crlocation.lat = location.latitude
                    crlocation.lng = location.longitude
                    crlocation.updateLocation()
                    populatePoints(crlocation, false)
                    // The camera follows only the first valid fix on the map, so later updates do
                    // not pull the view away from where the user has panned.
                    if (!centeredToMyLocation && mMap != null) {
                        centeredToMyLocation = true
                        mMap!!.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                        LatLng(
                                                location.latitude,
                                                location.longitude
                                        ), 14.0f
                                )
                        )
                    }
                }
            } catch (e: java.lang.Exception) {
            }
        }

        // These callbacks are left empty. The listener acts only on new fixes.
        override fun onStatusChanged(
                provider: String,
                status: Int,
                extras: Bundle
        ) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }


    /**
     * Removes every filter entry so startLoadFilterData can rebuild the list without duplicates.
     */
    private fun cleanSubTypes() {
        sideBarViewContainer.removeAllViews()
    }


    /**
     * Applies the chosen filter id. It refreshes the stored coordinates from the last known fix,
     * saves id as the location's sub_type, closes the bar, then clears the markers and asks for
     * points again with loading true. Tapping the "all" entry stores the string "all", not an
     * empty value, and shows the "all" icon.
     */
    private fun closeSideBar(id: String) {

        val crta = Criteria()
        val provider =
                locationManager.getBestProvider(crta, false)
        // This check does not ask whether the provider is enabled. When no fix is cached, the
        // previously stored coordinates are sent unchanged.
        if (provider != null && provider.isNotEmpty() ) {
            val location = locationManager.getLastKnownLocation(provider)
            if(location != null) {
                user.location!!.lat = location.latitude
                user.location!!.lng = location.longitude
            }

        }

        user.location!!.sub_type = id
        user.location!!.updateLocation()

        // Resets the flag before the close animations, so the next button tap opens the bar again.
        sideBarOpened = false

        sideBarButton.setImageDrawable(
                ContextCompat.getDrawable(
                        applicationContext, getDrawableByName(this, id)
                )
        )

        slideView(
                sideBarView,
                dbTOpx(this@MainActivity, 100.0F).toInt(),
                0,
                "width"
        )

        slideView(
                sideBarButton,
                dbTOpx(this@MainActivity, 80.0F).toInt(),
                -dbTOpx(
                        this@MainActivity,
                        20.0F
                ).toInt(),
                "margin_right"
        )

        // All markers are cleared before the new query, so points from the old filter do not stay
        // on the map next to those for the new one.
        cleanAllMarkers()
        populatePoints(user.location!!, true)
    }

    /**
     * Rebuilds the side bar with "all" first and then each value from getSubTypes, in order. The
     * container is emptied first, so calling this on every resume does not stack copies.
     */
    private fun startLoadFilterData() {
        var ss: MutableList<String> = mutableListOf("all")
        val sts = getSubTypes()
        for (s in sts) {
            ss.add(s)
        }
        cleanSubTypes()
        val sidebarMenuItem = R.drawable.sidebar_menu_item

        for (sub in ss) {
            val item = ImageView(this)
            val lpi = RelativeLayout.LayoutParams(
                    dbTOpx(this@MainActivity, 60.0F).toInt(),
                    dbTOpx(this@MainActivity, 60.0F).toInt()
            )
            // These margins are raw pixel values. Only the 60-unit icon size goes through dbTOpx.
            lpi.setMargins(
                    20, 5, 20, 0
            )
            // Generated ids are needed because the label is placed with RelativeLayout.BELOW,
            // which refers to the icon by its id.
            item.id = View.generateViewId()
            item.layoutParams = lpi
            item.setImageDrawable(
                    ContextCompat.getDrawable(
                            applicationContext,
                            getDrawableByName(this, sub)
                    )
            )
            item.scaleType = ScaleType.CENTER_INSIDE
            item.isClickable = true
            item.setBackgroundResource(sidebarMenuItem)
            // The icon and its wrapper carry the same tag and the same click action, so a tap on
            // the icon, its label or the padding applies the filter.
            item.tag = sub
            item.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    closeSideBar(v.tag.toString())
                }
            })
            val label = TextView(this)
            val lpl = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lpl.setMargins(
                    5,
                    0,
                    5,
                    0
            )
            lpl.addRule(RelativeLayout.BELOW, item.id)
            lpl.addRule(RelativeLayout.CENTER_HORIZONTAL)
            label.layoutParams = lpl
            label.id = View.generateViewId()
            // Builds the label by replacing underscores with spaces and upper-casing the first
            // character. For example, "car_wash" becomes "Car wash".
            label.text = sub.replace("_", " ")
                            .capitalize()
            label.setTextColor(
                    ContextCompat.getColor(
                            applicationContext,
                            R.color.colorGray
                    )
            )
            label.textSize = 10F
            val r = RelativeLayout(this)
            r.id = View.generateViewId()
            val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(
                    30, 0, 30, 0
            )

            r.layoutParams = lp
            r.isClickable = true
            r.tag = sub
            r.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    closeSideBar(v.tag.toString())
                }
            })
            r.addView(item)
            r.addView(label)
            sideBarViewContainer.addView(
                    r,
                    lp
            )
        }
    }

    /**
     * Asks the server for a point, sending the user's own id as pid, and RatingAck handles the
     * reply. Nothing is sent unless the socket is connected. A null socket throws at the !! and is
     * swallowed.
     */
    private fun syncRating() {
        try {
            val msg = JSONObject()
            msg.put("uid", user.user_id)
            msg.put("api_token", user.api_token)
            msg.put("pid", user.user_id)
            val socket = getSocket(application)!!
            if (socket.connected()) {
                socket.emit("get_point_by_id", msg, RatingAck(this))
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Removes each tracked marker, empties both maps and then clears the whole map. When points is
     * already empty the method does nothing, so mMap.clear() is skipped too.
     */
    private fun cleanAllMarkers() {
        try {
            if (points.size > 0) {
                for (entry in points.entries) {
                    entry.value.remove()
                }
                points.clear()
                pointsData.clear()
                mMap!!.clear()
            }
        } catch (e: Exception) {
            Log.e("E", "123");
        }
    }

    /**
     * Slides a marker from startPosition to endPosition using linear timing. Any duration under
     * 3000 ms is raised to 3000. For example, the 16 passed by populatePointsToMap becomes 3000
     * ms, and 5000 stays 5000.
     */
    private fun startMarkerAnimation(
            carMarker: Marker,
            googleMap: GoogleMap,
            startPosition: LatLng,
            endPosition: LatLng,
            duration: Int
    ) {
        val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
        // A duration of 0 is already covered by the under-3000 test, so it also becomes 3000.
        val dr: Int = if (duration == 0 || duration < 3000) {
            3000
        } else {
            duration
        }
        valueAnimator.duration = dr.toLong()
        val latLngInterpolator = CarMoveAnim.LatLngInterpolatorNew.LinearFixed()
        valueAnimator.interpolator = LinearInterpolator()
        valueAnimator.addUpdateListener { animation ->
            // Move the marker to the interpolated position for this frame
            carMarker.position = latLngInterpolator.interpolate(
                    animation.animatedFraction,
                    startPosition,
                    endPosition
            )
        }
        valueAnimator.start()
    }

    /**
     * Draws or moves one marker for each element of a JSON array. Elements use short keys: i is
     * the id, t the latitude, g the longitude, n the name, s the sub type, v the votes and r the
     * rating. Socket listeners call this from their own thread, so the work is posted to the UI
     * thread, where the Maps API requires marker changes to be made.
     */
    fun populatePointsToMap(json: JSONArray) {
        try {
            runOnUiThread(object : Runnable {
                override fun run() {
                    Log.e("1st", "1")
                    val len = json.length()
                    for (i in (0 until len)) {
                        Log.e("1st", "2")

                        val id = json.getJSONObject(i).getString("i")
                        val lat = json.getJSONObject(i).getDouble("t")
                        val lng = json.getJSONObject(i).getDouble("g")
                        val pName = json.getJSONObject(i).getString("n")
                        val sub_type = json.getJSONObject(i).getString("s")
                        val votes = json.getJSONObject(i).getInt("v")
                        val rating = json.getJSONObject(i).getDouble("r")
                            // A new id gets a 50 by 50 icon, a marker tagged with the id, a Point
                            // in pointsData and a PointEntity row, which is updated if the row
                            // exists and inserted otherwise. An id already in points is handled by
                            // the else branch.
                            if (!points.containsKey(id)) {
                                Log.e("1st", "3" + " " + sub_type)
                                // The sub type string is used directly as a drawable resource
                                // name. A sub type with no matching drawable gives identifier 0,
                                // and its point is left off the map.
                                val imageBitmap = BitmapFactory.decodeResource(
                                        resources,
                                        resources.getIdentifier(
                                                sub_type,
                                                "drawable",
                                                packageName
                                        )
                                ) ?: continue
                                val mDrawable =
                                        Bitmap.createScaledBitmap(
                                                imageBitmap,
                                                50,
                                                50,
                                                false
                                        )
                                val mark = mMap!!.addMarker(
                                        MarkerOptions().position(
                                                LatLng(
                                                        lat,
                                                        lng
                                                )
                                        )
                                                .icon(BitmapDescriptorFactory.fromBitmap(mDrawable))
                                )
                                mark.tag = id
                                points[id] = mark
                                val p = Point()
                                p.id = id
                                p.lat = lat
                                p.rid = ""
                                p.lng = lng
                                p.name = pName
                                p.sub_type = sub_type
                                p.votes = votes
                                p.rating = rating
                                pointsData[id] = p
                                val pointEntity =
                                        PointEntity(
                                                this@MainActivity
                                        )
                                pointEntity.rid = id
                                if (pointEntity.exists()) {
                                    pointEntity.lat = lat.toString()
                                    pointEntity.lng = lng.toString()
                                    pointEntity.name = pName
                                    pointEntity.sub_type = sub_type
                                    pointEntity.votes = votes
                                    pointEntity.rating =
                                            rating.toString()
                                    pointEntity.update()
                                    Log.e("Point", "update " + id)

                                } else {
                                    pointEntity.lat = lat.toString()
                                    pointEntity.lng = lng.toString()
                                    pointEntity.name = pName
                                    pointEntity.sub_type = sub_type
                                    pointEntity.votes = votes
                                    pointEntity.rating =
                                            rating.toString()
                                    pointEntity.insert()
                                    Log.e("Point", "new " + id)
                                }
                            } else {
                                // A known id slides from its current position to the new
                                // coordinates. Only lat and lng change in pointsData. The stored
                                // row is updated only if it already exists and is never inserted
                                // here.
                                val carMarker: Marker = points[id]!!
                                startMarkerAnimation(
                                        carMarker,
                                        mMap!!,
                                        points[id]!!.position,
                                        LatLng(lat, lng),
                                        16
                                )

                                pointsData[id]!!.lat = lat
                                pointsData[id]!!.lng = lng

                                val pointEntity =
                                        PointEntity(
                                                this@MainActivity
                                        )
                                pointEntity.rid = id
                                if (pointEntity.exists()) {
                                    pointEntity.lat = lat.toString()
                                    pointEntity.lng = lng.toString()
                                    pointEntity.name = pName
                                    pointEntity.sub_type = sub_type
                                    pointEntity.votes = votes
                                    pointEntity.rating =
                                            rating.toString()
                                    pointEntity.update()

                                }
                            }
                    }
                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Needs a connected socket; with a null socket the !! throws, and the empty catch ends the
     * call. It first sends the position held by a new CurrentLocation, then registers listeners
     * and records each one in listening so onDestroy can remove it.
     */
    private fun socketListners() {
        try {
            val socket = getSocket(application)!!
            if (socket.connected()) {
                populatePoints(
                        CurrentLocation(this),
                        false
                )
                socket.on("user_map_locations", object : Emitter.Listener {
                    override fun call(vararg args: Any) {
                        try {
                            // user_type is checked when each event arrives, not when the listener
                            // is registered, so a later change to the user takes effect without
                            // registering again.
                            if (user.user_type == "customer") {
                                for (msg in args) {
                                    Log.e("json2", msg.toString())
                                    // Each argument is parsed as its own JSON array and drawn
                                    // separately.
                                    val json = JSONArray(msg.toString())
                                    populatePointsToMap(json)
                                }
                            }
                        } catch (e: java.lang.Exception) {
                        }
                    }
                }.also { listening["user_map_locations"] = it })
                socket.on(
                        "hide_this_user_from_your_map",
                        object : Emitter.Listener {
                            override fun call(vararg args: Any) {
                                try {
                                    if (user.user_type == "customer") {
                                        for (msg in args) {
                                            // Each argument is a JSON array of id strings. For
                                            // each id, the marker is removed from the map and from
                                            // points on the UI thread, and ids without a marker
                                            // are skipped.
                                            val json = JSONArray(msg.toString())
                                            val len = json.length()
                                            for (i in (0 until len)) {
                                                val id = json.getString(i)
                                                runOnUiThread {
                                                    if (points.containsKey(id)) {
                                                        points[id]!!.remove()
                                                        points.remove(id)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (e: java.lang.Exception) {
                                }
                            }
                        }.also { listening["hide_this_user_from_your_map"] = it })

                // receive_requests is registered only for users with a non-empty user_type other
                // than "customer". The type is checked once, at registration.
                if ((user.user_type!!.isNotEmpty()) && (user.user_type != "customer")) {
                    socket.on("receive_requests", object : Emitter.Listener {
                        override fun call(vararg args: Any?) {
                            try {
                                for (msg in args) {
                                    val json = JSONArray(msg.toString())
                                    val len = json.length()
                                    for (i in (0 until len)) {
                                        val x = json.getJSONObject(i)
                                        val req = Request(this@MainActivity)
                                        req.rid = x.getString("i")
                                        req.lat = x.getString("t")
                                        req.lng = x.getString("g")
                                        req.point_id = x.getString("u")
                                        req.point_name = x.getString("n")
                                        req.status = x.getString("s")
                                        req.sub_type = x.getString("st")
                                        req.votes = x.getString("v")
                                        req.rating = x.getString("r")
                                        // A request id not yet stored locally is inserted and
                                        // opens RequestActivity with rid, pid and the looked-up
                                        // address. An id already stored is updated without opening
                                        // anything.
                                        if (!req.exists()) {
                                            req.insert()
                                            val lat: Double = req.lat!!.toDouble()
                                            val lng: Double = req.lng!!.toDouble()
                                            val address = getAddress(
                                                    applicationContext,
                                                    lat,
                                                    lng
                                            )
                                            val intent =
                                                    Intent(
                                                            this@MainActivity,
                                                            RequestActivity::class.java
                                                    )
                                            intent.putExtra(
                                                    "rid",
                                                    req.rid
                                            )
                                            intent.putExtra(
                                                    "pid",
                                                    req.point_id
                                            )
                                            intent.putExtra(
                                                    "address",
                                                    address
                                            )
                                            startActivity(intent)
                                            overridePendingTransition(
                                                    android.R.anim.fade_in,
                                                    android.R.anim.fade_out
                                            )
                                        } else {
                                            req.update()
                                        }
                                    }
                                    // Redraws after each argument has been processed, not after
                                    // each request.
                                    populateActiveRequests()
                                }
                            } catch (e: java.lang.Exception) {
                            }
                        }
                    }.also { listening["receive_requests"] = it })
                }
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Calls socket.off(event) before each socket.on, which removes every listener on that event.
     * Although this runs on each resume and each polling pass, only the listener added here stays
     * registered for each of the two events.
     */
    private fun onResumeListners() {
        try {
            val socket = getSocket(application)!!
            if (socket.connected()) {
                socket.off("receive_messages")
                socket.on(
                        "receive_messages",
                        ResumeListener(this)
                )

                socket.off("updated_request_status")
                socket.on(
                        "updated_request_status",
                        object : Emitter.Listener {
                            override fun call(vararg args: Any) {
                                try {
                                    if (args.isNotEmpty()) {

                                        // Only the first argument is read, as an array of {i:
                                        // request id, s: integer status}. Statuses are stored as
                                        // strings on existing local requests only, and unknown ids
                                        // are ignored.
                                        val json = JSONArray(args[0].toString())
                                        val len = json.length()
                                        for (i in (0 until len)) {
                                            val id =
                                                json.getJSONObject(i).getString("i")
                                            val status = json.getJSONObject(i).getInt("s")
                                            val req = Request(
                                                this@MainActivity
                                            )
                                            req.rid = id
                                            if (req.exists()) {
                                                req.status = status.toString()
                                                req.update()
                                            }
                                        }
                                        populateActiveRequests()
                                    }
                                } catch (e: java.lang.Exception) {
                                    // Any failure while parsing or saving shows the internet
                                    // error.
                                    showInternetError(this@MainActivity)
                                }
                            }
                        })
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Redraws the request pagers and, for users who are not customers, the request markers from
     * local Request rows. Nothing happens while mMap is null, which is why onMapReady calls this
     * again.
     */
    private fun populateActiveRequests() {
        if (mMap != null) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    try {
                        // For users who are not customers, the map shows only active requests, so
                        // all markers are cleared and rebuilt from the list below. For customers
                        // the point markers are kept.
                        if (user.user_type != "customer") {
                            cleanAllMarkers()
                        }

                        val activeRequests =
                                Request(
                                        this@MainActivity
                                ).getActiveAll()
                        // A new ReviewTabAdapter is set on every call, whatever the number of
                        // active requests.
                        tabViewReview.adapter =
                                ReviewTabAdapter(
                                        this@MainActivity,
                                        0.0F,
                                        0
                                )
                        var adapter =
                                tabViewReview.adapter
                        adapter!!.notifyDataSetChanged()

                        // With no active requests the request pager is hidden, and syncRating asks
                        // the server for the user's own point.
                        if (activeRequests.size == 0) {
                            tabView.visibility = View.GONE
                            syncRating()
                        } else {
                            tabView.visibility = View.VISIBLE
                            tabView.adapter =
                                    TabViewAdapter(
                                            this@MainActivity,
                                            this@MainActivity,
                                            activeRequests
                                    )
                            dotsIndicator.setViewPager(tabView)
                            adapter = tabView.adapter
                            adapter!!.notifyDataSetChanged()
                            if (user.user_type != "customer") {
                                for (req in activeRequests) {
                                    // Each request gets the "locate" drawable scaled to 50 by 50.
                                    // The marker is keyed and tagged by point_id, so onMarkerClick
                                    // finds the Point holding this request's rid.
                                    val icon = BitmapFactory.decodeResource(
                                            resources,
                                            resources.getIdentifier(
                                                    "locate",
                                                    "drawable",
                                                    packageName
                                            )
                                    )
                                    val drawble: Bitmap = Bitmap.createScaledBitmap(icon, 50, 50, false)
                                    val mark = mMap!!.addMarker(MarkerOptions().position(LatLng(req.lat!!.toDouble(), req.lng!!.toDouble())).icon(BitmapDescriptorFactory.fromBitmap(drawble)))
                                    mark.tag = req.point_id
                                    points[req.point_id!!] = mark
                                    val p = Point()
                                    p.id = req.point_id!!
                                    p.lat = req.lat!!.toDouble()
                                    p.lng = req.lng!!.toDouble()
                                    p.name = req.point_name!!
                                    p.sub_type = req.sub_type!!
                                    p.votes = req.votes!!.toInt()
                                    p.rating = req.rating!!.toDouble()
                                    p.rid = req.rid!!
                                    pointsData[req.point_id!!] = p
                                    val pointEntity = PointEntity(this@MainActivity)
                                    pointEntity.rid = req.point_id!!
                                    // The point row is inserted only when absent and is never
                                    // updated from request data here.
                                    if (!pointEntity.exists()) {
                                        pointEntity.lat = req.lat!!
                                        pointEntity.lng = req.lng!!
                                        pointEntity.name = req.point_name!!
                                        pointEntity.sub_type = req.sub_type!!
                                        pointEntity.votes = req.votes!!.toInt()
                                        pointEntity.rating = req.rating!!
                                        pointEntity.insert()
                                    }
                                }
                            }
                        }
                    } catch (e: java.lang.Exception) {
                    }
                }
            })
        }
    }


    /**
     * Asks the server for this user's requests with get_requests_by_uid. The reply must have
     * exactly two arguments, a Boolean success and an array; any other shape or a false flag
     * changes nothing.
     */
    private fun getActiveRequests() {
        try {
            if (user.user_id!!.isNotEmpty()) {
                val socket = getSocket(application)
                if (socket != null) {
                    val msg = JSONObject()
                    msg.put("uid", user.user_id)
                    msg.put("api_token", user.api_token)
                    if (socket.connected()) {
                        socket.emit("get_requests_by_uid", msg, object : Ack {
                            override fun call(vararg args: Any?) {

                                try {
                                    if (args.size == 2) {
                                        var success: Boolean = args[0] as Boolean
                                        if (success) {
                                            val json = JSONArray(args[1].toString())
                                            Log.e("json", args[1].toString())
                                            val len = json.length()
                                            for (i in (0 until len)) {
                                                // Reply keys: i is the request id, u the point id, n
                                                // the name, g the longitude, t the latitude, s the
                                                // status, st the sub type, r the rating and v the
                                                // votes. All are read as strings.
                                                val id =
                                                        json.getJSONObject(i).getString("i")
                                                val pid =
                                                        json.getJSONObject(i).getString("u")
                                                val pname =
                                                        json.getJSONObject(i).getString("n")
                                                val lng =
                                                        json.getJSONObject(i).getString("g")
                                                val lat =
                                                        json.getJSONObject(i).getString("t")
                                                val status =
                                                        json.getJSONObject(i).getString("s")
                                                val sub_type =
                                                        json.getJSONObject(i).getString("st")
                                                val rating =
                                                        json.getJSONObject(i).getString("r")
                                                val votes =
                                                        json.getJSONObject(i).getString("v")
                                                val req = Request(this@MainActivity)
                                                req.rid = id
                                                // Rows are matched by rid. All fields are copied the
                                                // same way, and only the final call differs:
                                                // update() for a stored row, insert() for a new one.
                                                if (req.exists()) {
                                                    req.point_id = pid
                                                    req.point_name = pname
                                                    req.lng = lng
                                                    req.lat = lat
                                                    req.status = status
                                                    req.sub_type = sub_type
                                                    req.rating = rating
                                                    req.votes = votes
                                                    req.update()
                                                } else {
                                                    req.point_id = pid
                                                    req.point_name = pname
                                                    req.lng = lng
                                                    req.lat = lat
                                                    req.status = status
                                                    req.sub_type = sub_type
                                                    req.rating = rating
                                                    req.votes = votes
                                                    req.insert()
                                                }
                                            }
                                            // Runs once after the whole reply is stored, not once
                                            // per row.
                                            populateActiveRequests()
                                        }
                                    }
                                } catch (err: java.lang.Exception) {
                                }
                            }
                        })
                    }
                }
            }
        } catch (err: java.lang.Exception) {
        }
    }

    /**
     * Sends the ids of locally active requests so the server can report their current status. For
     * example, rids "a1" and "b2" are sent as "a1,b2", and with none stored an empty string is
     * sent.
     */
    private fun checkActiveRequests() {
        try {
            if (user.user_id!!.isNotEmpty()) {
                val socket = getSocket(application)
                if (socket != null) {
                    val activeRequests =
                            Request(this).getActiveAll()
                    val myIds: MutableList<String> = mutableListOf()
                    for (req in activeRequests) {
                        myIds.add(req.rid!!)
                    }
                    val msg = JSONObject()
                    msg.put("uid", user.user_id)
                    msg.put("api_token", user.api_token)
                    msg.put(
                            "ids",
                            myIds.joinToString(",")
                    )
                    if (socket.connected()) {
                        socket.emit("get_requests_by_ids", msg, object : Ack {
                            override fun call(vararg args: Any?) {
                                Log.e("ids", args.toString())
                                try {
                                    // Expects the same two-argument reply as get_requests_by_uid.
                                    // Only the status of requests already stored is changed, and
                                    // ids not found locally are skipped.
                                    if (args.size == 2) {
                                        val success: Boolean = args[0] as Boolean
                                        if (success) {
                                            val json = JSONArray(args[1].toString())
                                            Log.e("json", args[1].toString())
                                            val len = json.length()
                                            for (i in (0 until len)) {
                                                val id =
                                                        json.getJSONObject(i).getString("i")
                                                val status =
                                                        json.getJSONObject(i).getString("s")
                                                val req = Request(this@MainActivity)
                                                req.rid = id
                                                if (req.exists()) {
                                                    req.status = status
                                                    req.update()
                                                }
                                            }
                                            populateActiveRequests()
                                        }
                                    }
                                } catch (err: java.lang.Exception) {
                                }
                            }
                        })
                    }
                }
            }
        } catch (err: java.lang.Exception) {
        }
    }

    /**
     * Sends the user's id, token, the location's coordinates as strings and a sub type filter with
     * update_user_location. PopulatePointsAck gets the loading flag along with the reply. Nothing
     * is sent for a logged-out user, a null socket or a disconnected socket.
     */
    private fun populatePoints(cl: CurrentLocation, loading: Boolean) {
        var subtype: String

        try {
            if (user.user_id!!.isNotEmpty()) {
                val socket = getSocket(application)
                if (socket != null) {
                    // Users who are not customers filter by their own sub_type; customers use the
                    // side bar choice stored on the location. For example, a customer who tapped
                    // "all" sends "all".
                    subtype = user.sub_type!!
                    if (user.user_type == "customer") {
                        subtype = cl.sub_type!!
                    }
                    val msg = JSONObject()
                    msg.put("uid", user.user_id)
                    msg.put("api_token", user.api_token)
                    msg.put("lat", cl.lat.toString())
                    msg.put("lng", cl.lng.toString())
                    msg.put("sub_type", subtype)
                    if (socket.connected()) {
                        // The side bar's progress view appears only for a customer changing
                        // filters, that is with loading true. Location updates pass false and
                        // never show it.
                        if (user.user_type == "customer" && loading) {
                            runOnUiThread { findViewById<RelativeLayout>(R.id.sideBarProgress).visibility = View.VISIBLE }
                        }
                        socket.emit(
                                "update_user_location",
                                msg,
                                PopulatePointsAck(this, loading)
                        )
                    }
                }
            }
        } catch (err: java.lang.Exception) {
        }
    }

    /**
     * Opens the screen for the tapped marker. Users who are not customers go to RequestActivity
     * with the request and point ids; customers go to PointActivity with the point id. Both also
     * receive the address looked up from the stored coordinates. Returning true tells the Maps API
     * the click was handled, so its default camera move and info window do not run.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        // The marker's tag is the key into pointsData. The !! on the next line throws if a marker
        // has no matching entry.
        val point = pointsData[marker.tag]
        val lat: Double = point!!.lat
        val lng: Double = point.lng
        val address = getAddress(this@MainActivity, lat, lng)
        if (user.user_type != "customer") {
            val intent = Intent(this@MainActivity, RequestActivity::class.java)
            intent.putExtra("rid", point.rid)
            intent.putExtra("pid", point.id)
            intent.putExtra("address", address)
            startActivity(intent)
            overridePendingTransition(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
            )
        } else {
            val intent = Intent(this@MainActivity, PointActivity::class.java)
            intent.putExtra("id", point.id)
            Log.e("Point", point.id)
            Log.e("address", address)
            intent.putExtra("address", address)
            startActivity(intent)
            overridePendingTransition(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
            )
        }
        return true
    }


}
