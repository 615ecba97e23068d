/*
 * Builds one page per Request for a ViewPager, with every view made in code and placed by
 * RelativeLayout rules. Each page is a card that shows the point name, a status label and three
 * buttons. The open button routes to a point, review or request screen depending on user type and
 * status. The locate button moves MainActivity's map, and the chat button either reopens a stored
 * chat or asks the server over the socket to start one, then saves it locally. The RelativeLayout
 * returned by instantiateItem is the page key that isViewFromObject and destroyItem cast back, so
 * all three must agree on that type.
 */
package com.aj.mapcloud.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter

import com.aj.mapcloud.ChatActivity
import com.aj.mapcloud.MainActivity
import com.aj.mapcloud.PointActivity
import com.aj.mapcloud.R
import com.aj.mapcloud.RequestActivity
import com.aj.mapcloud.ReviewActivity
import com.aj.mapcloud.database.models.ChatList
import com.aj.mapcloud.database.models.Request
import com.aj.mapcloud.database.models.User
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng

import io.socket.client.Ack

import java.util.ArrayList

import org.json.JSONObject

/**
 * context is cast to Activity when fonts are set and to MainActivity by the locate button, so it
 * must be that activity. act starts the next screens and shows loading and errors. reqs backs
 * getCount and is read again by index inside click handlers.
 */
