/*
 * Wraps the app's HTTP API for account and price operations using the Fuel library. Creating an
 * APIs instance sets Fuel's shared FuelManager base path and default headers from the stored user.
 * Each method then posts its parameters to a relative route, logs the call and hands the parsed
 * JSON reply to a callback. Because that setup is global, the most recently created instance
 * decides the server and headers for every later Fuel request, so an instance created before login
 * sends no Authorization header. Failed requests become an errors-shaped reply, so callers handle
 * one format.
 */
package com.aj.mapcloud.utils

import android.content.Context
import android.util.Log
import com.aj.mapcloud.database.models.Price
import com.aj.mapcloud.database.models.User
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import org.json.JSONObject

class APIs(ctx: Context) {

    /**
     * Built from the context when the instance is created; init reads its id and token only once,
     * so a later change to the stored user needs a new instance before the headers follow it.
     */
    private var user: User? = User(ctx)
    companion object {
        // The mapcloud.server setting points both addresses at another server, such as the
        // stand-in server in stubs/server.
        val baseUrl: String
            get() = System.getProperty("mapcloud.server")?.let { "$it/api" } ?: "https://app-site.example/api"

        val socketUrl: String
            get() = System.getProperty("mapcloud.server") ?: "https://app-live.example"

        // Matches the server's errors-array shape, so the same parsing path handles offline and
        // rejected requests.
        private const val FAILED = "{\"errors\":[\"Please check your internet connection.\"]}"
    }

    init {
        // Sets the global base path, so relative routes below such as "/login" resolve against
        // baseUrl.
        FuelManager.instance.basePath = baseUrl
        // The bearer token is added only when the stored user has a non-empty id; otherwise
        // requests go out with no Authorization or Accept header.
        if (user!!.user_id?.isNotEmpty()!!) {
            FuelManager.instance.baseHeaders = mapOf("X-Developed-By" to "example.developer", "Content-Type" to "application/json", "Accept" to "application/json", "Authorization" to "Bearer " + user!!.api_token)
        } else {
            FuelManager.instance.baseHeaders = mapOf("X-Developed-By" to "example.developer", "Content-Type" to "application/json")
        }
    }


    fun signup(user: User, callback:(FuelJson)-> Unit){
        // Coordinates are sent as fixed zeros rather than a real position, as login also does.
        val body: List<Pair<String, Any?>> = listOf(
            "email" to user.email,
            "name" to user.name,
            "password" to user.password,
            "user_type" to user.user_type,
            "sub_type" to user.sub_type,
            "lat" to 0,
            "lng" to 0,
            "device_type" to "android"
        )
        val data = "/signup".httpPost(body)
        Log.e("DATA", "${data.method} ${data.url}")
        // The reply arrives asynchronously, so signup returns before the callback runs.
        data.responseJson { _, _, result ->
            Log.e("result", result.toString())
            // A failed request reaches the callback as an errors reply, which every caller shows.
            callback(result.component1() ?: FuelJson(FAILED))
        }
    }

    fun login(user: User, callback:(FuelJson)-> Unit){
        val body: List<Pair<String, Any?>> = listOf(
            "email" to user.email,
            "password" to user.password,
            "lat" to 0,
            "lng" to 0
        )
        val data = "/login".httpPost(body)
        Log.e("DATA", "${data.method} ${data.url}")
        data.responseJson { _, _, result ->
            Log.e("result", result.toString())
            callback(result.component1() ?: FuelJson(FAILED))
        }
    }

    /**
     * Updates one profile field per call, named by key; the server can only tell whose profile it
     * is from the Authorization header set in init.
     */
    fun saveProfile(key:String, value:String, callback:(FuelJson)-> Unit){
        val body: List<Pair<String, Any?>> = listOf(
            "key" to key,
            "value" to value
        )
        val data = "/user/update".httpPost(body)
        Log.e("DATA", "${data.method} ${data.url}")
        data.responseJson { _, _, result ->
            Log.e("result", result.toString())
            callback(result.component1() ?: FuelJson(FAILED))
        }
    }

    fun savePassword(new_password:String,confirm_password:String, callback:(FuelJson)-> Unit){
        val body: List<Pair<String, Any?>> = listOf(
            "new_password" to new_password,
            "confirm_password" to confirm_password
        )
        val data = "/user/password/change".httpPost(body)
        Log.e("DATA", "${data.method} ${data.url}")
        data.responseJson { _, _, result ->
            Log.e("result", result.toString())
            callback(result.component1() ?: FuelJson(FAILED))
        }
    }
    fun saveMeta(values:JSONObject, callback:(FuelJson)->Unit){
        val body: List<Pair<String, Any?>> = listOf(
            "meta_data" to values
        )
        val data = "/user/save/meta".httpPost(body)
        Log.e("DATA", "${data.method} ${data.url}")
        data.responseJson { _, _, result ->
            Log.e("result", result.toString())
            callback(result.component1() ?: FuelJson(FAILED))
        }
    }

    /**
     * The server-side id comes from the price's rid field.
     */
    fun savePrice(pc: Price, callback:(FuelJson)->Unit){
        val body: List<Pair<String, Any?>> = listOf(
            "id" to pc.rid,
            "price" to pc.price,
            "currency" to pc.currency,
            "unit" to pc.unit,
            "is_avg_price" to pc.is_avg_price,
            "is_discount" to pc.is_discount,
            "extra_info" to pc.extra_info
        )
        val data = "/user/save/price".httpPost(body)
        Log.e("DATA", "${data.method} ${data.url}")
        data.responseJson { _, _, result ->
            Log.e("result", result.toString())
            callback(result.component1() ?: FuelJson(FAILED))
        }
    }

    fun deletePrice(id:String, callback:(FuelJson)->Unit){
        val body: List<Pair<String, Any?>> = listOf(
            "id" to id
        )
        val data = "/user/delete/price".httpPost(body)
        Log.e("DATA", "${data.method} ${data.url}")
        data.responseJson { _, _, result ->
            Log.e("result", result.toString())
            callback(result.component1() ?: FuelJson(FAILED))
        }
    }


    /**
     * Sends only the email to the forgot-password route, so it works without a token, unlike
     * savePassword.
     */
    fun passwordChange(email:String, callback:(FuelJson)->Unit){
        val body: List<Pair<String, Any?>> = listOf(
            "email" to email
        )
        val data = "/forgot/password".httpPost(body)
        Log.e("DATA", "${data.method} ${data.url}")
        data.responseJson { _, _, result ->
            Log.e("result", result.toString())
            callback(result.component1() ?: FuelJson(FAILED))
        }
    }
}
