// Stand-in for the native calling and chat engine and the signalling server behind it: it keeps the
// connection, the calls, the sent messages and the groups of the one user registered in this JVM, and
// answers through ZangiWrapper's own callbacks (eventHandler, chatHandler, serviceHandler) from its own
// thread, as the engine does. A test plays the other side (peers, the network) through the public
// static methods; call reset() between tests, since static state outlives a test.
package standin.engine;

import android.graphics.Bitmap;

import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.ZlMessageType;
import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import standin.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.zalrebex.zangi.core.RtmpEventType.*;
import static com.zalrebex.zangi.core.ZlMessageType.*;

public final class EngineStandIn {

    /** How a dialled peer answers the app's outgoing calls. */
    public enum CallAnswer { ANSWERED, BUSY, DECLINED, FAILED, NO_ANSWER, NO_CREDIT }

    /** Time a connect takes before TCP-connected and registration are reported. */
    static final long CONNECT_MS = 100;
    /** Time between the steps of an outgoing call (placed, ringing, answered). */
    static final long CALL_STEP_MS = 50;

    private static ScheduledExecutorService engineThread;
    private static ExecutorService httpThreads;
    private static volatile AtomicInteger pending = new AtomicInteger();

    // connection
    private static String user, password;
    private static boolean connected;
    private static long lastPacket;
    private static int generation;
    private static String loginFailure;
    private static final List<Runnable> offlineQueue = new ArrayList<>();
    static volatile int audioBlockCountry;

    // calls: call id -> peer number
    private static final Map<String, String> calls = new LinkedHashMap<>();
    private static CallAnswer callAnswer = CallAnswer.ANSWERED;
    private static final StringBuilder dtmf = new StringBuilder();

    // chat
    private static final Map<String, String> sentTo = new HashMap<>();
    private static final List<String> sent = new ArrayList<>();
    private static final Map<String, byte[]> attachments = new HashMap<>();
    private static final List<String> deliveryReports = new ArrayList<>();
    private static final List<String> seenReceipts = new ArrayList<>();
    private static final Map<String, Boolean> typing = new HashMap<>();
    private static final Map<String, long[]> statuses = new HashMap<>();
    static volatile String ownStatus;
    static volatile Boolean appState;

    // groups by room uid
    private static final Map<String, Group> groups = new LinkedHashMap<>();

    private EngineStandIn() {}

    // ===================== test-facing API =====================

    /** Forgets everything: connection, calls, messages, groups, queued work. */
    public static synchronized void reset() {
        if (engineThread != null) engineThread.shutdownNow();
        if (httpThreads != null) httpThreads.shutdownNow();
        engineThread = null;
        httpThreads = null;
        pending = new AtomicInteger();
        user = password = loginFailure = ownStatus = null;
        appState = null;
        connected = false;
        lastPacket = 0;
        generation++;
        audioBlockCountry = 0;
        callAnswer = CallAnswer.ANSWERED;
        dtmf.setLength(0);
        for (Collection<?> c : Arrays.asList(offlineQueue, sent, deliveryReports, seenReceipts)) c.clear();
        for (Map<?, ?> m : Arrays.asList(calls, sentTo, typing, statuses, groups, attachments)) m.clear();
    }

    /** Waits until the stand-in has sent every answer it owes (true), or the time runs out (false). */
    public static boolean awaitIdle(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (pending.get() > 0) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }


    /** While set, logins fail with this reason (e.g. "401 Unauthorized"); null lets them succeed. */
    public static synchronized void failLogins(String reason) { loginFailure = reason; }

    /** The connection drops (TCP down); the app's registration loop reconnects. */
    public static synchronized void dropConnection() {
        if (!connected) return;
        connected = false;
        lastPacket = System.currentTimeMillis();
        generation++;
        rtmp(0, RTMP_STATUS_EVENT_TCPDISCONNECTED, null, null, null, false);
    }

    public static synchronized void answerCallsWith(CallAnswer answer) { callAnswer = answer; }

    /** A peer calls the app; returns the call id. While offline the server keeps it as a missed call. */
    public static synchronized String incomingCall(String from, String displayName) {
        String id = UUID.randomUUID().toString();
        if (refused(from)) return id;
        if (!connected) {
            offlineQueue.add(() -> rtmp(0, RTMP_CALL_EVENT_TYPE_MISSEDCALL, from, displayName, id, false));
            return id;
        }
        calls.put(id, from);
        rtmp(0, RTMP_CALL_EVENT_TYPE_INCOMING, from, displayName, id, false);
        return id;
    }

