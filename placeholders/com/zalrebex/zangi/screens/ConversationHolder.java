// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.screens;

public abstract class ConversationHolder {
    public static ActiveConversation activeConversation;
    public interface ActiveConversation {
        void onPlayStateChanged();
        void onRecordStateChanged(Object state);
    }
}
