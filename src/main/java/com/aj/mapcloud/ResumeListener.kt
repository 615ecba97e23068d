/*
 * Receives pushed chat messages from the socket and records them locally on the main thread. Each
 * argument is a JSON array of messages with one-letter keys. A message whose id is already stored
 * is skipped. Each new one raises the user's badge, which is saved and shown. It also creates or
 * updates its chat-list entry, with a per-chat badge, and is stored as an unread Message. Because
 * of this order, a replayed batch changes no counts.
 */
package com.aj.mapcloud

import android.view.View
import com.aj.mapcloud.database.models.ChatList
import com.aj.mapcloud.database.models.Message
import com.aj.mapcloud.utils.Functions
import io.socket.emitter.Emitter
import org.json.JSONArray

class ResumeListener(
        private val activity: MainActivity
) : Emitter.Listener {

    override fun call(vararg args: Any) {

        try {
            // Each argument is posted as its own main-thread task. All database and view work for
            // that batch happens inside it.
            for (arg in args) {
                activity.runOnUiThread(
                        object : Runnable {
                            override fun run() {

                                val json = JSONArray(arg.toString())

                                val size = json.length()
                                for (i in 0 until size) {
                                    // Key mapping: "i" is the message id, "r" the chat id, "u" the
                                    // point id, "n" the point name, "m" the text, "c" the
                                    // timestamp and "s" the sub type.
                                    val rid = json.getJSONObject(i).getString("i")
                                    val chatID = json.getJSONObject(i).getString("r")
                                    val pointID = json.getJSONObject(i).getString("u")
                                    val pointName = json.getJSONObject(i).getString("n")
                                    val message = json.getJSONObject(i).getString("m")
                                    val dateTime = json.getJSONObject(i).getString("c")
                                    val subType = json.getJSONObject(i).getString("s")

                                    // The one converted time serves as both the chat's updated_at
                                    // and the message's created_at.
                                    val dateTimeLocal = Functions.getDateTime(dateTime)

                                    // A message already stored is a replay and counts for no badge.
                                    if (Message(activity).apply { this.rid = rid }.exists()) continue
                                    // The stored badge must be non-null. It grows by one per new
                                    // message, so a badge of 3 and a batch of two new messages
                                    // ends at 5.
                                    activity.user.badge = activity.user.badge!! + 1
                                    activity.user.updateUser()
                                    activity.messageBadge.text = activity.user.badge.toString()
                                    activity.messageBadge.visibility = View.VISIBLE

                                    val chatList = ChatList(activity)
                                    chatList.rid = chatID
                                    // An existing chat gets the latest point details and time, and
                                    // its badge goes up by one. A new chat starts with a badge of
                                    // 1.
                                    if (chatList.exists()) {
                                        chatList.point_id = pointID
                                        chatList.point_name = pointName
                                        chatList.sub_type = subType
                                        chatList.badge = chatList.badge!! + 1
                                        chatList.updated_at = dateTimeLocal
                                        chatList.update()
                                    } else {
                                        chatList.point_id = pointID
                                        chatList.point_name = pointName
                                        chatList.sub_type = subType
                                        chatList.badge = 1
                                        chatList.updated_at = dateTimeLocal
                                        chatList.insert()
                                    }

                                    val messageEntity = Message(activity)
                                    messageEntity.rid = rid
                                    // The message is linked to its chat by chatID and to its
                                    // sender by pointID. It is stored with read 0, which marks it
                                    // unread.
                                    if (!messageEntity.exists()) {
                                        messageEntity.chat_id = chatID
                                        messageEntity.user_id = pointID
                                        messageEntity.message = message
                                        messageEntity.read = 0
                                        messageEntity.created_at = dateTimeLocal
                                        messageEntity.insert()
                                    }

                                }
                            }
                        }
                )
            }

        } catch (ex: Exception) {
        }

    }

}
