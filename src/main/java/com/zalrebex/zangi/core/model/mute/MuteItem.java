package com.zalrebex.zangi.core.model.mute;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A muted chat (table mute_items): the chat's jid (strId), its conversation and number row ids,
 * how it is muted, when, and for how long (delta, ms).
 */
public class MuteItem {

    /** Mute choices in the order of the mute menu (fromIndex). */
    public enum MuteType {
        /**
         * Stored by ordinal in mute_type and read by fromIndex, so new types go last and none may
         * be moved or removed.
         */
        NOT_MUTED,
        MUTED_15_MIN,
        MUTED_60_MIN,
        MUTED_8_HRS,
        MUTED_24_HRS,
        MUTED_FOREVER;

        /** The type at this menu index, NOT_MUTED for an index outside the menu. */
        public static MuteType fromIndex(int index) {
            MuteType[] all = values();
            // An index outside the menu, e.g. -1 or 6, gives NOT_MUTED rather than throwing.
            return index >= 0 && index < all.length ? all[index] : NOT_MUTED;
        }
    }

    private long id;
    private String strId;
    private long convId;
    private long zNumId;
    private MuteType muteType = MuteType.NOT_MUTED;
    private long time;
    private long delta;

    public MuteItem() {
    }

    /**
     * Reads the row at the cursor's current position; every column named here must be in the
     * query, since getColumnIndex gives -1 for a missing one.
     */
    public MuteItem(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("mute_id"));
        strId = cursor.getString(cursor.getColumnIndex("mute_item_strid"));
        convId = cursor.getLong(cursor.getColumnIndex("mute_item_convid"));
        zNumId = cursor.getLong(cursor.getColumnIndex("mute_item_znumid"));
        muteType = MuteType.fromIndex(cursor.getInt(cursor.getColumnIndex("mute_type")));
        time = cursor.getLong(cursor.getColumnIndex("mute_time"));
        delta = cursor.getLong(cursor.getColumnIndex("mute_delta"));
    }

    /** The columns of a row, without its id. */
    public static ContentValues toContentValues(MuteItem item) {
        ContentValues values = new ContentValues();
        values.put("mute_item_strid", item.strId);
        values.put("mute_item_convid", item.convId);
        values.put("mute_item_znumid", item.zNumId);
        // A null type is stored as 0, which fromIndex reads back as NOT_MUTED.
        values.put("mute_type", item.muteType == null ? 0 : item.muteType.ordinal());
        values.put("mute_time", item.time);
        values.put("mute_delta", item.delta);
        return values;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStrId() {
        return strId;
    }

    public void setStrId(String strId) {
        this.strId = strId;
    }

    public long getConvId() {
        return convId;
    }

    public void setConvId(long convId) {
        this.convId = convId;
    }

    public long getZNumId() {
        return zNumId;
    }

    public void setZNumId(long zNumId) {
        this.zNumId = zNumId;
    }

    public MuteType getMuteType() {
        return muteType;
    }

    public void setMuteType(MuteType muteType) {
        this.muteType = muteType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getDelta() {
        return delta;
    }

    public void setDelta(long delta) {
        this.delta = delta;
    }
}
