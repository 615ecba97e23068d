// Stand-in for the chat UI library's ChatView (co.intentservice.chatui), which the registries here
// do not serve: a message list above an input field and a send button. Send hands a new message
// to the listener and adds it to the list only when the listener returns true.
package co.intentservice.chatui

import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import co.intentservice.chatui.models.ChatMessage

class ChatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface OnSentMessageListener {
        fun sendMessage(chatMessage: ChatMessage): Boolean
    }

    class ActionsMenu(context: Context) : LinearLayout(context) {
        val sendButton = Button(context)
    }

    private val messages = mutableListOf<ChatMessage>()
    private val messageList = ListView(context)
    val inputEditText = EditText(context)
    val actionsMenu = ActionsMenu(context)
    private var onSentMessageListener: OnSentMessageListener? = null

    init {
        orientation = VERTICAL
        messageList.adapter = object : ArrayAdapter<ChatMessage>(context, android.R.layout.simple_list_item_2, android.R.id.text1, messages) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = super.getView(position, convertView, parent)
                val message = messages[position]
                row.findViewById<TextView>(android.R.id.text1).text = message.message
                row.findViewById<TextView>(android.R.id.text2).text = DateFormat.format("dd MMM HH:mm", message.timestamp)
                for (id in listOf(android.R.id.text1, android.R.id.text2)) {
                    row.findViewById<TextView>(id).gravity =
                        if (message.type == ChatMessage.Type.SENT) Gravity.END else Gravity.START
                }
                return row
            }
        }
        addView(messageList, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        val inputRow = LinearLayout(context)
        inputRow.addView(inputEditText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        actionsMenu.sendButton.text = "Send"
        actionsMenu.addView(actionsMenu.sendButton)
        inputRow.addView(actionsMenu)
        addView(inputRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        actionsMenu.sendButton.setOnClickListener {
            val text = inputEditText.text.toString()
            if (text.isNotBlank()) {
                val message = ChatMessage(text, System.currentTimeMillis(), ChatMessage.Type.SENT)
                if (onSentMessageListener?.sendMessage(message) == true) {
                    addMessage(message)
                    inputEditText.setText("")
                }
            }
        }
    }

    fun setOnSentMessageListener(listener: OnSentMessageListener) {
        onSentMessageListener = listener
    }

    fun addMessage(message: ChatMessage) {
        messages.add(message)
        (messageList.adapter as ArrayAdapter<*>).notifyDataSetChanged()
    }
}
