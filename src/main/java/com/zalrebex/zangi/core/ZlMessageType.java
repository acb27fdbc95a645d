/*
 * Gives each message and group-chat event kind a fixed integer code and looks a kind up from its
 * code. The codes are not contiguous: 18 and 23 to 26 are absent, and the last kind uses 999998. A
 * static map, filled once when the enum class initializes, backs fromCode.
 */
package com.zalrebex.zangi.core;

import java.util.HashMap;
import java.util.Map;

public enum ZlMessageType {
    ZLMessage_UNKNOWN(0),
    ZLMessage_REQUEST(1),
    ZLMessage_RECIVED(2),
    ZLMessage_COMPOSING(3),
    ZLMessage_PAUSED(4),
    ZLUser_ONLINESTATUS(5),
    ZLUser_VISIBLESTATUS(6),
    ZLChatGroup_CREATE(7),
    ZLChatGroup_JOIN(8),
    ZLChatGroup_INVITE(9),
    ZLChatGroup_DESTROY(10),
    ZLChatGroup_LEAVE(11),
    ZLChatGroup_KICK(12),
    ZLChatGroup_INFO(13),
    ZLChatGroup_MEMBER_JOIN(14),
    ZLChatGroup_MEMBER_LEAVE(15),
    ZLChatGroup_CHANGENAME(16),
    ZLChatGroup_CHANGE_GROUP_AVATAR(17),
    ZLMessage_SEEN(19),
    ZLMessage_SWITCH_TO_AUDIO(20),
    ZLMessage_DECLINE_AUDIO(21),
    ZLMessage_AUDIO_ACCEPT(22),
    ZLUsers_ONLINESTATUS(27),
    ZLChatGroup_MEMBER_EDIT_NAME(28),
    ZLChatGroup_MEMBER_EDIT_AVATAR(29),
    ZLChatGroup_MEMBER_ADD_MEMBER(30),
    ZLChatGroup_CHANGE_ROLE(31),
    ZLChatGroup_CHANGE_ROLE_ALL(32),
    ZLChatGroup_DELETE_ROOM(33),
    ZLChatGroup_CHANGE_ROLE_LEAVE(34),
    ZLChatGroup_CREATE_INFO(35),
    ZLUser_SHOWJOINPUSH(999998);

    private final int code;

    ZlMessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    private static final Map<Integer, ZlMessageType> codeToType = new HashMap<Integer, ZlMessageType>();

    static {

        // The static block runs after every constant exists. If two constants shared a code, only
        // the later one would remain in the map.
        for (ZlMessageType type : ZlMessageType.values()) {
            codeToType.put(type.getCode(), type);
        }
    }

    /**
     * Returns null for any code that is not listed, for example 18 or 23.
     */
    public static ZlMessageType fromCode(int port) {
        ZlMessageType value = codeToType.get(port);
        return value;
    }
}