    /** A call the app missed (e.g. while it was not running). */
    public static synchronized void missedCall(String from, String displayName) {
        if (refused(from)) return;
        toMe(() -> rtmp(0, RTMP_CALL_EVENT_TYPE_MISSEDCALL, from, displayName,
                UUID.randomUUID().toString(), false));
    }

    /** The peer of the current call hangs up. */
    public static synchronized void remoteHangup() {
        String id = currentCall();
        if (id == null) return;
        String peer = calls.remove(id);
        rtmp(0, RTMP_CALL_EVENT_TYPE_CLOSED, peer, null, id, false);
    }

    /** The peer of the current call turns its video on or off. */
    public static synchronized void remoteVideo(boolean on) {
        String id = currentCall();
        if (id != null) rtmp(0, RTMP_STATUS_EVENT_VIDEO_ON, calls.get(id), null, id, on);
    }

    /** The engine measures the current call: bc (bundle count) and jitter each way, then how the audio
     * goes (0 peer to peer, 1 through the proxy, 2 over TCP); the app shows them in the call screen. */
    public static void callStatistics(int bundleCount, int jitterUp, int jitterDown, int route) {
        ZangiWrapper.statisticsBCHandler(bundleCount, jitterUp, jitterDown);
        ZangiWrapper.statisticsAudioP2PHandler(route);
    }

    /** The peer number of the current call, or null when there is none. */
    public static synchronized String currentCallPeer() {
        String id = currentCall();
        return id == null ? null : calls.get(id);
    }

    /** A text message from a peer; returns its message id. */
    public static String receiveMessage(String from, String text) { return receive(from, null, text, "TXT", ""); }

    /** A text message a member sends to a group. */
    public static String receiveGroupMessage(String groupUid, String from, String text) {
        return receive(from, groupUid, text, "TXT", "");
    }

    /** A member's notice to a group (JOIN_ROOM, LEAVE_ROOM or KICK_ROOM with the member's number as
     * info, CHANGE_ROOM with the new name, CHANGE_ROOM_AVATAR), relayed to the app as the server does
     * after applying it to the group; returns its message id. */
    public static synchronized String memberNotice(String groupUid, String from, String type, String info) {
        Group g = groups.get(groupUid);
        if (g != null) g.apply(type, info);
        return receive(from, groupUid, "", type, info);
    }

    /** Any incoming message, as the server relays it (the sender's JSON plus "from"). */
    public static synchronized void receiveJson(String json, byte[] attached) {
        toMe(() -> chat(RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE, null, json, attached));
    }

    /** The peer (each member, for a group message) reads a message the app sent. */
    public static synchronized void peerSaw(String msgId) {
        String to = sentTo.get(msgId);
        if (to == null) return;
        for (String from : recipients(to)) {
            toMe(() -> chat(RTMP_CHAT_EVENT_TYPE_INST_MESSAGE, ZLMessage_SEEN,
                    json("from", from, "msgId", msgId), null));
        }
    }

    /** One of the user's contacts joins the service; the server tells the user under the given name. */
    public static synchronized void contactJoined(String number, String name) {
        toMe(() -> chat(RTMP_CHAT_EVENT_TYPE_INST_MESSAGE, ZLUser_SHOWJOINPUSH, json("from", number, "alias", name), null));
    }

    /** A peer starts or stops typing to the app (groupUid null) or in a group. */
    public static synchronized void peerTyping(String from, String groupUid, boolean on) {
        JSONObject o = obj("from", from, "email", "");
        if (groupUid != null) put(o, "is_group", 1, "groupId", groupUid);
        toMe(() -> chat(RTMP_CHAT_EVENT_TYPE_INST_MESSAGE,
                on ? ZLMessage_COMPOSING : ZLMessage_PAUSED, o.toString(), null));
    }

    /** A peer's presence as the server answers it: status 0 offline, 1 online, 2 hidden; seconds since last seen. */
    public static synchronized void setUserStatus(String number, int status, long lastSeenSecondsAgo) {
        statuses.put(number, new long[]{status, lastSeenSecondsAgo});
    }

