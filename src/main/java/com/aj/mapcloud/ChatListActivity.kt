/*
 * Lists the locally stored chats and opens a chat when its row is tapped. The tap listener is set
 * once in onCreate, but the adapter is rebuilt from ChatList(this).getAll() on every onResume. The
 * listener therefore reads the row through the parent, so it always gets an item from the current
 * adapter. The tapped row's rid and point_id go to ChatActivity as intent extras.
 */
package com.aj.mapcloud

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.aj.mapcloud.database.models.ChatList
import com.aj.mapcloud.utils.ChatListAdapter
import com.aj.mapcloud.utils.Functions

/**
 * Lists the stored chats, newest first; a tap opens the chat.
 */
class ChatListActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, which runs before the onResume that sets its adapter.
     */
    private lateinit var chatList: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
            // Set right after finish() so that closing uses this exit animation.
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left)
        }

        val titleText = findViewById<TextView>(R.id.titleText)
        titleText.text = "Messages"
        Functions.setFont(titleText, this, "M")

        chatList = findViewById(R.id.chatList)
        // The row comes from the parent list, so a tap after a resume reads the freshly loaded
        // adapter.
        chatList.setOnItemClickListener { parent, _, position, _ ->
            val chat = parent.getItemAtPosition(position) as ChatList
            val intent = Intent(this, ChatActivity::class.java)
            // "rid" carries the chat's rid and "pid" carries its point_id.
            intent.putExtra("rid", chat.rid)
            intent.putExtra("pid", chat.point_id)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume, so badges cleared by an opened chat show at once.
        chatList.adapter = ChatListAdapter(ChatList(this).getAll(), this)
    }
}
