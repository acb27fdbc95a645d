/*
 * Represents one call by a string id and turns call-control requests into ZangiWrapper calls:
 * placing audio or video calls, hold, DTMF, trying, failure and a fake call. The id is a fresh
 * random UUID or a value given by the caller, and every instance method passes it to the wrapper.
 * Each result becomes a boolean that is true only when the wrapper returns 0. The voipMode flag
 * moves outgoing calls to the VoIP path, which skips the contact and profile lookup.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.signal.AbstractCall;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativeCall extends CallBase {

    /**
     * When true, callAudio and callVideo go through callVoip_ and send no profile fields.
     */
    private boolean voipMode = false;

    public AtomicBoolean started = new AtomicBoolean(false);

    public boolean callAudio(String localId, String remoteId, String caller, String callerName,  int call_type, String thumbnailName) {
        if (voipMode) return ZangiWrapper.callVoip_(localId, "audio", remoteId, 2, getCallId(), callerName, call_type) != 0 ? false:true;

        String lastName = null;
        String firstName = null;
        String img = null;
        // The local user's name and image are attached only when the local number has no stored
        // contact entry, or its entry is not marked as profile-synced. Otherwise all three fields
        // stay null. ZangiWrapper.call_ then leaves the number out of the outgoing-call event.
        ZangiNumber n = Engine.getInstance().getStorageService().getContactNumber(localId);
        if (n == null || n != null && !n.isSyncProfile()) {
            Profile p = Engine.getInstance().getProfileService().getCurrentProfile();
            lastName = p.getLastName();
            firstName = p.getFirstName();
            img = p.getImg();
        }

        // The call id goes in call_'s sixth position, which call_ also puts into the OUTGOINGCALL
        // event, so listeners can match the event to this call.
        return ZangiWrapper.call_(localId, "audio", remoteId, caller, 2, getCallId(), callerName, call_type, thumbnailName, firstName, lastName, img) != 0 ? false:true;
    }

    public boolean callVideo(String localId, String remoteId, String caller, String callerName,  int call_type, String thumbnailName) {
        if (voipMode) return ZangiWrapper.callVoip_(localId, "audio", remoteId, 2, getCallId(), callerName, call_type) != 0 ? false:true;

        String lastName = null;
        String firstName = null;
        String img = null;
        ZangiNumber n = Engine.getInstance().getStorageService().getContactNumber(localId);
        // Same profile rule as callAudio: profile fields are sent only for a missing or unsynced
        // contact entry.
        if (n == null || !n.isSyncProfile()) {
            Profile p = Engine.getInstance().getProfileService().getCurrentProfile();
            lastName = p.getLastName();
            firstName = p.getFirstName();
            img = p.getImg();
        }

        // Differs from callAudio only in the "video" media string on this non-VoIP path.
        return ZangiWrapper.call_(localId, "video", remoteId, caller, 2, getCallId(), callerName, call_type, thumbnailName, firstName, lastName, img) != 0 ? false:true;
    }

    public boolean hold() {
        // hold and unhold share one native call and differ only in the isHold flag. This call runs
        // synchronously, unlike the queued dial and hangup paths.
        return ZangiWrapper.holdCall_(getCallId(), true) == 0 ? true:false;
    }

    public boolean unhold() {
        return ZangiWrapper.holdCall_(getCallId(), false) == 0 ? true:false;
    }

    public boolean sendDtmf(String digit) {
        return ZangiWrapper.sendDtmf(getCallId(), digit) == 0 ? true:false;
    }

    public void setVoipMode(boolean voipMode) {
        this.voipMode = voipMode;
    }

    public boolean isVoipMode() {
        return voipMode;
    }
    
    public boolean tryCall(String local_id, String remoteId, String caller) {
        // trying_ fixes the codec index at 2, the same value the dial methods pass.
        return ZangiWrapper.trying_(getCallId(), local_id, remoteId, caller) == 0 ? true:false;
    }
    
    public boolean failCall(AbstractCall.CallState state, boolean inCall) {
        // ZangiWrapper chooses decline, hangup or no native step from state and inCall, then
        // reports a FAILED event.
        return ZangiWrapper.failCall(state, inCall, getCallId()) == 0 ? true:false;
    }

    public boolean startFakeCall(String local_id, String remoteId, int call_type, int codec_type_index) {
        return ZangiWrapper.callFake(local_id, "audio", "gsm", 2, getCallId(), call_type, codec_type_index) == 0 ? true : false;
    }
    
    /**
     * Static: hangs up by the given number straight through the native hangupCall, without this
     * object's id and without the InviteThread queue.
     */
    public static void hangupCall(String number) {
        ZangiWrapper.hangupCall(number);
    }

    public NativeCall() {
        // A random UUID string makes each locally created call id distinct.
        callId = UUID.randomUUID().toString();
    }

    public NativeCall(String uidName) {
        // Takes an existing id instead of generating one, so this object addresses a call already
        // known by that id.
        this.callId = uidName;
    }
}
