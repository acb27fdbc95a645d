// Stand-in for the native calling and chat engine: a Robolectric shadow answering the `static native`
// methods of ZangiWrapper that the app calls, each handed to EngineStandIn. Registered in
// src/test/resources/robolectric.properties (shadows=). The natives the app never calls keep
// Robolectric's default (0 or null).
package standin.engine;

import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZangiWrapper.class)
public class ShadowZangiWrapper {

    // ---- connection ----

    // RegistrationService passes the account name as token and its password as auth_token.
    @Implementation
    protected static int start(String lb_url, int lb_port, String user_id, String password, String token,
                               String auth_token, String instance_id, String protocol_version, String cpu_version,
                               String pref, String tzz, int audioRate, int videoRate, AudioProcessSettings settings,
                               int withSSL, int SVRMode, int bkMode) {
        return EngineStandIn.start(token, auth_token);
    }

    @Implementation
    protected static int reconnect(int network) { return EngineStandIn.reconnect(); }
    @Implementation
    protected static int unRegister(boolean needClean) { return EngineStandIn.unRegister(); }
    @Implementation
    protected static int stop() { return EngineStandIn.stop(); }
    @Implementation
    protected static int isConnected() { return EngineStandIn.isConnected() ? 1 : 0; }
    @Implementation
    protected static long getLastPacketTime() { return EngineStandIn.lastPacketTime(); }
    @Implementation
    protected static int setAppState(boolean isActive) {
        EngineStandIn.appState = isActive;
        return 0;
    }
    @Implementation
    protected static void onNetChange(int netConnection_) { }
    @Implementation
    protected static int getAudioBlockCountry() { return EngineStandIn.audioBlockCountry; }
    @Implementation
    protected static void setAudioBlockCountry(int blockCountry) { EngineStandIn.audioBlockCountry = blockCountry; }
    @Implementation
    protected static String getUrlByType(int type) { return EngineStandIn.urlByType(type); }

    @Implementation
    protected static int httpRequest(String method_, String url_, String body_) {
        return EngineStandIn.httpRequest(method_, url_, body_);
    }

    // ---- calls ----

    @Implementation
    protected static int prepareCall(String callID, String remoteId) {
        return EngineStandIn.prepareCall(callID, remoteId);
    }

    // The call id travels in the server_lang slot and the dialled number in the caller_id slot (NativeCall.callAudio
    // gets it first from CallSession.startCall2; callee_id then carries the codec list).
    @Implementation
    protected static int call(String caller_id, String callerName, String callee_id, String cochat_id,
                              int codec_type_index, String server_lang, String user_settings, int call_type,
                              String thumbnailName, String firstname, String lastname, String imgLastModifiedTime) {
        return EngineStandIn.call(server_lang, caller_id);
    }

    @Implementation
    protected static int callVoip(String caller_id, String caller, String callee_id, int codec_type_index,
                                  String server_lang, String user_settings, int call_type) {
        return EngineStandIn.call(server_lang, caller_id);
    }

    @Implementation
    protected static int trying(String callID, String local_id, String remoteId, String caller, int codec) { return 0; }

    // acceptCall_ passes the call id first.
    @Implementation
    protected static int acceptCall(String caller_id_, String callerName_, String callee_id_, String cochat_id_,
                                    int codec_type_index_) {
        return EngineStandIn.acceptCall(caller_id_);
    }

    @Implementation
    protected static int declineCall(String callID) { return EngineStandIn.endCall(callID); }
    @Implementation
    protected static int hangupCall(String callID) { return EngineStandIn.endCall(callID); }
    @Implementation
    protected static int closeCall(String callID) { return EngineStandIn.endCall(callID); }
    @Implementation
    protected static int holdCall(String callID, boolean isHold) { return EngineStandIn.holdCall(callID, isHold); }
    @Implementation
    protected static int sendDtmf(String callId, String dtmf) { return EngineStandIn.sendDtmf(callId, dtmf); }
    @Implementation
    protected static int videoOn(boolean on_) { return 0; }
    // No media flows through the stand-in.
    @Implementation
    protected static long getLastCallTrafficBytes() { return 0; }

    // ---- chat ----

    @Implementation
    protected static int sendMessage(byte[] messageData_, byte[] messageHead_) {
        return EngineStandIn.sendMessage(messageData_, messageHead_, true);
    }

    @Implementation
    protected static int sendOutSms(byte[] customMsgData_) { return EngineStandIn.sendMessage(customMsgData_, null, false); }
    @Implementation
    protected static int sendMessageSeen(String msgId) { return EngineStandIn.sendMessageSeen(msgId); }
    @Implementation
    protected static int messageSeenAck(String msgId) { return 0; }
    @Implementation
    protected static int messageProcessEnd(String msgId) { return 0; }
    @Implementation
    protected static int sendDeliveryMessage(String msgId) { return EngineStandIn.sendDeliveryMessage(msgId); }

    @Implementation
    protected static int sendTyping(String recordIdentity, boolean on_) {
        return EngineStandIn.sendTyping(recordIdentity, on_);
    }

    @Implementation
    protected static int requestUserStatus(String identity) { return EngineStandIn.requestUserStatus(identity); }

    @Implementation
    protected static int sendUserStatus(String msgId) {
        EngineStandIn.ownStatus = msgId;
        return 0;
    }

    // ---- groups ----

    @Implementation
    protected static int sendCreateGroup(String msgId) { return EngineStandIn.createGroup(msgId); }
    @Implementation
    protected static int sendChatGroupINFO(String groupInfo) { return EngineStandIn.groupInfo(groupInfo); }
    @Implementation
    protected static int sendChangeGroupName(String groupInfo) { return EngineStandIn.renameGroup(groupInfo); }
    @Implementation
    protected static int sendLeaveFromGroup(String groupInfo) { return EngineStandIn.leaveGroup(groupInfo); }
    @Implementation
    protected static int sendInviteMembersToJoinGroup(String msgId) { return EngineStandIn.inviteMembers(msgId); }
    @Implementation
    protected static void changeRoles(String msg) { EngineStandIn.changeRoom(msg); }
    @Implementation
    protected static void sendChangeRoleAndLeave(String msg) { EngineStandIn.handOverAndLeave(msg); }
    @Implementation
    protected static void sendDeleteSupperGroup(String msgId) { EngineStandIn.deleteGroup(msgId); }

    // ---- images ----

    @Implementation
    protected static Object blurBitmap(Object out, int radius, int width, int height, int roundCorner, int mode) {
        return EngineStandIn.blur(out, radius);
    }
}
