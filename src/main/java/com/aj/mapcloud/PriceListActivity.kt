/*
 * Shows the signed-in user's prices in a list, first from local storage and then again after
 * syncing with a server over a socket. On every resume or pull-to-refresh, populatePriceList
 * builds a new adapter from Price(this).getAll(). It then emits "get_user_prices", inserts or
 * updates each returned row by rid, and reloads the list on the UI thread. Tapping a row opens
 * PriceActivity with that row's rid, while the plus button opens it with no extra. priceListArray
 * is shared between the reload steps and the item click listener, so a clicked position always
 * refers to the most recently loaded list.
 */
package com.aj.mapcloud

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aj.mapcloud.database.models.Price
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.Functions
import com.aj.mapcloud.utils.PriceListAdapter
import io.socket.client.Ack
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONObject

class PriceListActivity : AppCompatActivity() {

    private lateinit var user: User
    private lateinit var backButton: ImageButton
    private lateinit var plusButton: ImageButton
    private lateinit var listPriceList: ListView
    /**
     * Replaced on every reload and handed to the new adapter, so positions reported by the list
     * view index into this same list.
     */
    private var priceListArray: ArrayList<Price> = ArrayList()
    private lateinit var priceListAdapter: PriceListAdapter
    /**
     * Taken from Functions.getSocket and null-asserted in populatePriceList, where a null would
     * throw and end in the catch branch.
     */
    var socket: Socket? = null
    private lateinit var pullToRefresh: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_price_list)

        socket = Functions.getSocket(application)
        user = User(this)

        priceListArray = ArrayList()

        backButton = findViewById(R.id.backButton)
        backButton.setOnClickListener(View.OnClickListener {
            finish()
            overridePendingTransition(
                    android.R.anim.fade_in,
                    R.anim.slide_out_left
            )
        })

        plusButton = findViewById(R.id.plusButton)
        plusButton.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, PriceActivity::class.java)
            startActivity(intent)
            overridePendingTransition(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
            )
        })

        listPriceList = findViewById(R.id.listPriceList)
        listPriceList.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            val intent = Intent(this, PriceActivity::class.java)
            // Safe to index because the current adapter was built from this exact list, so
            // position matches the row shown.
            intent.putExtra("rid", priceListArray[position].rid)
            startActivity(intent)
            overridePendingTransition(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
            )
        })

        pullToRefresh = findViewById(R.id.pullToRefresh)
        // Pull-to-refresh takes the same path as onResume, and the spinner is cleared in the ack
        // callback or in the failure branches.
        pullToRefresh.setOnRefreshListener {
            priceListArray = ArrayList()
            populatePriceList(true)
        }

        setFonts()
    }

    private fun setFonts() {
        Functions.setFont(findViewById<TextView>(R.id.titleText), this, "R")
        findViewById<TextView>(R.id.emptyTitle).text = "No prices found :("
        Functions.setFont(findViewById<TextView>(R.id.emptyTitle), this, "L")
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes prices added or edited in PriceActivity appear when the
        // user returns here.
        populatePriceList(false)
    }

    private fun populatePriceList(refresh: Boolean) {
        try {
            // show the locally stored prices first
            runOnUiThread(Runnable {
                // When called from the main thread, runOnUiThread runs this block at once, so
                // stored rows are visible before the server answers.
                priceListArray = Price(this).getAll()
                if (priceListArray.size > 0) {
                    findViewById<RelativeLayout>(R.id.emptyListWrapper).visibility = View.GONE
                } else {
                    findViewById<RelativeLayout>(R.id.emptyListWrapper).visibility = View.VISIBLE
                }
                // A fresh adapter is built on every reload instead of changing the old one's data.
                priceListAdapter = PriceListAdapter(
                    priceListArray,
                    this
                )
                listPriceList.adapter = priceListAdapter
                priceListAdapter.notifyDataSetChanged()
            })

            val params = JSONObject()
            params.put("uid", user.user_id)
            params.put("api_token", user.api_token)
            // Nothing is sent while disconnected, and the user only sees the connectivity error.
            if (socket!!.connected()) {
                // The ack may arrive on the socket's own thread, which is why the list reload
                // below is posted back with runOnUiThread.
                socket!!.emit("get_user_prices", params, Ack { args ->
                    if (args.size == 2) {
                        val state = args[0] as Boolean
                        if (state) {
                            // Each element uses short keys: i is the rid, p the price, c the
                            // currency, u the unit, e the extra info, and d and a are integer
                            // flags for discount and average price.
                            val result = JSONArray(args[1].toString())
                            for (i in 0 until result.length()) {
                                val rid = result.getJSONObject(i).getString("i")
                                val priceValue = result.getJSONObject(i).getString("p")
                                val currency = result.getJSONObject(i).getString("c")
                                val unit = result.getJSONObject(i).getString("u")
                                val extraInfo = result.getJSONObject(i).getString("e")
                                val discount = result.getJSONObject(i).getInt("d")
                                val avgPrice = result.getJSONObject(i).getInt("a")
                                var price = Price(this)
                                price.rid = rid
                                // This is an upsert keyed on the rid set just above. For example,
                                // a row with rid "r1" that is already stored is updated, and
                                // otherwise it is inserted with the same field values.
                                if (price.exists()) {
                                    price.price = priceValue
                                    price.currency = currency
                                    price.unit = unit
                                    price.extra_info = extraInfo
                                    price.is_discount = discount
                                    price.is_avg_price = avgPrice
                                    price.update()
                                } else {
                                    price.price = priceValue
                                    price.currency = currency
                                    price.unit = unit
                                    price.extra_info = extraInfo
                                    price.is_discount = discount
                                    price.is_avg_price = avgPrice
                                    price.insert()
                                }
                            }
                        } else {
                            Functions.showError(
                                "Oops, something went wrong, please try again!",
                                this@PriceListActivity
                            )
                        }
                    } else {
                        Functions.showInternetError(this)
                    }
                    // Runs after every ack outcome, including errors, so the list always reflects
                    // local storage and the spinner stops.
                    runOnUiThread(Runnable {
                        priceListArray = Price(this).getAll()
                        if (priceListArray.size > 0) {
                            findViewById<RelativeLayout>(R.id.emptyListWrapper).visibility = View.GONE
                        } else {
                            findViewById<RelativeLayout>(R.id.emptyListWrapper).visibility = View.VISIBLE
                        }
                        priceListAdapter = PriceListAdapter(
                            priceListArray,
                            this
                        )
                        listPriceList.adapter = priceListAdapter
                        priceListAdapter.notifyDataSetChanged()
                        if (pullToRefresh.isRefreshing()) {
                            pullToRefresh.setRefreshing(false);
                        }
                    })
                })
            } else {
                pullToRefresh.setRefreshing(false)
                Functions.showInternetError(this)
            }
        } catch (e: Exception) {
            // Catches failures while building or emitting the request, such as a null socket, and
            // stops the spinner so the refresh never stays stuck.
            pullToRefresh.setRefreshing(false)
            Functions.showInternetError(this)
        }
    }

}
