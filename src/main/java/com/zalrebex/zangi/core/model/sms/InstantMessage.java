/*
 * Serializable record of one instant message event: sender, alias, message id, type, status, last
 * activity time and an end-to-end support value, all set and read through plain accessors with no
 * checks.
 */
package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.ZlMessageType;

import java.io.Serializable;

public class InstantMessage implements Serializable {

	private static final String TAG = "InstantMessage";

	private int status;

	private String from;

	/**
	 * Starts at -1 rather than 0, so an instance whose time was never set reads back -1.
	 */
	private long lastActivity = -1L;

	private ZlMessageType instMessageType;

	private String alias;

	private String msgId;

    /**
     * Held as an int and passed through unchanged by both accessors.
     */
    private int isE2ESupport;

	public InstantMessage() {

	}

    public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public long getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}

	public ZlMessageType getInstMessageType() {
		return instMessageType;
	}

	public void setInstMessageType(ZlMessageType instMessageType) {
		this.instMessageType = instMessageType;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getIsE2ESupport() {
		return isE2ESupport;
	}

	public void setIsE2ESupport(int isE2ESupport) {
		this.isE2ESupport = isE2ESupport;
	}
}
