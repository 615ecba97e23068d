/*
 * Helpers for an Android app, grouped in a companion object. They convert units, animate a view's
 * height, run loading and font work on the UI thread, show alerts and a terms dialog, geocode
 * addresses and a default map location, and parse UTC timestamps. They also decide whether the
 * stored user's setup is complete and send socket requests. The socket helpers depend on
 * getSocket, which returns the application's socket only while it is connected. handleFCMIntent
 * turns push payloads into chat, message and request rows, using getDateTime and getAddress, and
 * can open the matching screen.
 */
package com.aj.mapcloud.utils

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.os.Build
import android.telephony.TelephonyManager
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.aj.mapcloud.ChatActivity
import com.aj.mapcloud.ChatListActivity
import com.aj.mapcloud.R
import com.aj.mapcloud.RequestActivity
import com.aj.mapcloud.database.models.ChatList
import com.aj.mapcloud.database.models.Message
import com.aj.mapcloud.database.models.Price
import com.aj.mapcloud.database.models.Request
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.database.models.UserMeta
import com.google.android.gms.maps.model.LatLng
import com.tapadoo.alerter.Alerter

import io.socket.client.Socket

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

class Functions {

    companion object {

        /**
         * Each call builds a new six-element array, so a caller may change its copy without
         * affecting later calls.
         */
        fun getSubTypes(): Array<String> {
            return arrayOf("taxi", "mechanic", "handyman", "petsitter", "concierge", "delivery")
        }

        /**
         * Converts density-independent pixels to pixels using the display density. For example,
         * 16dp on a screen with density 2.0 gives 32f.
         */
        fun dbTOpx(context: Context, dp: Float): Float {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                context.resources.displayMetrics
            )
        }

        /**
         * Looks up a drawable resource id from its name in the app's own package.
         * Resources.getIdentifier returns 0 when no drawable has that name, so callers must check
         * for 0 before using the id.
         */
        fun getDrawableByName(context: Activity, name: String): Int {

            return context.resources.getIdentifier(
                name,
                "drawable",
                context.packageName
            )
        }

        fun slideView(view: View, currentHeight: Int, newHeight: Int, type: String) {

            // Animates an integer from currentHeight to newHeight over 500 ms. Every intermediate
            // value goes to SlideViewUpdateListener together with type and view.
            val slideAnimator = ValueAnimator.ofInt(currentHeight, newHeight).setDuration(500)

            slideAnimator.addUpdateListener(SlideViewUpdateListener(type, view))

            val animationSet = AnimatorSet()
            // AnimatorSet applies its interpolator to the animations it plays, so the height
            // change starts slowly, speeds up, then slows again.
            animationSet.interpolator = AccelerateDecelerateInterpolator()
            animationSet.play(slideAnimator)

            animationSet.start()
        }

        fun startLoading(act: Activity) {

            // Can be called from any thread. runOnUiThread runs the work at once when already on
            // the UI thread and otherwise posts it there.
            act.runOnUiThread(StartLoadingRunnable(act))
        }

        fun stopLoading(act: Activity) {

            act.runOnUiThread(StopLoadingRunnable(act))
        }

        fun getSocket(application: Application): Socket? {
            // The cast throws ClassCastException if the application is not an MCApplication. A
            // null result covers both a missing socket and a disconnected one, so callers treat
            // null as offline.
            if ((application as MCApplication).socket != null) {

                if (application.socket!!.connected()) {
                    return application.socket
                }
            }

            return null
        }

        /**
         * Builds text of the form "locality, subAdminArea, postalCode", skipping parts that are
         * missing. For example, with no locality, subAdminArea "X" and no postal code, the result
         * is "Unknow Rd, X". Geocoder exceptions are not caught here and reach the caller.
         */
        fun getAddress(ctx: Context, lat: Double, lng: Double): String {

            val geoCoder = Geocoder(ctx, Locale.getDefault())
            val addresses = geoCoder.getFromLocation(lat, lng, 1)
            var address = ""

            // Only one result is requested. With no result the empty string is returned.
            if (addresses.isNotEmpty()) {
                val city = addresses[0].locality ?: "Unknow Rd"
                val state: String? = addresses[0].subAdminArea
                val zip: String? = addresses[0].postalCode
                address = city

                if (state != null) {
                    address += ", $state"
                }

                if (zip != null) {
                    address += ", $zip"
                }
            }

            return address
        }

