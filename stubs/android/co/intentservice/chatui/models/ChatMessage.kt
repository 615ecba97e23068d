// Stand-in for the chat UI library's message model (co.intentservice.chatui), which the registries
// here do not serve.
package co.intentservice.chatui.models

open class ChatMessage(var message: String, var timestamp: Long, var type: Type) {

    enum class Type { SENT, RECEIVED }
}
