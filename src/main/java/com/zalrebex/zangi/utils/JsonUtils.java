/*
 * Turns the app's conversations and messages into the P2P models, and those into Jackson trees or
 * strings, for sending. On receipt, isJson, parseJsonModel and parseMessage tell the first
 * transfer apart from single messages and read them back. Media travels inside a message as
 * base64, and restoreMediaFile writes it back to disk. One ObjectMapper serves every call, which
 * Jackson allows once it is configured.
 */
package com.zalrebex.zangi.utils;

import android.util.Base64;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.screens.P2PConnection.ConnectedPeer;
import com.zalrebex.zangi.screens.P2PConnection.ConversationP2P;
import com.zalrebex.zangi.screens.P2PConnection.JsonModel;
import com.zalrebex.zangi.screens.P2PConnection.P2PConnectionManager;
import com.zalrebex.zangi.screens.P2PConnection.ZangiMessageP2P;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.connection.Endpoint;

/** The JSON the chat transfer between two phones carries (see P2PConnectionManager). */
public class JsonUtils {

    private static final String TAG = "JsonUtils";
    /**
     * Unknown fields are ignored, so models that carry extra fields can still be read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static List<ConversationP2P> toP2PConversations(List<Conversation> conversations) {
        List<ConversationP2P> result = new ArrayList<>();
        for (Conversation conversation : conversations) {
            ConversationP2P p2p = new ConversationP2P();
            // the receiver stores each listed uid as a group: a one-to-one chat goes without one, its messages bring it
            p2p.uid = conversation.isGroup() ? conversation.getConversationJid() : null;
            p2p.name = conversation.getDisplayName();
            List<String> members = new ArrayList<>();
            // A conversation without a group sends no members, which join to an empty string.
            if (conversation.getZangiGroup() != null) {
                for (ChatMember member : conversation.getZangiGroup().getAllMembers()) {
                    members.add(member.getMemberJid());
                }
            }
            // Members go comma-joined, so a and b become "a,b"; parseMembers splits them back.
            p2p.members = String.join(",", members);
            result.add(p2p);
        }
        return result;
    }

    public static JsonNode conversationsToJson(List<ConversationP2P> conversations) {
        return MAPPER.valueToTree(conversations);
    }

    public static JsonNode messagesToJson(List<ZangiMessage> messages) {
        List<ZangiMessageP2P> result = new ArrayList<>();
        for (ZangiMessage message : messages) {
            result.add(toP2PMessage(message));
        }
        return MAPPER.valueToTree(result);
    }

    /** A media message takes its file along, base64 in data. */
    public static ZangiMessageP2P toP2PMessage(ZangiMessage message) {
        ZangiMessageP2P p2p = new ZangiMessageP2P();
        // Delivered and seen go as the strings "1" and "0", and the incoming flag as the int 1 or
        // 0.
        p2p.delivery = message.isDelivered() ? "1" : "0";
        p2p.fileSize = message.getFileSize();
        p2p.from = message.getFrom();
        p2p.chat = message.getChat();
        p2p.isRecived = message.isIncoming() ? 1 : 0;
        p2p.msg = message.getMsg();
        p2p.msgId = message.getMsgId();
        // The type goes in its toString form; a message without a type sends null.
        p2p.msgType = message.getMsgType() == null ? null : message.getMsgType().toString();
        p2p.seen = message.isSeen() ? "1" : "0";
        p2p.time = message.getTime();
        p2p.msgInfo = message.getMsgInfo();
        // Any non-text message reads its whole file into memory; a path that is not a regular
        // file, or a failed read, leaves data null and the message goes without it.
        if (message.getMsgTypeOrdinal() != ZangiMessage.MESSAGE_TYPE_TEXT) {
            File file = new File(message.getFilePath());
            if (file.isFile()) {
                try {
                    // NO_WRAP keeps the base64 on one line, with no line breaks.
                    p2p.data = Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
                } catch (IOException e) {
                    AppLogger.logError(TAG, e.getMessage());
                }
            }
        }
        return p2p;
    }

    public static String messageToJson(ZangiMessageP2P message) {
        return write(message);
    }

    public static String mapToJson(Map<String, Object> map) {
        return write(map);
    }

    /** Only an object counts: the control codes "0", "1" and "2" are JSON numbers too. */
    public static boolean isJson(String text) {
        // A cheap check first: "1" or an array is rejected without parsing.
        if (text == null || !text.trim().startsWith("{")) return false;
        try {
            // Malformed text counts as not JSON rather than throwing.
            return MAPPER.readTree(text).isObject();
        } catch (IOException e) {
            return false;
        }
    }

    /** The first transfer's model, or null for anything else (a single message). */
    public static JsonModel parseJsonModel(String json) {
        try {
            JsonNode tree = MAPPER.readTree(json);
            // Only these keys mark the first transfer's model; any other object gives null without
            // being mapped.
            if (!tree.has("conversations") && !tree.has("messageCount")) return null;
            return MAPPER.treeToValue(tree, JsonModel.class);
        } catch (IOException e) {
            AppLogger.logError(TAG, e.getMessage());
            return null;
        }
    }

    public static ZangiMessageP2P parseMessage(String json) {
        try {
            // A malformed message is logged and gives null, so callers must check for it.
            return MAPPER.readValue(json, ZangiMessageP2P.class);
        } catch (IOException e) {
            AppLogger.logError(TAG, e.getMessage());
            return null;
        }
    }

    public static List<String> parseMembers(String members) {
        List<String> result = new ArrayList<>();
        if (members == null) return result;
        // Blank entries and surrounding spaces are dropped: "a, ,b" gives a and b, and null gives
        // an empty list.
        for (String member : Arrays.asList(members.split(","))) {
            if (!member.trim().isEmpty()) result.add(member.trim());
        }
        return result;
    }

    /** The number the phone at this endpoint announced, or "" before it did. */
    public static String getEndpointNumber(Endpoint endpoint) {
        for (ConnectedPeer peer : P2PConnectionManager.getInstance().getConnectedPeers()) {
            // Peers are matched by endpoint uuid, and the first match wins.
            if (peer.getEndpoint().getUuid().equals(endpoint.getUuid())) return peer.getNumber();
        }
        return "";
    }

    /** Writes the media file carried in data where the message keeps its file. */
    public static ZangiMessage restoreMediaFile(String data, String msgId, int type, ZangiMessage message) {
        // With no data the message comes back unchanged.
        if (data == null) return message;
        File file = new File(message.getFilePath());
        try {
            // Creates any missing folders so the write can succeed.
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            Files.write(file.toPath(), Base64.decode(data, Base64.NO_WRAP));
            message.setFilePath(file.getPath());
        } catch (IOException e) {
            // A failed write is only logged, and the message is returned without its path being
            // set.
            AppLogger.logError(TAG, "media " + msgId + " of type " + type + ": " + e.getMessage());
        }
        return message;
    }

    private static String write(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            // Wraps Jackson's checked exception so that messageToJson and mapToJson need no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }
}