    /** Someone else creates a group with the app's user in it. */
    public static synchronized void addedToGroup(String groupUid, String title, String owner, String... members) {
        Group g = new Group(groupUid, title);
        g.owners.add(owner);
        g.members.addAll(Arrays.asList(members));
        if (!g.has(user)) g.members.add(user);
        g.members.remove(owner);
        groups.put(groupUid, g);
        groupEvent(ZLChatGroup_CREATE_INFO, g, null);
    }

    /** The group's owner lets only admins rename it (true), or every member again; every member hears it. */
    public static synchronized void onlyAdminsRename(String groupUid, boolean only) {
        Group g = groups.get(groupUid);
        g.editName = only ? 0 : 1;
        groupEvent(ZLChatGroup_MEMBER_EDIT_NAME, g, null);
    }

    /** The JSON the app sent with sendMessage / sendOutSms, in order. */
    public static synchronized List<String> sentMessages() { return new ArrayList<>(sent); }

    /** The bytes the app sent along with a message (a media message's encrypted thumbnail), relayed with it by receiveJson. */
    public static synchronized byte[] sentAttachment(String msgId) { return attachments.get(msgId); }

    /** Ids the app confirmed delivered (sendDeliveryMessage) and the seen receipts (JSON) it sent. */
    public static synchronized List<String> deliveryReports() { return new ArrayList<>(deliveryReports); }

    public static synchronized List<String> seenReceipts() { return new ArrayList<>(seenReceipts); }

    /** Whether the app last said it is typing to this jid (null if it never said). */
    public static synchronized Boolean typingTo(String jid) { return typing.get(jid); }

    /** The status JSON the app last published (sendUserStatus). */
    public static String ownStatus() { return ownStatus; }

    /** The app state the app last reported with setAppState (it passes true while in the background); null before any. */
    public static Boolean appState() { return appState; }


    // ===================== engine side (from ShadowZangiWrapper) =====================

    static synchronized int start(String account, String pass) {
        user = account;
        password = pass;
        connect();
        return 0;
    }

    static synchronized int reconnect() {
        if (user == null) return 0;
        connected = false;
        connect();
        return 1;
    }

    static synchronized int unRegister() {
        boolean was = connected;
        connected = false;
        generation++;
        if (was) rtmp(0, RTMP_REG_EVENT_TYPE_UNREGISTRATION_SUCCESS, user, null, null, false);
        return 0;
    }

    static synchronized int stop() {
        connected = false;
        generation++;
        user = password = null;
        calls.clear();
        return 0;
    }

    static synchronized boolean isConnected() { return connected; }

    static synchronized long lastPacketTime() { return connected ? System.currentTimeMillis() : lastPacket; }

    private static void connect() {
        final int gen = ++generation;
        post(CONNECT_MS, () -> {
            String failure, account;
            synchronized (EngineStandIn.class) {
                if (gen != generation || user == null) return;
                failure = loginFailure;
                account = user;
                connected = failure == null;
            }
            ZangiWrapper.eventHandler(event(RTMP_STATUS_EVENT_TCPCONNECTED, null, null, null, null, null,
                    false, 0));
            if (failure != null) {
                ZangiWrapper.eventHandler(event(RTMP_REG_EVENT_TYPE_REGISTRATION_FAILURE, failure, account,
                        null, null, null, false, 0));
                return;
            }
            // the settings the server keeps for the user come with the registration
            Map<String, String> server = StandInServer.current().settingsFor(account);
            String settings = json("stShare", num(server.get("stShare")), "stInvite", num(server.get("stInvite")),
                    "abc", num(server.get("abc")));
            ZangiWrapper.eventHandler(event(RTMP_REG_EVENT_TYPE_REGISTRATION_SUCCESS, "200 OK", account,
                    null, null, settings, true, System.currentTimeMillis()));
            List<Runnable> queued;
            synchronized (EngineStandIn.class) {
                queued = new ArrayList<>(offlineQueue);
                offlineQueue.clear();
            }
            for (Runnable r : queued) r.run();
        });
    }

    /** The server's addresses; PREFIX is no address but the account prefix the app puts before numbers
     * (jids, Basic credentials, file names): none here; BASE_PACKAGE is the package of the app that
     * loaded the engine (its drawables are looked up there by name). */
    static String urlByType(int type) {
        UrlType t = UrlType.values()[type];
        if (t == UrlType.BASE_PACKAGE) return com.zalrebex.zangi.MainApplication.Companion.getMainContext().getPackageName();
        return t == UrlType.PREFIX ? "" : StandInServer.urlFor(t.name());
    }

