/*
 * Exercises chats between a customer logged in on the device and a provider account that speaks
 * the socket protocol from outside the app. openChat stores the provider's point, opens
 * PointActivity and taps its chat button to reach ChatActivity. The provider sees the app's
 * messages through nextPush and answers through emit. The tests cover sending and receiving,
 * history on reopening, listeners removed on pause with the text kept when offline, and unread
 * badges on the map and in the chat list.
 */
package com.aj.mapcloud

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import co.intentservice.chatui.ChatView
import com.aj.mapcloud.Harness.shows
import com.aj.mapcloud.Harness.started
import com.aj.mapcloud.Harness.until
import com.aj.mapcloud.database.models.ChatList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Chats between a customer on the device and a provider. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : ServerTest() {

    /**
     * Property initializers run per test instance, so every test gets two newly signed-up
     * accounts.
     */
    private val provider = Harness.Account("service", "taxi")
    private val customer = Harness.Account("customer")

    private fun send(chat: ChatActivity, text: String) {
        val view = chat.findViewById<ChatView>(R.id.chatView)
        view.inputEditText.setText(text)
        view.actionsMenu.sendButton.performClick()
    }

    /** The customer on the device opens a chat from the provider's details. */
    private fun openChat(): ChatActivity {
        val user = customer.logInOnDevice()
        // PointActivity reads the provider's point from the local table, so it is stored first.
        Harness.loadPoint(user, provider)
        val point = Robolectric.buildActivity(PointActivity::class.java, Intent().putExtra("id", provider.id)).setup().get()
        point.findViewById<View>(R.id.chatButton).performClick()
        return started(point)
    }

    @Test
    fun customerStartsAChatSendsReceivesAndKeepsHistory() {
        val chat = openChat()
        assertEquals(provider.name, chat.findViewById<TextView>(R.id.titleText).text.toString())

        send(chat, "Are you free?")
        until("the sent message") { shows(chat, "Are you free?") }
        // The provider gets the message as a push; its "r" field is the chat id used to reply.
        val sent = provider.nextPush("receive_messages").getJSONObject(0)
        assertEquals("Are you free?", sent.getString("m"))

        provider.emit("send_message", "chat_id" to sent.getString("r"), "message" to "On my way", "name" to provider.name)
        until("the reply") { shows(chat, "On my way") }

        // A new ChatActivity from the same intent must show both messages again, proving the
        // history was kept.
        val again = Robolectric.buildActivity(ChatActivity::class.java, chat.intent).setup().get()
        until("the history") { shows(again, "Are you free?") && shows(again, "On my way") }
    }

    @Test
    fun leftChatStopsListeningAndAnOfflineSendKeepsTheText() {
        val controller = Robolectric.buildActivity(ChatActivity::class.java, openChat().intent).setup()
        val socket = Harness.app.socket!!
        // The receive_messages listener exists while the chat is in front and is removed once it
        // pauses.
        assertTrue(socket.hasListeners("receive_messages"))
        controller.pause()
        assertFalse(socket.hasListeners("receive_messages"))

        // Sending while disconnected must hand the input back with the typed text still in it.
        socket.disconnect()
        val chat = controller.resume().get()
        send(chat, "Still there?")
        val view = chat.findViewById<ChatView>(R.id.chatView)
        until("the input back") { view.inputEditText.isEnabled && view.actionsMenu.sendButton.isEnabled }
        assertEquals("Still there?", view.inputEditText.text.toString())
    }

    @Test
    fun chatListShowsUnreadBadgesUntilTheChatIsOpened() {
        customer.logInOnDevice()
        val main = Harness.map()
        // The second ack argument of start_chat is the new chat's id.
        val chatId = provider.emit("start_chat", "pid" to customer.id)[1].toString()
        provider.emit("send_message", "chat_id" to chatId, "message" to "Hello", "name" to provider.name)
        // One pushed message gives a visible badge reading "1" on the map.
        until("the badge") { main.messageBadge.text == "1" && main.messageBadge.visibility == View.VISIBLE }

        main.findViewById<View>(R.id.messagesFab).performClick()
        // Opening the messages list hides the map's badge at once.
        assertEquals(View.GONE, main.messageBadge.visibility)
        val controller = Robolectric.buildActivity(ChatListActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val list = controller.get().findViewById<ListView>(R.id.chatList)
        assertEquals(1, list.adapter.count)
        until("the row") { shows(controller.get(), provider.name) }
        // The row keeps its own unread count until the chat is opened.
        assertEquals(1, (list.adapter.getItem(0) as ChatList).badge)

        shadowOf(list).performItemClick(0)
        val chat = started<ChatActivity>(controller.get())
        until("the chat's title") { chat.findViewById<TextView>(R.id.titleText).text == provider.name }
        // The resume reloads the adapter, which now shows the opened chat's badge as 0.
        controller.pause().resume()
        assertEquals(0, (controller.get().findViewById<ListView>(R.id.chatList).adapter.getItem(0) as ChatList).badge)
    }
}
