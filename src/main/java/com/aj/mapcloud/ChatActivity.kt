/*
 * Shows one chat thread, keyed by the "rid" extra, for the point given by the "pid" extra, and
 * keeps it in step with the server over a Socket.IO socket. On create it finds the point's name,
 * loading it from the server if no local row exists. It then draws the messages stored in the
 * local Message table and asks the server with "check_messages" for anything newer. Sending emits
 * "send_message" and, on a positive ack, stores the message and moves the ChatList's updated_at
 * forward. While the screen is resumed, a "receive_messages" listener stores and shows pushed
 * messages. The send, receive and check paths each skip drawing a message whose id is already in
 * the local table, so that table is what keeps duplicates off the screen.
 */
package com.aj.mapcloud

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.intentservice.chatui.ChatView
import co.intentservice.chatui.models.ChatMessage
import com.aj.mapcloud.database.models.ChatList
import com.aj.mapcloud.database.models.LocalChatMessage
import com.aj.mapcloud.database.models.Message
import com.aj.mapcloud.database.models.PointEntity
import com.aj.mapcloud.database.models.User
import com.aj.mapcloud.utils.Functions
import io.socket.client.Ack
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONArray
import org.json.JSONObject

class ChatActivity : AppCompatActivity() {

    private var backButton: ImageButton?= null
    private var infoButton: ImageButton?= null
    var titleText: TextView? = null
    var chatView: ChatView? = null
    var user: User? = null
    /**
     * Chat id from the intent: the chat_id in every server payload, the key of the ChatList row
     * and the filter for stored messages.
     */
    var rid: String? = ""
    /**
     * Point id from the intent, used as the point's rid and passed on as "id" by the info button.
     */
    var pid: String? = ""
    var point: PointEntity? = null
    var chtList: ChatList? = null
    var name: String? = ""
    var socket: Socket? = null
    /**
     * Id of the last stored message drawn by populateMessages, sent as "lmi" so the server can
     * reply with only newer messages; it stays "" when nothing is stored for this chat.
     */
    var last_message_id: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        val app = application
        socket = Functions.getSocket(app)
        user = User(this)
        rid = intent.getStringExtra("rid")
        pid = intent.getStringExtra("pid")
        point = PointEntity(this)
        // The lookup key is set before exists() is called, so the check is for this point.
        point?.rid = pid
        if(!point!!.exists()){
            runOnUiThread {
                Functions.startLoading(this)
            }
            // On failure, or if the row is still missing after loading, the screen closes. On
            // success the title is set here because the name was not known when onCreate went on.
            Functions.loadPointData(app, user!!, pid!!, { _result ->
                runOnUiThread {
                    Functions.stopLoading(this)
                }
                if(_result && point!!.exists()){
                    name = point!!.name
                    titleText?.text = name
                }else{
                    finish()
                }
            })
        }else{
            // With a local row the name is known at once; otherwise name is still "" at the title
            // assignment below, and the load callback sets the title again later.
            name = point!!.name
        }
        chatView = findViewById(R.id.chatView)

        titleText = findViewById(R.id.titleText)
        titleText?.text = name

        backButton = findViewById(R.id.backButton)
        backButton?.setOnClickListener {
            finish()
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
        }

