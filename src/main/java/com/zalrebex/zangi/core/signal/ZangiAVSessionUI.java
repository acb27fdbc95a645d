/*
 * Carries a call's display details across Android component or process boundaries as a Parcelable.
 * These are the peer's name, number and avatar, the session id, the call flags, the call id and
 * the raw call info JSON. writeToParcel and readFromParcel must keep the same field order.
 * parseCallInfo turns the stored JSON into a CallInfo on demand.
 */
package com.zalrebex.zangi.core.signal;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.util.AppLogger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ZangiAVSessionUI implements Parcelable {
	protected static String TAG = "ZangiAVSessionUI";

	private String peerName = null;
	private String peerNumber = null;
	private String sessionId = null;
	private String peerAvatar = null;
	private boolean isVideo = false;
	/**
	 * Boxed, unlike the other flags; it is unboxed when written to a parcel, so it must not be
	 * null then.
	 */
	private Boolean isMuted = false;
	private boolean isSpeaker = false;
	private boolean isOnHold = false;

	private String callInfoJson = null;
	private Long callId;

	public boolean isOnHold() {
		return isOnHold;
	}

	public void setOnHold(boolean isOnHold) {
		this.isOnHold = isOnHold;
	}

	public boolean isSpeaker() {
		return isSpeaker;
	}

	public void setSpeaker(boolean isSpeaker) {
		this.isSpeaker = isSpeaker;
	}

	public ZangiAVSessionUI() {
	}

	public ZangiAVSessionUI(Parcel parcel) {
		super();
		readFromParcel(parcel);
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getPeerAvatar() {
		return peerAvatar;
	}

	public void setPeerAvatar(String avatar) {
		this.peerAvatar = avatar;
	}

	public void setMuted(Boolean isMuted) {
		this.isMuted = isMuted;
	}

	public void setPeerName(String peerName) {
		this.peerName = peerName;
	}

	public void setPeerNumber(String peerNumber) {
		this.peerNumber = peerNumber;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	public void setCallInfoJson(String callInfoJson) {
		this.callInfoJson = callInfoJson;
	}

	/**
	 * Builds a new Jackson ObjectMapper on each call and reads callInfoJson into CallInfo. Any
	 * exception is logged together with the raw JSON and yields null, so callers must check for
	 * null.
	 */
	public CallInfo parseCallInfo() {
		ObjectMapper objectMapper = new ObjectMapper();
		CallInfo callInfo = null;
		try {
			callInfo = objectMapper.readValue(callInfoJson,
					new TypeReference<CallInfo>() {
					});
		} catch (Exception e) {
			AppLogger.logInfo(TAG, "CALL INFO FAIL!!!!!" + callInfoJson);
			AppLogger.logErrorException(TAG, e.getMessage(), e);
			return null;
		}

		return callInfo;
	}

	public String getPeerName() {
		return this.peerName;
	}

	public String getPeerNumber() {
		return this.peerNumber;
	}

	public boolean isVideo() {
		return this.isVideo;
	}

	public Long getCallId() {
		return callId;
	}

	public void setCallId(Long callId) {
		this.callId = callId;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: four strings, four flag bytes where 1 is
	 * true, the call id, then the avatar string last. Adding a field means changing both methods
	 * at the same position.
	 */
	private void readFromParcel(Parcel parcel) {
		this.peerName = parcel.readString();
		this.peerNumber = parcel.readString();
		this.sessionId = parcel.readString();
		this.callInfoJson = parcel.readString();
		this.isVideo = parcel.readByte() == (byte) 1;
		this.isMuted = parcel.readByte() == (byte) 1;
		this.isSpeaker = parcel.readByte() == (byte) 1;
		this.isOnHold = parcel.readByte() == (byte) 1;
		this.callId = parcel.readLong();
		this.peerAvatar = parcel.readString();
	}

	/**
	 * Android uses this to rebuild instances from a Parcel through the parcel constructor.
	 */
	public static final Creator<ZangiAVSessionUI> CREATOR = new Creator<ZangiAVSessionUI>() {
		@Override
		public ZangiAVSessionUI createFromParcel(Parcel parcel) {
			return new ZangiAVSessionUI(parcel);
		}

		@Override
		public ZangiAVSessionUI[] newArray(int size) {
			return new ZangiAVSessionUI[size];
		}
	};

	/**
	 * Describe the kinds of special objects contained in this Parcelable's
	 * marshaled representation
	 * 
	 * @return 0
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Flatten this object in to a Parcel
	 * 
	 * @param dest
	 *            Parcel in which the object should be written
	 * @param flags
	 *            Additional flags about how the object should be written
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.peerName);
		dest.writeString(this.peerNumber);
		dest.writeString(this.sessionId);
		dest.writeString(this.callInfoJson);
		dest.writeByte((byte) (this.isVideo ? 1 : 0));
		dest.writeByte((byte) (this.isMuted ? 1 : 0));
		dest.writeByte((byte) (this.isSpeaker ? 1 : 0));
		dest.writeByte((byte) (this.isOnHold ? 1 : 0));
		// callId is unboxed here, so it must be set before the object is parceled; a null throws
		// NullPointerException.
		dest.writeLong(this.callId);
		dest.writeString(this.peerAvatar);
	}
}
