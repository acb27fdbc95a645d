/*
 * One cached row per message, read from a cursor or filled through setters. reset reuses an object
 * for another message by setting every measurement back to -1. The row's own id is left as it was.
 */
package com.zalrebex.zangi.core.model.sms.info;

import android.database.Cursor;

/**
 * Cached layout facts of a message (table message_info): whether its text has a link or smileys
 * and its measured widths. -1 means not measured yet.
 */
public class ZangiMessageInfo {

    private long id;
    private String msgId;
    /**
     * hasLink and hasSmile are ints rather than booleans, so that -1 can mean "not checked yet";
     * the other values come from whatever code measures the message.
     */
    private int hasLink = -1;
    private int hasSmile = -1;
    private int width = -1;
    private int lWidth = -1;

    public ZangiMessageInfo() {
    }

    /**
     * Values are copied straight from the row, so a row stored with -1 stays unmeasured after
     * reading.
     */
    public ZangiMessageInfo(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("messageInfo_id"));
        msgId = cursor.getString(cursor.getColumnIndex("zangiMessage_id"));
        hasLink = cursor.getInt(cursor.getColumnIndex("zangiMessageInfo_hasLink"));
        hasSmile = cursor.getInt(cursor.getColumnIndex("zangiMessageInfo_hasSmile"));
        width = cursor.getInt(cursor.getColumnIndex("zangiMessageInfo_width"));
        lWidth = cursor.getInt(cursor.getColumnIndex("zangimessageInfo_lWidth"));
    }

    /** Marks everything unmeasured for the given message. */
    public void reset(String msgId) {
        // Only the message id and the four measurements change; id keeps its previous value.
        this.msgId = msgId;
        hasLink = -1;
        hasSmile = -1;
        width = -1;
        lWidth = -1;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getHasLink() {
        return hasLink;
    }

    public void setHasLink(int hasLink) {
        this.hasLink = hasLink;
    }

    public int getHasSmile() {
        return hasSmile;
    }

    public void setHasSmile(int hasSmile) {
        this.hasSmile = hasSmile;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * The getter and setter for lWidth keep the field's lower-case l, as getlWidth and setlWidth.
     */
    public int getlWidth() {
        return lWidth;
    }

    public void setlWidth(int lWidth) {
        this.lWidth = lWidth;
    }
}