        /**
         * Parses text such as "1970-01-01T00:00:01.500Z" into epoch milliseconds, 1500 in that
         * case. Both branches read the time as UTC. Any parse failure is swallowed, so the method
         * returns 0.
         */
        fun getDateTime(s: String): Long {

            var millis: Long = 0

            try {

                // java.time needs API 26 or higher, so older devices take the SimpleDateFormat
                // branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    val timeZone = TimeZone.getTimeZone("GMT")
                    val formatter =
                        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            .withZone(timeZone.toZoneId())
                    // LocalDateTime keeps no zone, so the UTC offset is applied afterwards to
                    // reach an instant.
                    val localDateTime = LocalDateTime.parse(s, formatter)
                    // Epoch milliseconds, as the older branch's Date.time gives.
                    millis = localDateTime.atOffset(ZoneOffset.UTC).toInstant().toEpochMilli()

                } else {

                    val f: SimpleDateFormat
                    f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    // Without the GMT zone, SimpleDateFormat would read the text in the device's
                    // zone, because the trailing Z is matched only as a literal.
                    f.timeZone = TimeZone.getTimeZone("GMT")
                    val d = f.parse(s)
                    millis = d.time

                }

            } catch (ex: Exception) {
            }

            return millis
        }

        fun setFont(item: Any, act: Activity, type: String) {

            // Accepts any object as item. The actual work runs on the UI thread through
            // SetFontRunnable.
            act.runOnUiThread(SetFontRunnable(act, type, item))
        }

        fun showError(message: String, act: Activity) {

            // Shows a red alert at once, and it disappears after 2500 ms.
            Alerter.create(act)
                .setTitle("Error")
                .setText(message)
                .setBackgroundColorRes(R.color.colorRed)
                .setIcon(R.drawable.warning)
                .setDuration(2500)
                .show()
        }

        fun showInternetError(act: Activity) {

            Alerter.create(act)
                .setTitle("Error")
                .setText("Please check your internet connection.")
                .setBackgroundColorRes(R.color.colorWaring)
                .setIcon(R.drawable.warning)
                .setDuration(2500)
                .show()
        }

        fun showSuccessWithOut(message: String, act: Activity): Alerter {

            // Returns the configured Alerter without showing it, so the caller must call show()
            // itself.
            return Alerter.create(act)
                .setTitle("Success")
                .setText(message)
                .setBackgroundColorRes(R.color.colorSuccess)
                .setIcon(R.drawable.success)
                .setDuration(2000)
        }

        fun showTermsPopup(ctx: Context, actionContinue: () -> Unit) {

            val dialog = Dialog(ctx)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Back presses and taps outside cannot dismiss the dialog, so the user must press yes
            // or no.
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.terms_box_layout)

            val tvMessage: TextView = dialog.findViewById(R.id.tvBody)
            // LinkMovementMethod makes the links in the body text clickable.
            tvMessage.movementMethod = LinkMovementMethod.getInstance()

            val btnYes: Button = dialog.findViewById(R.id.btnYes)
            // actionContinue goes only to the yes listener. The no listener receives just the
            // dialog.
            btnYes.setOnClickListener(ShowTermsYesListener(dialog, actionContinue))

            val btnNo: Button = dialog.findViewById(R.id.btnNo)
            btnNo.setOnClickListener(ShowTermsNoListener(dialog))

            dialog.show()

        }

        /**
         * Picks a country code, geocodes that country's display name and returns the first
         * coordinates. Any exception, including a geocoder with no backend, yields null.
         */
        fun getDefaultLocation(ctx: Context): LatLng? {

            try {

                // Always overwritten below; this value only gives the variable its type.
                var countryCode = Locale.getDefault().country

                val geocoder = Geocoder(ctx, Locale.getDefault())

                val telephonyManager: TelephonyManager =
                    ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // The network country from telephony has priority. Next comes the first
                // configuration locale's country, and the default locale's country is the last
                // fallback.
                if (telephonyManager.networkCountryIso.isNotEmpty()) {
                    countryCode = telephonyManager.networkCountryIso
                } else {

                    // Configuration.locales exists from API 24. Older devices read the single
                    // locale field.
                    countryCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        if (ctx.resources.configuration.locales.size() > 0) {
                            if (ctx.resources.configuration.locales[0].country.isNotEmpty())
                                ctx.resources.configuration.locales[0].country
                            else
                                Locale.getDefault().country
                        } else
                            Locale.getDefault().country

                    } else {

                        if (ctx.resources.configuration.locale.country.isNotEmpty())
                            ctx.resources.configuration.locale.country
                        else
                            Locale.getDefault().country

                    }

                }

                // Locale uppercases the country code, so "de" becomes "DE". displayCountry gives
                // its name in the default locale's language, such as "Germany", which is then
                // geocoded.
                val addresses = geocoder.getFromLocationName(
                    Locale("", countryCode.capitalize()).displayCountry,
                    1
                )

                if (addresses.size > 0)
                    return LatLng(addresses[0].getLatitude(), addresses[0].getLongitude())

                return null

            } catch (ex: Exception) {
                return null
            }
        }

        /**
         * Returns true only when the stored user has a non-empty phone and fine location
         * permission is granted. Users whose user_type is not "customer" also need valid metas and
         * at least one price.
         */
        fun checkForIntro(ctx: Context): Boolean {

            val user = User(ctx)
            val prices = Price(ctx).getAll()

            var validMeta = false
            val metas = UserMeta(ctx).getAll()
            // validMeta is true when there are required metas and all of them have a value; a
            // required meta with a null value throws on the !!.
            for (meta in metas) {

                val required = meta.required
                if (required != null) {
                    if (required == 1) {
                        val txtMetaValue = meta.value!!
                        validMeta = txtMetaValue.isNotEmpty()
                        // Stops at the first empty required value so that a later non-empty one
                        // cannot turn validMeta back to true.
                        if (!validMeta) break
                    }
                }
            }

            val hasLocationPermission = ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            // phone!! throws if the stored phone is null.
            val hasUser = user.phone!!.isNotEmpty() && hasLocationPermission

            // The comparison is case-sensitive. A null user_type compares unequal, so it goes to
            // the stricter branch.
            if (user.user_type.equals("customer", false)) {
                if (hasLocationPermission && hasUser) {
                    return true
                }
            } else {
                if (hasLocationPermission && hasUser && validMeta && (prices.size > 0)) {
                    return true
                }
            }

            return false
        }

        /**
         * Sends the uid, api_token and device token with device_type "android". When user_id is
         * empty or the socket is unavailable, nothing is sent and completion is not invoked.
         */
        fun updateDeviceToken(
            application: Application,
            user: User,
            device_token: String,
            completion: (status: Boolean) -> Unit
        ) {

            // user_id!! throws if the stored id is null.
            if (user.user_id!!.isNotEmpty()) {

                val socket = getSocket(application)

                if (socket != null) {
                    val jsonData = JSONObject()

                    jsonData.put(
                        "uid",
                        user.user_id
                    )
                    jsonData.put(
                        "api_token",
                        user.api_token
                    )
                    jsonData.put("device_token", device_token)
                    jsonData.put("device_type", "android")

                    if (socket.connected()) {

                        socket.emit(
                            "update_user_device_token",
                            jsonData,
                            UpdateDeviceTokenAck(completion)
                        )

                    }
                }
            }
        }

        /**
         * Requests the point with id through the socket. On each failure path (empty user id, no
         * socket, disconnected) completion(false) runs at once. Otherwise completion is passed to
         * LoadPointDataAck with application and id.
         */
        fun loadPointData(
            application: Application,
            user: User,
            id: String,
            completion: (status: Boolean) -> Unit
        ) {

            if (user.user_id!!.isNotEmpty()) {

                val socket = getSocket(application)

                if (socket != null) {
                    val jsonData = JSONObject()

                    jsonData.put(
                        "uid",
                        user.user_id
                    )
                    jsonData.put("api_token", user.api_token)
                    jsonData.put("pid", id)

                    if (socket.connected()) {

                        socket.emit(
                            "get_point_by_id",
                            jsonData,
                            LoadPointDataAck(application, id, completion)
                        )

                    } else {

                        completion(false)
                    }
                } else {

                    completion(false)
                }
            } else {

                completion(false)
            }
        }

        /**
         * Dispatches on the push type and acts only when the stored user has a non-empty user_id.
         * When fromBackground is true, ctx is cast to Activity, which throws if ctx is not an
         * Activity.
         */
        fun handleFCMIntent(
            ctx: Context,
            type: String,
            data: HashMap<String, String>,
            fromBackground: Boolean
        ) {
            Log.e("handleFCMIntent type", type)
            Log.e("handleFCMIntent data", data.toString())

            val user = User(ctx)

            if (user.user_id!!.isNotEmpty()) {

                when (type) {

                    "message" -> {

                        // data["c"]!! throws if the time key is missing. An unparseable time
                        // stores 0.
                        val chat_time = Functions.getDateTime(data["c"]!!)

                        // The chat row is keyed by "r". A new row starts with badge 0, while an
                        // existing row only gets its updated_at changed.
                        val obj = ChatList(ctx)
                        obj.rid = data["r"]
                        if (!obj.exists()) {
                            obj.point_id = data["u"]
                            obj.point_name = data["n"]
                            obj.sub_type = data["s"]
                            obj.badge = 0
                            obj.updated_at = chat_time
                            obj.insert()
                            Log.e("Chat", "Insert")
                        } else {
                            obj.updated_at = chat_time
                            obj.update()
                            Log.e("Chat", "Update")
                        }

                        //Insert Chat Message
                        val messageEntity = Message(ctx)
                        // The message is keyed by "i" and inserted only when absent, so a repeated
                        // push does not duplicate it. It is stored already marked read.
                        messageEntity.rid = data["i"]
                        if (!messageEntity.exists()) {
                            messageEntity.chat_id = data["r"]
                            messageEntity.user_id = data["u"]
                            messageEntity.message = data["m"]
                            messageEntity.read = 1
                            messageEntity.created_at = chat_time
                            messageEntity.insert()
                            Log.e("Message", "Insert")
                        }

                        if (fromBackground) {
                            // Opens the chat using the chat key "r" and the sender "u" as pid.
                            val intent = Intent(ctx as Activity, ChatActivity::class.java)
                            intent.putExtra("rid", data["r"])
                            intent.putExtra("pid", data["u"])
                            ctx.startActivity(intent)
                            ctx.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    }
                    "chat" -> {

                        val chat_time = Functions.getDateTime(data["c"]!!)

                        val obj = ChatList(ctx)
                        // In "chat" payloads the chat key is "i", whereas "message" payloads use
                        // "r".
                        obj.rid = data["i"]
                        if (!obj.exists()) {
                            obj.point_id = data["u"]
                            obj.point_name = data["n"]
                            obj.sub_type = data["s"]
                            obj.badge = 0
                            obj.updated_at = chat_time
                            obj.insert()
                            Log.e("Chat", "Insert")
                        } else {
                            obj.updated_at = chat_time
                            obj.update()
                            Log.e("Chat", "Update")
                        }

                        if (fromBackground) {

                            // The badge increases only for background pushes, and a null badge
                            // stays null. A newly inserted row goes from 0 to 1.
                            val badge = obj.badge
                            obj.badge = if (badge != null) badge + 1 else null
                            obj.update()

                            val intent = Intent(ctx as Activity, ChatListActivity::class.java)
                            ctx.startActivity(intent)
                            ctx.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    }
                    "new_request" -> {
                        Log.e("Request", "Create")

                        val obj = Request(ctx)

                        // In this payload "r" is the rating and "i" is the request id. An existing
                        // request is left unchanged, since only absent ones are inserted.
                        obj.rid = data["i"]
                        obj.lat = data["t"]
                        obj.lng = data["g"]
                        obj.point_id = data["u"]
                        obj.point_name = data["n"]
                        obj.status = data["s"]
                        obj.sub_type = data["st"]
                        obj.votes = data["v"]
                        obj.rating = data["r"]

                        if (!obj.exists()) {
                            obj.insert()

                            if (fromBackground) {

                                // Only non-customer users are sent to RequestActivity. user_type!!
                                // throws if it is null. lat and lng must parse as doubles or a
                                // NumberFormatException is thrown. The geocoding runs on the
                                // calling thread.
                                if (user.user_type!! != "customer") {
                                    val address = Functions.getAddress(ctx, obj.lat!!.toDouble(), obj.lng!!.toDouble())
                                    val intent = Intent(ctx as Activity, RequestActivity::class.java)
                                    intent.putExtra("rid", obj.rid)
                                    intent.putExtra("pid", obj.point_id)
                                    intent.putExtra("address", address)
                                    ctx.startActivity(intent)
                                    ctx.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                                }
                            }
                        }
                    }
                    "update_request" -> {
                        // This type only logs, and no stored data changes. Types not listed are
                        // ignored.
                        Log.e("Request", "Update")
                    }
                    else -> {

                    }
                }

            }

        }
    }
}