        infoButton = findViewById(R.id.infoButton)
        infoButton?.setOnClickListener {
            // Customers open the point's details with a resolved address, and every other user
            // type opens the report screen; both get the point id as "id".
            if(user!!.user_type == "customer"){
                // The point's lat and lng are stored as text and parsed here, so both must be
                // present and numeric.
                val address = Functions.getAddress(this, point!!.lat!!.toDouble(), point!!.lng!!.toDouble())
                val intent = Intent(this, PointActivity::class.java)
                intent.putExtra("id", pid)
                intent.putExtra("address", address)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }else{
                val intent = Intent(this, ReportActivity::class.java)
                intent.putExtra("id", pid)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
        // Returning false keeps ChatView from adding the bubble itself; it is added only after the
        // server acknowledges the message.
        chatView!!.setOnSentMessageListener(object: ChatView.OnSentMessageListener {
            override fun sendMessage(chatMessage: ChatMessage): Boolean {
                try{
                    runOnUiThread {
                        // The input is locked and cleared so a second send can't start before the
                        // ack arrives; the ack or restoreInput unlocks it.
                        chatView!!.actionsMenu.sendButton.isEnabled = false
                        chatView!!.inputEditText.isEnabled = false
                        chatView!!.inputEditText.setText("")
                        chatView!!.inputEditText.hint = "Sending..."
                    }

                    val _message = chatMessage.message
                    //Send to server
                    val _data = JSONObject()
                    _data.put("uid", user!!.user_id)
                    _data.put("api_token", user!!.api_token)
                    _data.put("name", user!!.name)
                    _data.put("chat_id", rid)
                    _data.put("message", _message)

                    // When the socket is not connected nothing is emitted; the user gets a
                    // connection error and the typed text back.
                    if(socket!!.connected()) {
                        socket!!.emit("send_message", _data, Ack { _json ->
                            runOnUiThread {
                                chatView!!.actionsMenu.sendButton.isEnabled = true
                                chatView!!.inputEditText.isEnabled = true
                                chatView!!.inputEditText.hint = "Type your message"
                            }
                            // The ack is expected as [success, message id]. For example, [true,
                            // "m42"] stores and draws the message with id "m42", [false, …] shows
                            // a generic error, and an ack of any other length counts as a
                            // connection error.
                            if (_json.size == 2) {
                                if (_json[0] as Boolean) {
                                    val _message_id = _json[1].toString()

                                    runOnUiThread {
                                        //UPDATE CHAT LIST UPDATED AT
                                        chtList!!.updated_at = System.currentTimeMillis()
                                        chtList!!.update()

                                        //Save locally
                                        val _localMsg = Message(this@ChatActivity)
                                        _localMsg.rid = _message_id
                                        // A row with this id may already exist if the receive
                                        // event delivered the same message first; stored records
                                        // that, so the bubble is not drawn twice.
                                        val stored = _localMsg.exists()
                                        if(stored){
                                            _localMsg.chat_id = rid
                                            _localMsg.user_id = user!!.user_id
                                            _localMsg.message = _message
                                            _localMsg.read = 1
                                            // created_at uses the device clock here, while
                                            // received messages use the server's "c" time.
                                            _localMsg.created_at = System.currentTimeMillis()
                                            _localMsg.update()
                                        }else{
                                            _localMsg.chat_id = rid
                                            _localMsg.user_id = user!!.user_id
                                            _localMsg.message = _message
                                            _localMsg.read = 1
                                            _localMsg.created_at = System.currentTimeMillis()
                                            _localMsg.insert()
                                        }

                                        val message = LocalChatMessage(_message, System.currentTimeMillis(), ChatMessage.Type.SENT)
                                        // The server id is kept on the bubble so it matches what
                                        // later loads attach.
                                        message.message_id = _message_id
                                        // A message the receive event already showed is not added again.
                                        if (!stored) chatView!!.addMessage(message)
                                        chatView!!.inputEditText.setText("")
                                    }
                                }else{
                                    Functions.showError("Oops, something went wrong, please try again!", this@ChatActivity)
                                }
                            }else{
                                Functions.showInternetError(this@ChatActivity)
                            }
                        })
                    }else{
                        Functions.showInternetError(this@ChatActivity)
                        restoreInput(chatMessage.message)
                    }
                }catch (e: Exception){
                    Functions.showInternetError(this@ChatActivity)
                    restoreInput(chatMessage.message)
                }
                // Failures in building or emitting the message report a connection error and give
                // the text back to the input, since no acknowledgement re-enables it.
                return false
            }
        })

        //Populate messages
        populateMessages()

        // Opening the chat clears its unread badge; if this chat has no ChatList row the screen
        // closes.
        chtList = ChatList(this)
        chtList!!.rid = rid
        if(chtList!!.exists()){
            chtList!!.badge = 0
            chtList!!.update()
        }else{
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        //Starts Listening
        try{
            // The listener is added only if the socket is connected at resume time; otherwise only
            // an error is shown and no pushes arrive until the next resume.
            if(socket!!.connected()) {
                // Any earlier listener is removed first, so repeated resumes never stack handlers
                // that would process each push more than once.
                socket!!.off("receive_messages")
                socket!!.on("receive_messages", Emitter.Listener { _data ->
                    for (_item in _data) {
                        runOnUiThread {
                            val _json = JSONArray(_item.toString())

                            for (i in 0 until _json.length()) {
                                val _mid = _json.getJSONObject(i).getString("i")
                                val _uid = _json.getJSONObject(i).getString("u")
                                val _msg = _json.getJSONObject(i).getString("m")
                                val c = _json.getJSONObject(i).getString("c")
                                // The parsed time becomes both the message's created_at and the
                                // chat's updated_at.
                                val _cr = Functions.getDateTime(c)

                                //UPDATE CHAT LIST UPDATED AT
                                chtList!!.updated_at = _cr
                                chtList!!.update()

                                //Process message
                                val _message = Message(this)
                                _message.rid = _mid

                                // A known id only refreshes the stored row; it is not drawn again.
                                if(_message.exists()){
                                    //Save locally
                                    _message.chat_id = rid
                                    _message.user_id = _uid
                                    _message.message = _msg
                                    _message.read = 1
                                    _message.created_at = _cr
                                    _message.update()
                                }else{
                                    //Save locally
                                    _message.chat_id = rid
                                    _message.user_id = _uid
                                    _message.message = _msg
                                    _message.read = 1
                                    _message.created_at = _cr
                                    _message.insert()

                                    var _type = ChatMessage.Type.RECEIVED
                                    // Messages pushed with the current user's id, for example ones
                                    // sent from another device, are drawn as sent rather than
                                    // received.
                                    if(_message.user_id == user!!.user_id){
                                        _type = ChatMessage.Type.SENT
                                    }
                                    // The bubble shows the time of arrival on this device, not
                                    // _cr.
                                    val message = LocalChatMessage(_msg, System.currentTimeMillis(), _type)
                                    message.message_id = _mid
                                    chatView!!.addMessage(message)
                                }
                            }
                        }
                    }
                })
            }else{
                Functions.showInternetError(this@ChatActivity)
            }
        }catch (e: Exception){
            Functions.showInternetError(this@ChatActivity)
        }
    }

    override fun onPause() {
        super.onPause()
        // The listener added in onResume holds this screen; it is added again on the next resume.
        socket?.off("receive_messages")
    }

    /**
     * Re-enables the input and puts the unsent text back; it posts to the UI thread so it can be
     * called from the catch block and from the send listener.
     */
    private fun restoreInput(text: String) = runOnUiThread {
        chatView!!.actionsMenu.sendButton.isEnabled = true
        chatView!!.inputEditText.isEnabled = true
        chatView!!.inputEditText.hint = "Type your message"
        chatView!!.inputEditText.setText(text)
    }

    private fun populateMessages(){
        // Called from onCreate on the main thread, runOnUiThread runs this block at once. That way
        // last_message_id is already set when refreshMessage runs below.
        runOnUiThread {
            val _messages = Message(this).getAllByChatId(rid!!)
            for(_message in _messages!!){
                var _type = ChatMessage.Type.RECEIVED
                if(_message.user_id == user!!.user_id){
                    _type = ChatMessage.Type.SENT
                }
                // A stored message with no text is drawn as an empty bubble; created_at must be
                // present or this throws.
                val message = LocalChatMessage(_message.message ?: "", _message.created_at!!, _type)
                message.message_id = _message.rid
                chatView!!.addMessage(message)
                // Rows come back in the order getAllByChatId returns them, and the last one's id
                // becomes the "lmi" sent to the server.
                last_message_id = _message.rid
            }
        }
        refreshMessage()
    }

    /**
     * Asks the server for messages after last_message_id and merges them the same way the receive
     * listener does. For example, with lmi "m40" an ack of [true, "[{\"i\":\"m41\",…}]"] inserts
     * and draws m41.
     */
    private fun refreshMessage(){
        //Send to server
        try{
            val _data = JSONObject()
            _data.put("uid", user!!.user_id)
            _data.put("api_token", user!!.api_token)
            _data.put("name", user!!.name)
            _data.put("chat_id", rid)
            _data.put("lmi", last_message_id)

            if(socket!!.connected()) {
                socket!!.emit("check_messages", _data, Ack { _json ->
                    if (_json.size == 2) {
                        // Here the second element of the ack is the JSON array text of messages
                        // rather than an id.
                        if (_json[0] as Boolean) {
                            runOnUiThread {
                                val _msg = _json[1].toString()
                                val _json = JSONArray(_msg)

                                for (i in 0 until _json.length()) {
                                    val _mid = _json.getJSONObject(i).getString("i")
                                    val _uid = _json.getJSONObject(i).getString("u")
                                    val _msg = _json.getJSONObject(i).getString("m")
                                    val c = _json.getJSONObject(i).getString("c")
                                    val _cr = Functions.getDateTime(c)

                                    //UPDATE CHAT LIST UPDATED AT
                                    chtList!!.updated_at = _cr
                                    chtList!!.update()

                                    //Process message
                                    val _message = Message(this)
                                    _message.rid = _mid

                                    // Ids already stored are only updated, which keeps a reply
                                    // overlapping with local rows or with pushed messages from
                                    // drawing duplicates.
                                    if(_message.exists()){
                                        //Save locally
                                        _message.chat_id = rid
                                        _message.user_id = _uid
                                        _message.message = _msg
                                        _message.read = 1
                                        _message.created_at = _cr
                                        _message.update()
                                    }else{
                                        //Save locally
                                        _message.chat_id = rid
                                        _message.user_id = _uid
                                        _message.message = _msg
                                        _message.read = 1
                                        _message.created_at = _cr
                                        _message.insert()

                                        var _type = ChatMessage.Type.RECEIVED
                                        if(_message.user_id == user!!.user_id){
                                            _type = ChatMessage.Type.SENT
                                        }
                                        // As with pushed messages, the drawn time is the current
                                        // device time while the stored row keeps the server time.
                                        val message = LocalChatMessage(_msg, System.currentTimeMillis(), _type)
                                        message.message_id = _mid
                                        chatView!!.addMessage(message)
                                    }
                                }
                            }
                        } else {
                            // A false flag from the server is reported as a generic error, and no
                            // messages are merged.
                            Functions.showError("Oops, something went wrong, please try again!", this)
                        }
                    } else {
                        // An ack of the wrong length is treated as a connection problem.
                        Functions.showInternetError(this)
                    }
                })
            }else{
                Functions.showInternetError(this@ChatActivity)
            }
        }catch (e: Exception){
            Functions.showInternetError(this@ChatActivity)
        }
    }
}