    /** A request tunnelled through the engine: sent on to the server as the registered user, its reply
     * handed to serviceHandler under the same stream name from another thread (the app waits for it). */
    static synchronized int httpRequest(String stream, String url, String body) {
        if (!connected) return -1;
        final String number = user, pass = password;
        final AtomicInteger count = pending;
        if (httpThreads == null) httpThreads = Executors.newCachedThreadPool();
        count.incrementAndGet();
        httpThreads.execute(() -> {
            try {
                String reply = StandInServer.forward(url, body, number, pass);
                ZangiWrapper.serviceHandler(stream, reply == null ? "" : reply);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                count.decrementAndGet();
            }
        });
        return 0;
    }

    // ---- calls ----

    static synchronized int prepareCall(String callId, String remoteId) {
        calls.put(callId, remoteId);
        return 0;
    }

    static synchronized int call(String callId, String peer) {
        calls.put(callId, peer);
        CallAnswer a = callAnswer;
        if (a == CallAnswer.ANSWERED || a == CallAnswer.DECLINED || a == CallAnswer.NO_ANSWER) {
            rtmp(CALL_STEP_MS, RTMP_CALL_EVENT_TYPE_RINGING, peer, null, callId, false);
        }
        RtmpEventType end;
        switch (a) {
            case ANSWERED: end = RTMP_CALL_EVENT_TYPE_ACCEPTED; break;
            case BUSY: end = RTMP_CALL_EVENT_TYPE_BUSY_HERE; break;
            case DECLINED: end = RTMP_CALL_EVENT_TYPE_DECLINE; break;
            case NO_ANSWER: end = RTMP_CALL_EVENT_TYPE_REQUESTTIMEOUT; break;
            case NO_CREDIT: end = RTMP_CALL_EVENT_TYPE_NOTENOUGHCREDIT; break;
            default: end = RTMP_CALL_EVENT_TYPE_TEMPORARILY_UNAVAILABLE;
        }
        if (a != CallAnswer.ANSWERED) calls.remove(callId);
        rtmp(2 * CALL_STEP_MS, end, peer, null, callId, false);
        // once answered, the peer's audio reaches the app
        if (a == CallAnswer.ANSWERED) rtmp(3 * CALL_STEP_MS, RTMP_STATUS_EVENT_AUDIO, peer, null, callId, false);
        return 0;
    }

    /** The app answers an incoming call: the caller's audio follows. */
    static synchronized int acceptCall(String callId) {
        if (!calls.containsKey(callId)) return -1;
        rtmp(CALL_STEP_MS, RTMP_STATUS_EVENT_AUDIO, calls.get(callId), null, callId, false);
        return 0;
    }

    /** Keys the app sent as DTMF tones in the current call. */
    public static synchronized String dtmfSent() { return dtmf.toString(); }

    static synchronized int sendDtmf(String callId, String digit) {
        if (!calls.containsKey(callId)) return -1;
        dtmf.append(digit);
        return 0;
    }

    static synchronized int endCall(String callId) {
        calls.remove(callId);
        return 0;
    }

    static synchronized int holdCall(String callId, boolean hold) {
        if (!calls.containsKey(callId)) return -1;
        rtmp(0, hold ? RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK : RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK,
                calls.get(callId), null, callId, false);
        return 0;
    }

    private static String currentCall() {
        String last = null;
        for (String id : calls.keySet()) last = id;
        return last;
    }

    // ---- chat ----

    /** The server takes the message (server-received) and each recipient gets it (delivered). An
     * out-SMS goes to a gateway that sends no delivery. Nothing goes out while offline: the engine
     * keeps the message's id and, once connected again, asks the app to check it (status 0: the
     * server never got it). */
    static synchronized int sendMessage(byte[] data, byte[] attached, boolean toUser) {
        if (data == null) return -1;
        String text = new String(data, StandardCharsets.UTF_8);
        sent.add(text);
        JSONObject m = parse(text);
        String msgId = m.optString("msgId"), to = m.optString("to");
        if (!connected) {
            offlineQueue.add(() -> chat(RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS, null, json("msgId", msgId, "status", 0), null));
            return -1;
        }
        if (attached != null) attachments.put(msgId, attached);
        sentTo.put(msgId, to);
        if (groups.containsKey(to)) groups.get(to).apply(m.optString("msgType"), m.optString("msgInfo"));
        chat(RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED, null, json("msgId", msgId, "to", to), null);
        if (toUser) {
            for (String from : recipients(to)) {
                chat(RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED, null, json("msgId", msgId, "from", from), null);
            }
        }
        return 0;
    }

