/*
 * Base call model that tracks a call's state and mirrors each state change into its recent-call
 * entry. That mirroring decides whether the entry is outgoing, incoming, missed or failed, and
 * stamps its start and end times. Flags set by earlier states decide what later states record, so
 * the order of setState calls matters.
 */
package com.zalrebex.zangi.core.signal;

import android.os.SystemClock;

import com.zalrebex.zangi.core.model.CallStats;
import com.zalrebex.zangi.core.media.MediaAttachment;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.RecentItem;

public abstract class AbstractCall extends BaseCallSession {

	public enum CallState {
		NONE, INCOMING, IN_PROGRESS, ANSWERING, REMOTE_RINGING, EARLY_MEDIA, IN_CALL, TERMINATED,
	}

	private long startTime;
	private String sessionName = "";
	private boolean ended;
	private boolean unusedFlag = false;
	private boolean incomingFlag;
	protected boolean isLocalHeldFlag;
	protected boolean isRemoteHeldFlag;
	private boolean progressFlag;
	private String remoteId;
	private String remoteName;
	private String localId;
	
	private final CallStats callStats = new CallStats();
	
	protected CallState state = CallState.NONE;
	protected MediaAttachment mediaController;
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public MediaAttachment getMediaController() {
		return mediaController;
	}

	public CallState getState() {
		return state;
	}

	/**
	 * Every call also sets the recent entry's text to the remote id. Example: INCOMING then
	 * TERMINATED without IN_CALL marks the entry MISSED, while INCOMING, IN_CALL, TERMINATED keeps
	 * it INCOMING with start and end times. ANSWERING, REMOTE_RINGING and EARLY_MEDIA fall to the
	 * default and mark it FAILED, which a later IN_CALL overwrites.
	 */
	public void setState(CallState state) {
		this.state = state;

		RecentItem item = getRecentCall();
		item.setText(getRemoteId());

		switch (state) {
		case INCOMING: {
			incomingFlag = true;
			break;
		}
		case NONE:
		case IN_PROGRESS: {
			incomingFlag = false;
			progressFlag = true;
			item.setType(RecentCallType.OUTGOING);
			break;
		}
		case IN_CALL: {
			progressFlag = false;
			// Records that the call connected, so TERMINATED stamps an end time instead of marking
			// it missed.
			ended = true;
			// Monotonic clock for the call's duration, while the recent entry gets wall-clock
			// time.
			setStartTime(SystemClock.elapsedRealtime());
			item.setStartTime(System.currentTimeMillis());
			item.setType(incomingFlag ? RecentCallType.INCOMING
					: RecentCallType.OUTGOING);
			break;
		}
		case TERMINATED: {
			if (ended) {
				item.setEndTime(System.currentTimeMillis());
			} else {
				if (incomingFlag) {
					item.setType(RecentCallType.MISSED);
				}
			}
			break;
		}
		default: {
			item.setType(RecentCallType.FAILED);
			break;
		}
		}

	}

	public boolean isIncoming() {
		return incomingFlag;
	}

	public boolean isActive() {
		return state != CallState.NONE && state != CallState.TERMINATED;
	}

	public boolean isLocalHeld() {
		return isLocalHeldFlag;
	}

	public void setLocalHeld(boolean isLocalHeldFlag) {
		this.isLocalHeldFlag = isLocalHeldFlag;
	}

	public boolean isRemoteHeld() {
		return isRemoteHeldFlag;
	}

	public void setRemoteHeld(boolean isRemoteHeldFlag) {
		this.isRemoteHeldFlag = isRemoteHeldFlag;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public String getRemoteId() {
		return remoteId;
	}
	public String getLocalId() {
		return localId;
	}
	public void setLocalId(String localId) {
		// An id equal to the remote id is ignored and the old value kept; a null argument throws
		// NullPointerException.
		if (!localId.equals(this.remoteId)) {
			this.localId = localId;
		}
	}
	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}
	
	public String getRemoteName() {
		return remoteName;
	}
	
	public boolean isProgress() {
		return progressFlag;
	}

}
