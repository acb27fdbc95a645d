package com.zalrebex.zangi.core.model.sms;

/**
 * A seen receipt as sent to the server: who the seen message came from and its id.
 */
public class MessageSeen {
    /**
     * The sender of the message that was seen. Both fields stay null until set.
     */
    private String from;
    private String msgId;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
