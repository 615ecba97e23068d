/*
 * Chat UI message that also carries the stored message_id.
 */
package com.aj.mapcloud.database.models

import co.intentservice.chatui.models.ChatMessage

class LocalChatMessage(message: String, timestamp: Long, type: ChatMessage.Type) :
    ChatMessage(message, timestamp, type) {

    var message_id: String? = ""

}
