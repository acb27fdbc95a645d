// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.wrapper;

public class ZangiWrapper {
    public static String getUrlByType(int type) { return null; }
    public static Object blurBitmap(Object out, int radius, int width, int height, int roundCorner, int mode) { return null; }
    public static int sendMessage(byte[] messageData_, byte[] messageHead_) { return 0; }
    public static void changeRoles(String msg) { }
    public static void sendChangeRoleAndLeave(String msg) { }
    public static int sendChatGroupINFO(String groupInfo) { return 0; }
    public static int sendChangeGroupName(String groupInfo) { return 0; }
    public static int sendLeaveFromGroup(String groupInfo) { return 0; }
    public static int sendOutSms(byte[] customMsgData_) { return 0; }
    public static int sendMessageSeen(String msgId) { return 0; }
    public static int messageSeenAck(String msgId) { return 0; }
    public static int sendTyping(String recordIdentity, boolean on_) { return 0; }
    public static int messageProcessEnd(String msgId) { return 0; }
    public static int requestUserStatus(String identity) { return 0; }
    public static int sendUserStatus(String msgId) { return 0; }
    public static int sendDeliveryMessage(String msgId) { return 0; }
    public static int sendInviteMembersToJoinGroup(String msgId) { return 0; }
    public static int sendCreateGroup(String msgId) { return 0; }
    public static void sendDeleteSupperGroup(String msgId) { }
    public static void setMsgCallBack(ChatMessageCallback msgCallBack) { }
}
