/*
 * Declares a final class with no fields or methods of its own.
 */
package com.zalrebex.zangi.screens.sms.groupchat;

public final class GroupCommandSwitchMap {
}
