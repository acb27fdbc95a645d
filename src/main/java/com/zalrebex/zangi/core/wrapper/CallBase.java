package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.signal.AbstractCall;

/**
 * One native call, known to the engine by its call id. The ending requests go through
 * ZangiWrapper's call interface, which also raises the matching event; 0 from it means success.
 */
public abstract class CallBase extends EngineBase {

    protected String callId;

    /**
     * Recording is on for every new call until setRecordingEnabled(false).
     */
    private boolean recordingEnabled = true;

    public String getCallId() {
        return callId;
    }

    public boolean closeCall() {
        // Each request maps the native result to a boolean: 0 gives true, any other value false.
        return ZangiWrapper.closeCall_(callId) == 0;
    }

    public boolean rejectCall() {
        // Every rejection from here passes false as declineCall_'s second argument.
        return ZangiWrapper.declineCall_(callId, false) == 0;
    }

    public boolean hangUp(AbstractCall.CallState state) {
        return ZangiWrapper.hangupCall_(callId, state) == 0;
    }

    public boolean hangUpFakeCall(AbstractCall.CallState state) {
        return ZangiWrapper.hangupFakeCall(callId, state) == 0;
    }

    public boolean hangUpAnsweringCall(AbstractCall.CallState state) {
        return ZangiWrapper.hangupAnsweringCall(callId, state) == 0;
    }

    public boolean hangUpCallResult(AbstractCall.CallState state) {
        return ZangiWrapper.hangupCallResult(callId, state) == 0;
    }

    /** Reports the call again to the engine (the same trying request as the first report). */
    public boolean retryCall(String localId, String remoteId, String caller) {
        return ZangiWrapper.trying_(callId, localId, remoteId, caller) == 0;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    /**
     * False for a new call until setCallConnected(true).
     */
    private boolean callConnected;

    /** True when the call was already connected when it was accepted (no native accept needed). */
    public boolean isCallConnected() {
        return callConnected;
    }

    public void setCallConnected(boolean callConnected) {
        this.callConnected = callConnected;
    }
}
