/*
 * Pairs a start time with a message id and, through static helpers, deletes messages whose time
 * has run out under the stored LIVE_DURATION_SETTINGS preference. checkLiveDurationTimes is the
 * entry point: it returns at once when the preference equals FOREVER (-1); otherwise it gathers
 * the live durations attached to messages from the services layer and passes each one to
 * checkLiveDurationTime. That method measures the remaining time with
 * getLiveDurationEndTimeInterval and calls deleteLiveDuration, which deletes by message id, once
 * nothing is left. Instances come either from the start-time constructor or from a database cursor
 * row.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LiveDuration implements MediaItem, Serializable, Comparable<LiveDuration> {

    private long id;
    private long startTime;
    private String msgId;

    public long getLiveDurationTime() {
        return startTime;
    }

    public void setLiveDurationTime(long startTime) {
        this.startTime = startTime;
    }
    public LiveDuration(long startTime, String msgId) {
        this.startTime = startTime;
        this.msgId = msgId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Looks columns up by name, so the row's column order does not matter; each value is applied
     * through its setter.
     */
    public LiveDuration(Cursor cursor) {
        int ID = cursor.getColumnIndex("message_live_duration_id");
        int MESSAGE_LIVE_DURATION_COLUMNS_STARTTIME = cursor.getColumnIndex("message_live_duration_time");
        int MESSAGE_LIVE_DURATION_COLUMNS_MESSAGE_ID = cursor.getColumnIndex("message_live_duration_msg_id");

        setId(cursor.getLong(ID));
        setLiveDurationTime(cursor.getLong(MESSAGE_LIVE_DURATION_COLUMNS_STARTTIME));
        setMsgId(cursor.getString(MESSAGE_LIVE_DURATION_COLUMNS_MESSAGE_ID));
    }

    private static final String TAG = LiveDuration.class.getSimpleName();

    @Override
    public String toString() {
        return "LiveDuration {  id = '" + id + "'  msgId = '" + msgId + "', liveDurationTime = '" + startTime + "}";
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public int compareTo(LiveDuration media) {
        return 0;
    }

    @Override
    public MediaType getType() {
        return null;
    }

    public enum KeepMediaEnums {

        /**
         * Values are in seconds, for example THREE_DAY is 3*24*60*60 = 259200; FOREVER uses -1 as
         * the marker for never expiring.
         */
        THREE_DAY((long) 3 * 24 * 60 * 60),
        ONE_WEEK((long) 7 * 24 * 60 * 60),
        ONE_MONTH((long) 30 * 24 * 60 * 60),
        FOREVER((long) -1);

        public Long value;

        private KeepMediaEnums(Long type) {
            this.value = type;
        }
    }

    private static void checkLiveDurationTime(LiveDuration message) {
        // Falls back to FOREVER when the preference is absent, which makes this method return
        // without deleting anything.
        long liveDuration = Engine.getInstance().getStorageService().getLongPreference("LIVE_DURATION_SETTINGS",
                LiveDuration.KeepMediaEnums.FOREVER.value.longValue());

        if (liveDuration == KeepMediaEnums.FOREVER.value.longValue())
            return;

        AppLogger.logWarning(TAG, "liveDuration: " + message.getLiveDurationTime());

        long durationInterval = getLiveDurationEndTimeInterval(message, liveDuration);

        // Zero counts as expired, so a message exactly at its limit is deleted.
        if (durationInterval <= 0) {
            deleteLiveDuration(message);
        }
    }

    private static void deleteLiveDuration(LiveDuration message) {
        AppLogger.logWarning(TAG, "deleteLiveDuration");
        Engine.getInstance().getServicesR().deleteMessage(message.getMsgId());
    }

    private static long getLiveDurationEndTimeInterval(LiveDuration message, long liveDuration) {
        // The current time is converted to seconds to match the seconds-based setting, and the
        // Date wrappers leave the numbers unchanged. For example, with a setting of 259200, now at
        // 1000000 s and a start of 900000, the elapsed time is |1000000-900000| = 100000, leaving
        // 159200, so the message is kept.
        long millisToSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long startTime = message.getLiveDurationTime();

        Date currentDate = new Date(millisToSec);
        Date createdDate = new Date(startTime);

        long intervalTime = Math.abs(currentDate.getTime() - createdDate.getTime());
        long timeInterval = liveDuration - intervalTime;
        return timeInterval;
    }

    public static void checkLiveDurationTimes() {

        if (Engine.getInstance().getStorageService().getLongPreference("LIVE_DURATION_SETTINGS",
                LiveDuration.KeepMediaEnums.FOREVER.value.longValue()) == KeepMediaEnums.FOREVER.value.longValue())
            return;

        List<LiveDuration> liveDurationList = getLiveDurationList();

        AppLogger.logWarning(TAG, "checkLiveDurationTimes /size: " + liveDurationList.size());

        if (liveDurationList.size() == 0) {
            return;
        }

        for (LiveDuration message : liveDurationList) {
            checkLiveDurationTime(message);
        }

    }

    private static List<LiveDuration> getLiveDurationList() {
        // Only messages whose getLiveDuration is non-null contribute; an empty result makes the
        // caller return early.
        List<ZangiMessage> allFilesConversations = Engine.getInstance().getServicesR().getUnsentMessagesOfType();
        AppLogger.logWarning(TAG, "message.getLiveDuration()   allFilesConversations: "+allFilesConversations.size() );
        List<LiveDuration> liveDurationList = new ArrayList<>();
        for (ZangiMessage message : allFilesConversations) {
            if (message.getLiveDuration() != null) {
                liveDurationList.add(message.getLiveDuration());
            }
        }
        return liveDurationList;
    }
}
