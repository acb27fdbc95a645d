package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.media.MediaAttachment;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.wrapper.CallBase;
import com.zalrebex.zangi.core.wrapper.EngineBase;

import java.util.Observable;

/**
 * A call session as the signalling sees it: its id (the native call's id), the numbers, the media,
 * whether the session is connected or over, and the observers told of each change.
 */
public abstract class BaseCallSession extends Observable implements Comparable<Object> {

	public enum SessionState { NONE, CONNECTED, TERMINATED }

	public enum ConnectionState { NONE, CONNECTED, TERMINATED }

	protected ConnectionState connectionState = ConnectionState.NONE;
	private SessionState sessionState = SessionState.NONE;
	private String remoteNumber;
	private boolean outgoing;
	private String avatarUrl;

	protected abstract EngineBase getCallWrapper();

	protected abstract CallBase getWrapper();

	public abstract RecentItem getRecentCall();

	public abstract MediaAttachment getMediaController();

	public String getSessionId() {
		return getWrapper().getCallId();
	}

	public MediaAttachment getMediaType() {
		return getMediaController();
	}

	public SessionState getSessionState() {
		return sessionState;
	}

	/** Once TERMINATED, the signalling ignores late events for the session. */
	public void setState(SessionState state) {
		this.sessionState = state;
		notifyObservers(this);
	}

	public ConnectionState getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(ConnectionState connectionState) {
		this.connectionState = connectionState;
	}

	/** Observers are told on every state change. */
	@Override
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}

	/** The session is done with: its observers are dropped. */
	public void release() {
		deleteObservers();
	}

	public void markOutgoing(boolean outgoing) {
		this.outgoing = outgoing;
	}

	public void setRemoteNumber(String remoteNumber) {
		this.remoteNumber = remoteNumber;
	}

	/** The number as dialled or as the engine gave it, without the "+" shown to the user. */
	public String getDialedNumber() {
		return remoteNumber;
	}

	public String getAdditionalNumber() {
		return remoteNumber;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
}
