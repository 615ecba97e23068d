package com.aj.mapcloud

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.Functions
import com.aj.mapcloud.utils.MCApplication
import com.aj.mapcloud.utils.StartLoadingRunnable
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Tests against the stand-in server; each leaves no socket of the app behind for the next. */
abstract class ServerTest {
    /**
     * Runs after every test. Account sockets are left open.
     */
    @After
    fun disconnect() {
        Harness.app.socket?.disconnect()
    }
}

/** Test helpers: waiting on the app's threads, and other users of the stand-in server. */
object Harness {
    /**
     * The run must set this property, or the first use of Harness throws.
     */
    private val server = System.getProperty("mapcloud.server")!!
    private val counter = AtomicInteger()

    val app: MCApplication get() = RuntimeEnvironment.getApplication() as MCApplication

    /** Runs the main looper until the condition holds, as the app's other threads deliver work. */
    fun until(what: String, condition: () -> Boolean) {
        // Waits at most 15 s, then fails with the name of the condition.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            // Runs work other threads have posted to the main looper, such as acks handed on by
            // Handler.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The pause gives the socket and HTTP threads time to deliver.
            Thread.sleep(50)
        }
        fail("Timed out waiting for $what")
    }

    /** A latitude of its own, 55 km from any other, so that tests' providers are never near each other. */
    fun town() = -60.0 + towns.incrementAndGet() * 0.5
    private val towns = AtomicInteger()

    /**
     * The counter keeps two emails from the same nanosecond apart.
     */
    fun uniqueEmail() = "user${System.nanoTime()}.${counter.incrementAndGet()}@mapcloud.test"

    /** Calls the REST API as the app does: parameters in the query string, POST with no body. */
    fun rest(path: String, params: Map<String, Any>, token: String? = null): JSONObject {
        // Values are URL-encoded and keys are not, so keys must be plain.
        val query = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" }
        val connection = URL("$server/api$path?$query").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        // A reply of 400 or more makes inputStream throw, which fails the test.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** Another user of the service, speaking the app's protocol from outside the app. */
    class Account(val userType: String, val subType: String = "", val lat: Double = 6.9271, val lng: Double = 79.8612) {
        val email = uniqueEmail()
        /**
         * The counter shared with emails keeps names unique too.
         */
        val name = "${if (userType == "customer") "Cara" else "Sam"} ${counter.incrementAndGet()}"
        val id: String
        val token: String
        private var socket: Socket? = null
        val received = ArrayBlockingQueue<Pair<String, JSONArray>>(50)

        init {
            val reply = rest(
                "/signup",
                mapOf("email" to email, "name" to name, "password" to "secret", "user_type" to userType, "sub_type" to subType)
            )
            id = reply.getString("id")
            token = reply.getString("token")
            // The first emit opens the socket with its listeners, so pushes are queued from
            // creation on.
            emit("connect_user_id")
        }

        /** Emits an event with uid and api_token and returns the ack's arguments. */
        fun emit(event: String, vararg pairs: Pair<String, Any>): Array<out Any?> {
            // One socket per account, opened lazily. Listeners are attached before connect so no
            // early push is missed.
            val s = socket ?: IO.socket(server).also {
                socket = it
                for (name in listOf("receive_requests", "updated_request_status", "receive_messages", "user_map_locations", "hide_this_user_from_your_map")) {
                    // The queue holds 50. A further push makes add throw on the socket's thread.
                    it.on(name) { args -> received.add(name to JSONArray(args[0].toString())) }
                }
                it.connect()
            }
            // With map plus, a pair named uid or api_token would override these.
            val data = JSONObject(mapOf("uid" to id, "api_token" to token) + pairs)
            val answer = ArrayBlockingQueue<Array<out Any?>>(1)
            s.emit(event, arrayOf(data)) { args -> answer.add(args) }
            // Waits up to 10 s for the ack, then fails.
            return answer.poll(10, TimeUnit.SECONDS) ?: error("no ack for $event")
        }

        fun nextPush(event: String): JSONArray {
            while (true) {
                // Pushes of other events ahead of the wanted one are dropped.
                val (name, data) = received.poll(10, TimeUnit.SECONDS) ?: error("no $event")
                if (name == event) return data
            }
        }

        /** Stores this account as the app's logged-in user and connects the app's socket. */
        fun logInOnDevice(phone: String = "0771234567"): User {
            val user = User(app)
            user.user_id = id
            user.api_token = token
            user.name = name
            user.email = email
            user.phone = phone
            user.user_type = userType
            user.sub_type = subType
            user.updateUser()
            app.user = user
            // The user is stored before the app's socket connects.
            app.socket!!.connect()
            until("the app's socket") { app.socket!!.connected() }
            return user
        }
    }

    /** The map screen once it listens on the app's socket. */
    fun map(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Returns only once mMap is set, then waits a further fixed 1.5 s.
        until("the map's socket listeners") { main.mMap != null }
        Thread.sleep(1500)
        return main
    }

    /** Stores another user's point as ChatActivity does when it is not known yet. */
    fun loadPoint(user: User, account: Account) {
        var loaded = false
        // The completion is posted to the main looper, which until drains.
        Functions.loadPointData(app, user, account.id) { loaded = it }
        until("${account.name}'s details") { loaded }
    }

    /** Every text the activity shows, alerts included. */
    fun texts(activity: Activity): List<String> {
        val found = mutableListOf<String>()
        fun walk(view: View) {
            // Hidden views and everything under them are skipped.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView) found.add(view.text.toString())
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return found
    }

    /**
     * Substring match.
     */
    fun shows(activity: Activity, text: String) = texts(activity).any { it.contains(text) }

    /** Whether the activity's loading overlay is up. */
    fun loading(activity: Activity) =
        activity.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<View>(StartLoadingRunnable.LOADING_TAG) != null

    /** Taps the shown view with exactly this text, such as an alert's button. */
    fun tap(activity: Activity, text: String) {
        fun find(view: View): View? = when {
            view.visibility != View.VISIBLE -> null
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // Throws when no visible view has exactly this text. The first match in tree order is
        // clicked.
        find(activity.window.decorView)!!.performClick()
    }

    /** Waits until the activity starts one of the given class, and opens it. */
    inline fun <reified T : Activity> started(from: Activity): T {
        var intent: android.content.Intent? = null
        until("${T::class.java.simpleName} to start") {
            // Each poll takes one started intent, so intents for other classes are dropped.
            intent = shadowOf(from).nextStartedActivity
            intent?.component?.className == T::class.java.name
        }
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Opens the activity that the given one started last. */
    inline fun <reified T : Activity> next(from: Activity) =
        Robolectric.buildActivity(T::class.java, shadowOf(from).nextStartedActivity).setup()
}
