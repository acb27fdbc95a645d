package com.zalrebex.zangi.screens.P2PConnection;

/** A conversation as the chat transfer carries it; members is a comma-separated number list. */
public class ConversationP2P {

    /**
     * Plain fields as well as getters, so the chat transfer can fill and read them either way.
     */
    public String uid;
    public String name;
    /**
     * All member numbers in one string, separated by commas; split it to get each number.
     */
    public String members;

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getMembers() {
        return members;
    }
}