    /** A seen receipt goes to the sender; the server confirms it to the app. */
    static synchronized int sendMessageSeen(String seenJson) {
        if (!connected) return 0;
        seenReceipts.add(seenJson);
        chat(RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE, ZLMessage_SEEN, seenJson, null);
        return 1;
    }

    static synchronized int sendDeliveryMessage(String confirmJson) {
        deliveryReports.add(parse(confirmJson).optString("msgId"));
        return 0;
    }

    static synchronized int sendTyping(String requestJson, boolean on) {
        typing.put(parse(requestJson).optString("to"), on);
        return 0;
    }

    static synchronized int requestUserStatus(String requestJson) {
        JSONObject request = parse(requestJson);
        // the app asks for a list of numbers ("froms", InstMessageRequestStatuses); each is answered
        JSONArray froms = request.optJSONArray("froms");
        String single = pick(request, "from", "to", "jid", "identity", "number");
        if (froms == null && single == null) return -1;
        int count = froms == null ? 1 : froms.length();
        for (int i = 0; i < count; i++) {
            String jid = froms == null ? single : froms.optString(i);
            long[] s = statuses.containsKey(jid) ? statuses.get(jid) : new long[]{0, -1};
            chat(RTMP_CHAT_EVENT_TYPE_INST_MESSAGE, ZLUser_ONLINESTATUS,
                    json("from", jid, "status", s[0], "lastActivity", s[1]), null);
        }
        return 0;
    }

    private static synchronized String receive(String from, String groupUid, String text, String type, String info) {
        String msgId = "msgId" + System.nanoTime();
        if (refused(from)) return msgId;
        receiveJson(json("msgId", msgId, "from", groupUid == null ? from : from + "/" + groupUid,
                "to", user, "msg", text, "msgType", type, "msgInfo", info, "time", System.currentTimeMillis(),
                "type", groupUid == null ? "chat" : "groupchat"), null);
        return msgId;
    }

    /** The server relays no calls or messages to the user from a number on the user's block list. */
    private static boolean refused(String from) {
        return user != null && StandInServer.blockedByRunning(user, from);
    }

    /** Who answers for a message sent to `to`: the peer, or each other member as "member/group". */
    private static List<String> recipients(String to) {
        List<String> out = new ArrayList<>();
        Group g = groups.get(to);
        if (g == null) {
            out.add(to);
        } else {
            for (String member : g.all()) if (!member.equals(user)) out.add(member + "/" + to);
        }
        return out;
    }

    // ---- groups ----

    /** The app's user creates a group and owns it. */
    static synchronized int createGroup(String requestJson) {
        JSONObject o = parse(requestJson);
        Group g = new Group(o.optString("roomUid"), o.optString("title"));
        g.description = o.optString("description");
        g.type = o.optInt("type");
        g.avatarSize = o.optLong("avatarSize");
        g.owners.add(user);
        g.admins.addAll(list(o, "admins"));
        g.members.addAll(list(o, "members"));
        g.admins.remove(user);
        g.members.remove(user);
        g.members.removeAll(g.admins);
        groups.put(g.uid, g);
        groupResult(ZLChatGroup_CREATE, g);
        groupEvent(ZLChatGroup_CREATE_INFO, g, null);
        return 0;
    }

    /** A member asks for the group's current state. */
    static synchronized int groupInfo(String requestJson) {
        Group g = group(parse(requestJson));
        if (g == null || !g.has(user)) return -1;
        groupEvent(ZLChatGroup_INFO, g, null);
        return 0;
    }

    static synchronized int renameGroup(String requestJson) {
        JSONObject o = parse(requestJson);
        Group g = group(o);
        if (g == null || !g.has(user)) return -1;
        g.title = o.optString("title");
        groupResult(ZLChatGroup_CHANGENAME, g);
        return 0;
    }

    static synchronized int leaveGroup(String requestJson) {
        Group g = group(parse(requestJson));
        if (g == null) return -1;
        g.remove(user);
        groupResult(ZLChatGroup_LEAVE, g);
        return 0;
    }

