/*
 * Parcelable notification payload for an incoming message, carrying the sender jid, display
 * number, name and email, the message text, a group flag and an attached message object. CREATOR
 * rebuilds instances by calling the Parcel constructor, which reads the fields back in the exact
 * order writeToParcel wrote them. The attached message object is not written to the parcel, so an
 * instance rebuilt from a parcel has it set to null.
 */
package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

public class MsgNotification implements Parcelable {

    private String jid;
    private String displayNumber;
    private String displayName;
    private String message;
    private String displayEmail;

    private ZangiMessage realMessage;
    private boolean isGroup;

    public static final Creator CREATOR = new Creator() {

        @Override
        public MsgNotification createFromParcel(Parcel source) {
            return new MsgNotification(source);
        }

        @Override
        public MsgNotification[] newArray(int size) {
            return new MsgNotification[size];
        }
    };

    public MsgNotification() {
    }

    public MsgNotification(Parcel source) {
        readFromParcel(source);
    }

    private void readFromParcel(Parcel source) {
        jid = source.readString();
        displayNumber = source.readString();
        displayName = source.readString();
        message = source.readString();
        // The group flag travels as a byte, 1 for true and 0 for false; any other byte reads back
        // as false.
        isGroup = source.readByte() == 1;
        displayEmail = source.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jid);
        dest.writeString(displayNumber);
        dest.writeString(displayName);
        dest.writeString(message);
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeString(displayEmail);
    }

    public String getJid() {
        return jid;
    }
    public void setJid(String jid) {
        this.jid = jid;
    }
    public String getDisplayNumber() {
        return displayNumber;
    }
    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public ZangiMessage getRealMessage() {
        return realMessage;
    }
    public void setRealMessage(ZangiMessage realMessage) {
        this.realMessage = realMessage;
    }
    public boolean isGroup() {
        return isGroup;
    }
    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }
}
