/*
 * Holds one message in the shape the chat transfer exchanges: plain public fields with getters and
 * no logic beyond toString.
 */
package com.zalrebex.zangi.screens.P2PConnection;

/**
 * A message as the chat transfer carries it: flags as "0"/"1" strings, the type by name, and a
 * media message's file as base64 in data.
 */
public class ZangiMessageP2P {

    public String delivery;
    public long fileSize;
    public String from;
    public String chat;
    /**
     * Unlike the other flags, this one is an int, not a "0"/"1" string.
     */
    public int isRecived;
    public String msg;
    public String msgId;
    public String msgType;
    public String seen;
    /**
     * The value is boxed, so a message carried without a time reads as null, not 0.
     */
    public Long time;
    public String msgInfo;
    public String data;

    public String getDelivery() {
        return delivery;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFrom() {
        return from;
    }

    public String getChat() {
        return chat;
    }

    public int getIsRecived() {
        return isRecived;
    }

    public String getMsg() {
        return msg;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getSeen() {
        return seen;
    }

    public Long getTime() {
        return time;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        // A short label only, for example "T 7 from 5" for type T, id 7 and sender 5.
        return msgType + " " + msgId + " from " + from;
    }
}
