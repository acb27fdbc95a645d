package com.zalrebex.zangi.core.model.sms.info;

/**
 * One member's delivery state of a group message (table t_msg_status): message, chat, member,
 * status code (3 delivered, 4 seen) and when it was reached.
 */
public class MessageStatusInfo {

    /**
     * All fields are final, so a status change means a new object, never an edit of this one.
     */
    private final String msgId;
    private final String convJid;
    private final String userId;
    private final int msgStatus;
    private final long statusTime;

    /**
     * Nothing is checked: status codes other than 3 and 4 pass through as given.
     */
    public MessageStatusInfo(String msgId, String convJid, String userId, int msgStatus, long statusTime) {
        this.msgId = msgId;
        this.convJid = convJid;
        this.userId = userId;
        this.msgStatus = msgStatus;
        this.statusTime = statusTime;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getConvJid() {
        return convJid;
    }

    public String getUserId() {
        return userId;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public long getStatusTime() {
        return statusTime;
    }

    @Override
    public String toString() {
        return "{msgId=" + msgId + ", convJid=" + convJid + ", userId=" + userId + ", msgStatus=" + msgStatus + ", statusTime=" + statusTime + "}";
    }
}