    /** Adds each listed number that is not a member yet. */
    static synchronized int inviteMembers(String requestJson) {
        JSONObject o = parse(requestJson);
        Group g = group(o);
        if (g == null || !g.has(user)) return -1;
        List<String> invited = list(o, "members");
        invited.addAll(list(o, "admins"));
        invited.addAll(list(o, "owners"));
        for (String n : invited) if (!g.has(n)) g.members.add(n);
        groupResult(ZLChatGroup_INVITE, g);
        return 0;
    }

    /** A room setting or role change from RoomManager (GroupCommand ordinal in the request). Only an
     * owner or admin may change a room; others get no answer, and RoomManager times the request out. */
    static synchronized void changeRoom(String requestJson) {
        JSONObject o = parse(requestJson);
        Group g = group(o);
        if (g == null || !(g.owners.contains(user) || g.admins.contains(user))) return;
        int command = num(pick(o, "command", "type", "action")), value = num(pick(o, "role", "state", "value"));
        ZlMessageType answer;
        switch (command) {
            case 0: // CHANGE_ROLE_ALL, role ADMIN(2) or MEMBER(3)
                g.allAdmins = value == 2 ? 1 : 0;
                answer = ZLChatGroup_CHANGE_ROLE_ALL;
                break;
            case 1: // CHANGE_ROLE of the listed members: DELETED 0, OWNER 1, ADMIN 2, MEMBER 3
                List<String> numbers = list(o, "members");
                if (numbers.isEmpty()) numbers = list(o, "numbers");
                for (String n : numbers) {
                    if (!g.has(n)) continue;
                    g.remove(n);
                    if (value == 1) g.owners.add(n);
                    else if (value == 2) g.admins.add(n);
                    else if (value == 3) g.members.add(n);
                }
                answer = ZLChatGroup_CHANGE_ROLE;
                break;
            case 2: g.editAvatar = value; answer = ZLChatGroup_MEMBER_EDIT_AVATAR; break;
            case 3: g.editName = value; answer = ZLChatGroup_MEMBER_EDIT_NAME; break;
            case 4: g.addMember = value; answer = ZLChatGroup_MEMBER_ADD_MEMBER; break;
            default: return;
        }
        groupEvent(answer, g, pick(o, "requestId", "id"));
    }

    /** The owner hands the group to another member and leaves it. */
    static synchronized void handOverAndLeave(String requestJson) {
        JSONObject o = parse(requestJson);
        Group g = group(o);
        String next = pick(o, "number", "member", "owner", "newOwner");
        if (g == null || !g.owners.contains(user) || next == null || !g.has(next)) return;
        g.remove(next);
        g.owners.add(next);
        g.remove(user);
        groupEvent(ZLChatGroup_CHANGE_ROLE_LEAVE, g, pick(o, "requestId", "id"));
    }

    /** The owner deletes the group for everyone. */
    static synchronized void deleteGroup(String requestJson) {
        JSONObject o = parse(requestJson);
        Group g = group(o);
        if (g == null || !g.owners.contains(user)) return;
        groups.remove(g.uid);
        groupEvent(ZLChatGroup_DELETE_ROOM, g, pick(o, "requestId", "id"));
    }

    private static Group group(JSONObject request) {
        return groups.get(pick(request, "roomUid", "roomId", "jid", "groupId", "uid"));
    }

    /** A change every member hears about (the app's user among them). */
    private static void groupEvent(ZlMessageType type, Group g, String requestId) {
        String text = g.json(requestId).toString();
        toMe(() -> chat(RTMP_CHAT_EVENT_TYPE_INST_MESSAGE, type, text, null));
    }

    /** The answer to the user's own group request. */
    private static void groupResult(ZlMessageType type, Group g) {
        chat(RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE, type, g.json(null).toString(), null);
    }

    /** A group as the server holds it; its JSON is the shape ZangiGroupChatJson reads. */
    static final class Group {
        final String uid;
        String title, description = "";
        int type, allAdmins, addMember = 1, editName = 1, editAvatar = 1;
        long avatarSize;
        final Set<String> owners = new LinkedHashSet<>(), admins = new LinkedHashSet<>();
        final Set<String> members = new LinkedHashSet<>();

        Group(String uid, String title) {
            this.uid = uid;
            this.title = title;
        }

        boolean has(String n) {
            return owners.contains(n) || admins.contains(n) || members.contains(n);
        }

        void remove(String n) {
            owners.remove(n);
            admins.remove(n);
            members.remove(n);
        }

