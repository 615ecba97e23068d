/*
 * Binds a list of ChatList records to reusable row views for a list widget. getView either
 * inflates a new row and caches its three text views in a ViewHolder kept as the view's tag, or
 * reuses a recycled row through that tag. It then fills in the name, the unread badge and the time
 * text, and applies fonts through Functions.setFont. The row count comes straight from the list
 * passed in, which is the same list handed to the ArrayAdapter parent. The context must be an
 * Activity, because getView casts it for the font calls.
 */
package com.aj.mapcloud.utils

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.aj.mapcloud.R
import com.aj.mapcloud.database.models.ChatList
import java.text.SimpleDateFormat
import java.util.Date

class ChatListAdapter(private val dataSet: ArrayList<ChatList>, mContext: Context) :
    ArrayAdapter<ChatList>(mContext, R.layout.chat_row_item, dataSet), View.OnClickListener {

    override fun onClick(v: View?) {

    }

    /**
     * Holds the row's text views so a recycled row skips repeated findViewById lookups; the fields
     * are set once when the row is inflated and are read back through the view tag afterwards.
     */
    private class ViewHolder {
        var txtName: TextView? = null
        var txtTime: TextView? = null
        var messageBadge: TextView? = null
    }

    /**
     * Reads the size of the same list given to the parent, so the count follows any change made to
     * that list.
     */
    override fun getCount(): Int {
        return dataSet.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get the data item for this position
        val chat = getItem(position) as ChatList
        // Check if an existing view is being reused, otherwise inflate the view
        val viewHolder: ViewHolder // view lookup cache stored in tag
        var view: View?
        val result: View
        // A null convertView means no row is free for recycling, so a new one is inflated without
        // attaching it to parent, since the list widget adds it itself.
        if (convertView == null) {
            viewHolder = ViewHolder()
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.chat_row_item, parent, false)
            viewHolder.txtName = view.findViewById(R.id.chatName) as TextView
            viewHolder.txtTime = view.findViewById(R.id.chatTime) as TextView
            viewHolder.messageBadge = view.findViewById(R.id.messageBadge) as TextView

            result = view
            view.tag = viewHolder
        } else {
            // A recycled row carries the ViewHolder set when it was inflated, so this cast holds
            // as long as only this adapter builds these rows.
            viewHolder = convertView.tag as ViewHolder
            result = convertView
        }

        viewHolder.txtName!!.text = chat.point_name

        // A zero badge hides the counter, but its text is still set so a recycled row never keeps
        // an older count; for example, badge 3 shows "3", and badge 0 sets "0" and then GONE.
        if (chat.badge == 0) {
            viewHolder.messageBadge!!.text = chat.badge.toString()
            viewHolder.messageBadge!!.visibility = View.GONE
        } else {
            viewHolder.messageBadge!!.text = chat.badge.toString()
            viewHolder.messageBadge!!.visibility = View.VISIBLE
        }

        // updated_at is read as epoch milliseconds: a value above zero becomes text such as "seen
        // at 03:15 PM on Monday", and zero or less falls back to a fixed phrase; a null value
        // throws here.
        if (chat.updated_at!! > 0) {
            val formater = SimpleDateFormat("hh:mm a 'on' EEEE")
            val date = formater.format(Date(chat.updated_at!!)).toString()
            viewHolder.txtTime!!.text = "seen at $date"
        } else {
            viewHolder.txtTime!!.text = "some time ago"
        }

        Functions.setFont(viewHolder.txtName!!, (context as Activity), "R")
        Functions.setFont(viewHolder.txtTime!!, (context as Activity), "L")
        Functions.setFont(viewHolder.messageBadge!!, (context as Activity), "M")

        return result
    }
}
