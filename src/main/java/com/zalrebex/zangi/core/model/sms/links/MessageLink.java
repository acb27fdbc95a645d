/*
 * Holds one link found in a chat message together with its fetched preview data and fetch status.
 * It is built either from a stored row or from a message id and URI. New links start in
 * NEED_TO_GET_INFO, the one status LinkInfoFetcherImpl acts on.
 */
package com.zalrebex.zangi.core.model.sms.links;

import android.database.Cursor;

import com.zalrebex.zangi.core.model.sms.links.enums.MessageLinkStatus;

public class MessageLink {
    private long mId;
    private String mMsgId;
    private String mUri;
    private String mTitle;
    /**
     * Default status, also kept when a cursor code matches no MessageLinkStatus index.
     */
    private MessageLinkStatus mURIStatus = MessageLinkStatus.NEED_TO_GET_INFO;
    private String mDescription;
    private String mImageName;
    private String conversationJid;

    /**
     * Reads the row by column name, so the cursor must be positioned on a row; mId is not read and
     * stays 0.
     */
    public MessageLink(Cursor cursor) {
        int msg_id_index = cursor.getColumnIndex("table_links_msg_id");
        int conv_jid_index = cursor.getColumnIndex("table_links_conv_jid");
        int uri_index = cursor.getColumnIndex("table_links_uri");
        int uri_status_index = cursor.getColumnIndex("table_links_uri_status");
        int info_title_index = cursor.getColumnIndex("table_links_title");
        int info_description_index = cursor.getColumnIndex("table_links_description");
        int info_image_name_index = cursor.getColumnIndex("table_links_image_name");

        setMsgId(cursor.getString(msg_id_index));
        setConversationJid(cursor.getString(conv_jid_index));
        setUri(cursor.getString(uri_index));
        setURIStatusInt(cursor.getInt(uri_status_index));
        setTitle(cursor.getString(info_title_index));
        setDescription(cursor.getString(info_description_index));
        setImageName(cursor.getString(info_image_name_index));
    }
    /**
     * Leaves title, description, image name and conversation jid null and id 0.
     */
    public MessageLink(String msgId, String uri) {
        mMsgId = msgId;
        mUri = uri;
    }

    public long getId() {
        return mId;
    }
    public void setId(long id) {
        mId = id;
    }

    public String getMsgId() {
        return mMsgId;
    }
    public void setMsgId(String msgId) {
        mMsgId = msgId;
    }

    public String getUri() {
        return mUri;
    }
    public void setUri(String uri) {
        mUri = uri;
    }

    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }
    public void setDescription(String description) {
        mDescription = description;
    }

    public String getImageName() {
        return mImageName;
    }
    public void setImageName(String imageName) {
        mImageName = imageName;
    }

    public String getConversationJid() {
        return conversationJid;
    }
    public void setConversationJid(String conversationJid) {
        this.conversationJid = conversationJid;
    }

    public MessageLinkStatus getURIStatus() {
        return mURIStatus;
    }
    public void setURIStatus(MessageLinkStatus status) {
        mURIStatus = status;
    }
    /**
     * Linear search over the enum values for the one whose getIndex equals the code; the first
     * match wins, and an unmatched code leaves the current status untouched.
     */
    public void setURIStatusInt(int statusCode) {
        for (MessageLinkStatus status : MessageLinkStatus.values()) {
            if (statusCode == status.getIndex()) {
                mURIStatus = status;
                break;
            }
        }
    }
}