class TabViewAdapter(private val context: Context, private val act: Activity, private var reqs: ArrayList<Request>) : PagerAdapter() {
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The key object is the card itself, so identity equality is enough; the cast holds
        // because instantiateItem returns only RelativeLayout instances.
        return view == obj as RelativeLayout
    }

    override fun getCount(): Int {
        // One page per request; an empty list shows no pages.
        return reqs.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Captured for the locate button only; the other handlers look the request up again
        // through open.tag when clicked.
        val request = reqs[position]

        val name = TextView(context)
        // Generated ids are required because sibling rules such as BELOW and LEFT_OF refer to
        // views by id.
        name.id = View.generateViewId()
        var params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // These margins and the paddings below are raw pixel values; only the button sizes go
        // through Functions.dbTOpx.
        params.setMargins(10, 6, 0, 0)
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        name.layoutParams = params
        name.text = request.point_name
        name.textSize = 15F
        name.setTextColor(ContextCompat.getColor(context, R.color.colorBlack))


        val status = TextView(context)
        status.id = View.generateViewId()
        params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(10, 1, 0, 0)
        params.addRule(RelativeLayout.BELOW, name.id)
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        status.layoutParams = params
        status.textSize = 13F
        // Status "0" shows PENDING, "1" shows CONFIRMED and "3" shows COMPLETED; any other value,
        // including null, leaves the label empty with the default text colour.
        if (request.status == "0") {
            status.text = "PENDING"
            status.setTextColor(ContextCompat.getColor(context, R.color.colorWaring))
        } else if (request.status == "1") {
            status.text = "CONFIRMED"
            status.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else if (request.status == "3") {
            status.text = "COMPLETED"
            status.setTextColor(ContextCompat.getColor(context, R.color.colorSuccess))
        }


        val open = ImageButton(context)
        open.id = View.generateViewId()
        params = RelativeLayout.LayoutParams(
            Functions.dbTOpx(context, 30F).toInt(),
            Functions.dbTOpx(context, 30F).toInt()
        )
        params.setMargins(0, 0, 30, 0)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        open.layoutParams = params
        open.setPadding(10, 10, 10, 10)
        open.scaleType = ImageView.ScaleType.CENTER_INSIDE
        open.setBackgroundResource(R.drawable.sidebar_menu_item)
        open.setImageResource(R.drawable.expand)
        // Stores the page position so click handlers find the request at click time; the chat
        // handler also reads this tag.
        open.tag = position

        open.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                val user = User(context)
                // Customers always go to the point screen. Other users go to the review screen
                // when the request is completed ("3"), otherwise to the request screen.
                if (user.user_type == "customer") {
                    val requestList = reqs[open.tag as Int]
                    // Coordinates are stored as strings and parsed here; a null value throws
                    // through !!.
                    val lat = requestList.lat!!.toDouble()
                    val lng = requestList.lng!!.toDouble()

                    // The resolved address text is passed to the next screen as the "address"
                    // extra.
                    val address = Functions.getAddress(context, lat, lng)

                    val intent = Intent(context, PointActivity::class.java)
                    intent.putExtra("id", requestList.point_id)
                    intent.putExtra("address", address)
                    act.startActivity(intent)
                    act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else {
                    val requestList = reqs[open.tag as Int]
                    // A completed request needs only the point id and rid, so no address lookup is
                    // done on this branch.
                    if (requestList.status!! == "3") {
                        val intent = Intent(context, ReviewActivity::class.java)
                        val list = reqs[open.tag as Int]
                        intent.putExtra("id", list.point_id)
                        intent.putExtra("rid", list.rid)
                        act.startActivity(intent)
                        act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    } else {
                        val list = reqs[open.tag as Int]

                        val lat = list.lat!!.toDouble()
                        val lng = list.lng!!.toDouble()

                        val address = Functions.getAddress(context, lat, lng)

                        val intent = Intent(context, RequestActivity::class.java)
                        intent.putExtra("rid", list.rid)
                        intent.putExtra("pid", list.point_id)
                        intent.putExtra("address", address)
                        act.startActivity(intent)
                        act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }
                }
            }
        })

        val locate = ImageButton(context)
        locate.id = View.generateViewId()
        params = RelativeLayout.LayoutParams(
            Functions.dbTOpx(context, 30F).toInt(),
            Functions.dbTOpx(context, 30F).toInt()
        )
        params.setMargins(0, 0, 30, 0)
        // Buttons line up from the right: open sits at the parent's right edge, locate is left of
        // open, and chat is left of locate. Each rule needs the neighbour's id, so open must be
        // created before locate and locate before chat.
        params.addRule(RelativeLayout.LEFT_OF, open.id)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        locate.layoutParams = params
        locate.setPadding(10, 10, 10, 10)
        locate.scaleType = ImageView.ScaleType.CENTER_INSIDE
        locate.setBackgroundResource(R.drawable.sidebar_menu_item)
        locate.setImageResource(R.drawable.locate)

        locate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                // Any failure here, such as context not being a MainActivity, mMap being null or a
                // coordinate that is null or not numeric, is caught and shown as the generic
                // error. The camera zooms to level 13 on the request's position.
                try {
                    (context as MainActivity).mMap!!.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(request.lat!!.toDouble(), request.lng!!.toDouble()),
                            13f
                        )
                    )
                } catch (e: Exception) {
                    Functions.showError("Oops, something went wrong, please try again!", act)
                }
            }

        })

        val chat = ImageButton(context)
        chat.id = View.generateViewId()
        params = RelativeLayout.LayoutParams(
            Functions.dbTOpx(context, 30F).toInt(),
            Functions.dbTOpx(context, 30F).toInt()
        )
        params.setMargins(0, 0, 30, 0)
        params.addRule(RelativeLayout.LEFT_OF, locate.id)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        chat.layoutParams = params
        chat.setPadding(10, 10, 10, 10)
        chat.scaleType = ImageView.ScaleType.CENTER_INSIDE
        chat.setBackgroundResource(R.drawable.sidebar_menu_item)
        chat.setImageResource(R.drawable.chat_open)
        chat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    // open.tag holds the same position as this page, so this reads the same
                    // request as the other buttons.
                    val requestList = reqs[open.tag as Int]
                    val pointId = requestList.point_id
                    val pointName = requestList.point_name
                    val subType = requestList.sub_type

                    val chatList = ChatList(context)
                    chatList.point_id = (pointId)
                    // When getByPointId returns true, chatList.rid is read to open the stored chat
                    // directly; otherwise a new chat is requested from the server.
                    if (chatList.getByPointId()) {
                        val intent = Intent(context, ChatActivity::class.java)
                        intent.putExtra("rid", chatList.rid)
                        intent.putExtra("pid", chatList.point_id)
                        act.startActivity(intent)
                        act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    } else {
                        val user = User(context)
                        val mSocket = Functions.getSocket(act.application)
                        // Loading starts before the emit, so each exit must stop it: the ack
                        // callback, the not-connected branch and the outer catch.
                        Functions.startLoading(act)

                        var json = JSONObject()
                        json.put("uid", user.user_id)
                        json.put("api_token", user.api_token)
                        json.put("pid", pointId)

                        // When the socket is not connected, no request is sent and the generic
                        // error shows. A null socket is caught by the outer catch.
                        if (mSocket!!.connected()) {
                            // The server's ack is expected to carry exactly two values, a Boolean
                            // status and a chat id. For example, (true, 42) saves a chat with rid
                            // "42" and opens it. (false, anything) shows the generic error, and
                            // any other count shows the internet error.
                            mSocket.emit("start_chat", json, object : Ack {
                                override fun call(vararg args: Any) {
                                    try {
                                        Functions.stopLoading(act)
                                        if (args.size == 2) {
                                            val status = args[0] as Boolean
                                            if (status) {
                                                val rid = args[1].toString()

                                                val list = ChatList(context)
                                                list.rid = rid
                                                // Saves the chat by rid as an upsert: an existing
                                                // row is updated and a new one inserted. In both
                                                // cases the badge is reset to 0 and the point fields
                                                // are copied from the request.
                                                if (list.exists()) {
                                                    list.point_id = (pointId)
                                                    list.point_name = pointName
                                                    list.sub_type =(subType)
                                                    list.badge = 0
                                                    list.update()
                                                } else {
                                                    list.point_id = (pointId)
                                                    list.point_name = pointName
                                                    list.sub_type =(subType)
                                                    list.badge = 0
                                                    list.insert()
                                                }

                                                val intent = Intent(context, ChatActivity::class.java)
                                                intent.putExtra("rid", rid)
                                                intent.putExtra("pid", pointId)
                                                act.startActivity(intent)
                                                act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                                            } else {
                                                Functions.showError("Oops, something went wrong, please try again!", act)
                                            }
                                        }
                                        else {
                                            Functions.showInternetError(act)
                                        }
                                    } catch (e: Exception) {
                                        // A failed Boolean cast or a database error inside the ack
                                        // ends here with the internet error; loading was already
                                        // stopped at the top of the callback.
                                        Functions.showInternetError(act)
                                    }

                                }
                            })
                        } else {
                            Functions.stopLoading(act)
                            Functions.showError("Oops, something went wrong, please try again!", act)
                        }
                    }
                } catch (e: Exception) {
                    Functions.stopLoading(act)
                    Functions.showError("Oops, something went wrong, please try again!", act)
                }

            }

        })


        val layout = RelativeLayout(context)
        val layoutParam = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParam.setMargins(30, 0, 30, 0)
        layout.setPadding(5, 5, 5, 0)
        layout.layoutParams = layoutParam
        // The card is clickable with an empty listener so that taps on its background are consumed
        // by the card and do nothing.
        layout.isClickable = true
        layout.setOnClickListener { }

        // Placement comes from the layout rules set above, so the order in which views are added
        // does not change their positions.
        layout.addView(name)
        layout.addView(status)
        layout.addView(chat)
        layout.addView(locate)
        layout.addView(open)

        // context is cast to Activity here and throws if it is not one; "R" and "M" are keys
        // passed to Functions.setFont.
        Functions.setFont(name, context as Activity, "R")
        Functions.setFont(status, context, "M")

        // The same object that is added to the container is returned, so isViewFromObject can
        // match it by equality.
        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Removes the card that instantiateItem added for this position.
        container.removeView(obj as RelativeLayout)
    }
}