        /** A member's notice as the server applies it: the member ("number|email") joins, leaves or
         * is removed, or the group takes the new name. */
        void apply(String type, String info) {
            String number = info.split("\\|")[0];
            if (type.equals("JOIN_ROOM") && !has(number)) members.add(number);
            else if (type.equals("LEAVE_ROOM") || type.equals("KICK_ROOM")) remove(number);
            else if (type.equals("CHANGE_ROOM")) title = info;
        }

        List<String> all() {
            List<String> out = new ArrayList<>(owners);
            out.addAll(admins);
            out.addAll(members);
            return out;
        }

        JSONObject json(String requestId) {
            JSONObject o = obj("roomUid", uid, "title", title, "description", description, "type", type,
                    "avatarSize", avatarSize, "owners", new JSONArray(owners), "admins", new JSONArray(admins),
                    "members", new JSONArray(members), "allAdmins", allAdmins, "memberAddMember", addMember,
                    "memberEditName", editName, "memberEditAvatar", editAvatar);
            if (requestId != null) put(o, "requestId", requestId);
            return o;
        }
    }

    // ---- images ----

    /** Box-blurs a mutable bitmap in place (a row pass, then a column pass), as the app expects of the
     * engine; anything else is returned as it is. */
    static Object blur(Object out, int radius) {
        if (!(out instanceof Bitmap) || radius < 1 || !((Bitmap) out).isMutable()) return out;
        Bitmap b = (Bitmap) out;
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        b.setPixels(blurPass(blurPass(px, w, h, radius, true), w, h, radius, false), 0, w, 0, 0, w, h);
        return b;
    }

    private static int[] blurPass(int[] src, int w, int h, int r, boolean rows) {
        int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, red = 0, g = 0, bl = 0, n = 0;
                for (int k = -r; k <= r; k++) {
                    int xx = rows ? x + k : x, yy = rows ? y : y + k;
                    if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                    int p = src[yy * w + xx];
                    a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; bl += p & 0xff;
                    n++;
                }
                dst[y * w + x] = a / n << 24 | red / n << 16 | g / n << 8 | bl / n;
            }
        }
        return dst;
    }

    // ===================== delivery =====================

    /** Runs on the engine's thread after delayMs, in order; the app's callbacks run there, as from the
     * native engine. */
    private static synchronized void post(long delayMs, Runnable r) {
        if (engineThread == null) engineThread = Executors.newSingleThreadScheduledExecutor(t -> {
            Thread thread = new Thread(t, "engine-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        AtomicInteger count = pending;
        count.incrementAndGet();
        engineThread.schedule(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                count.decrementAndGet();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Something the server sends the app's user: now when connected, else on the next login. */
    private static synchronized void toMe(Runnable send) {
        if (connected) send.run();
        else offlineQueue.add(send);
    }

    /** A call or connection event about `number` / call `callId`, delayMs from now. */
    private static void rtmp(long delayMs, RtmpEventType type, String number, String name, String callId,
                             boolean flag) {
        RtmpEvent e = event(type, null, number, name, callId, null, flag, 0);
        post(delayMs, () -> ZangiWrapper.eventHandler(e));
    }

    private static void chat(RtmpEventType type, ZlMessageType inst, String text, byte[] data) {
        MessageEvent e = new MessageEvent(type.getCode(), inst == null ? 0 : inst.getCode(), text, data);
        post(0, () -> ZangiWrapper.chatHandler(e));
    }

    /** Built with the constructor the native side fills (byte fields, null when absent). */
    private static RtmpEvent event(RtmpEventType type, String message, String number, String name, String callId,
                                   String settings, boolean flag, long registerTime) {
        return new RtmpEvent(bytes(message), bytes(number), bytes(name), null, bytes(callId), null, null, null,
                bytes(settings), null, flag, type.getCode(), 0L, registerTime, null, null, null, 0);
    }

    private static byte[] bytes(String s) { return s == null ? null : s.getBytes(StandardCharsets.UTF_8); }

    // ===================== JSON =====================

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text == null ? "{}" : text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONObject obj(Object... kv) { return put(new JSONObject(), kv); }

    private static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static String json(Object... kv) { return obj(kv).toString(); }

    /** The first present key's value as text: the request classes' field names are the callers' guess. */
    private static String pick(JSONObject o, String... keys) {
        for (String k : keys) if (o.has(k) && !o.isNull(k)) return o.optString(k);
        return null;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static List<String> list(JSONObject o, String key) {
        List<String> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
}
