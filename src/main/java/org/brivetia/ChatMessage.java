/*
 * Holds one chat-log entry unchanged after construction; only its sender and body are read through
 * getters, while the recipient and time are stored.
 */
package org.brivetia;

import java.util.Date;

/** One message of a conversation's chat log. */
final class ChatMessage {
    private final String sender;
    private final String to;
    private final String body;
    private final Date date;

    ChatMessage(String sender, String to, String body, Date date) {
        this.sender = sender;
        this.to = to;
        this.body = body;
        this.date = date;
    }

    String getSender() {
        return sender;
    }

    String getBody() {
        return body;
    }
}
