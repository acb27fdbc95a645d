/*
 * StickerPack objects are written as bucket rows with three child tables. Changes go through the
 * group write database from DatabaseConnections and queries through its read database. Insert,
 * update and delete each wrap the pack row and its contents in one transaction, so an exception
 * part way through rolls all of them back. Update rewrites the contents by deleting and then
 * re-saving them. Reads return packs ordered by sort_id and rebuild variants with their cells from
 * bucket_box and box_images. Query errors are logged and yield the rows read before the error.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sticker.StickerCell;
import com.zalrebex.zangi.core.model.sticker.StickerImage;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.model.sticker.StickerVariant;
import com.zalrebex.zangi.core.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Sticker packs in the bucket tables: one bucket row a pack (key = pack id), its images in
 * bucket_images, its variants in bucket_box and their cells in box_images.
 */
public class StickerDao {

    private static final String TAG = "StickerDao";

    /**
     * The context is only passed on to DatabaseConnections to get the databases.
     */
    private final Context context;

    public StickerDao(Context context) {
        this.context = context;
    }

    /**
     * Maps fields to the existing columns: selected into fake, visible into show, timestamp into
     * sort_id (a null stored as 0), enabled into is_sticker_seen and pinned into is_for_info.
     * Booleans become 1 or 0.
     */
    private static ContentValues toValues(StickerPack pack) {
        ContentValues values = new ContentValues();
        values.put("key", pack.getId());
        values.put("title", pack.getTitle());
        values.put("path", pack.getName());
        values.put("downloaded", pack.isDownloaded() ? 1 : 0);
        values.put("fake", pack.isSelected() ? 1 : 0);
        values.put("show", pack.isVisible() ? 1 : 0);
        values.put("sort_id", pack.getTimestamp() == null ? 0L : pack.getTimestamp());
        values.put("is_sticker_seen", pack.isEnabled() ? 1 : 0);
        values.put("is_for_info", pack.isPinned() ? 1 : 0);
        return values;
    }

    /**
     * The reverse of toValues for the cursor's current row. A flag is true only for a stored 1,
     * and a stored sort_id of 0 comes back as timestamp 0, not null. A missing column throws
     * IllegalArgumentException.
     */
    private static StickerPack fromCursor(Cursor cursor) {
        StickerPack pack = new StickerPack();
        pack.setId(cursor.getInt(cursor.getColumnIndexOrThrow("key")));
        pack.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        pack.setName(cursor.getString(cursor.getColumnIndexOrThrow("path")));
        pack.setDownloaded(cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) == 1);
        pack.setSelected(cursor.getInt(cursor.getColumnIndexOrThrow("fake")) == 1);
        pack.setVisible(cursor.getInt(cursor.getColumnIndexOrThrow("show")) == 1);
        pack.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("sort_id")));
        pack.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("is_sticker_seen")) == 1);
        pack.setPinned(cursor.getInt(cursor.getColumnIndexOrThrow("is_for_info")) == 1);
        return pack;
    }

    public void insert(StickerPack pack) {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        db.beginTransaction();
        try {
            db.insert("bucket", null, toValues(pack));
            saveContents(db, pack);
            // Without this mark, endTransaction rolls back, so an exception in saveContents also
            // removes the new bucket row.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void update(StickerPack pack) {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        db.beginTransaction();
        try {
            db.update("bucket", toValues(pack), "key = ?", new String[]{String.valueOf(pack.getId())});
            // The old contents go first so that saving does not add to them. For example, a pack
            // whose variants shrank from 3 to 2 ends with 2 bucket_box rows, not 5.
            deleteContents(db, pack.getId());
            saveContents(db, pack);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void delete(StickerPack pack) {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        db.beginTransaction();
        try {
            // Contents and pack row are removed together or not at all.
            deleteContents(db, pack.getId());
            db.delete("bucket", "key = ?", new String[]{String.valueOf(pack.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateFlag(int id, boolean pinned) {
        updateColumn(id, "is_for_info", pinned ? 1 : 0);
    }

    public void setFlag(int id, boolean enabled) {
        updateColumn(id, "is_sticker_seen", enabled ? 1 : 0);
    }

    public void updateTime(int id, long time) {
        updateColumn(id, "sort_id", time);
    }

    /**
     * A single-column change outside any transaction. An id with no bucket row changes nothing.
     * The int flags pass in as longs.
     */
    private void updateColumn(int id, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        DatabaseConnections.getGroupWriteDb(context).update("bucket", values, "key = ?", new String[]{String.valueOf(id)});
    }

    public StickerPack findById(int id) {
        // Returns the first match in sort_id order. It is null when there is no row, or when the
        // query failed before reading one.
        List<StickerPack> packs = query("key = ?", new String[]{String.valueOf(id)});
        return packs.isEmpty() ? null : packs.get(0);
    }

    public List<StickerPack> getAll() {
        return query(null, null);
    }

    /** Drops the packs whose time (sort_id) is before the given one. */
    public void deleteOlderThan(long time) {
        // The comparison is strict: with time 1000, a pack at 999 is dropped and one at 1000
        // stays. Packs saved with a null timestamp hold 0, so they go for any positive time. Each
        // delete is its own transaction, so an exception leaves the earlier packs already deleted.
        for (StickerPack pack : query("sort_id < ?", new String[]{String.valueOf(time)})) {
            delete(pack);
        }
    }

    private List<StickerPack> query(String where, String[] args) {
        List<StickerPack> packs = new ArrayList<>();
        SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
        // Sorted by sort_id ascending. try-with-resources closes the cursor even when reading
        // fails.
        try (Cursor cursor = db.query("bucket", null, where, args, null, null, "sort_id ASC")) {
            while (cursor.moveToNext()) {
                packs.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            // The error is logged, not thrown, and the list returned holds the packs read before
            // it.
            AppLogger.logError(TAG, "query bucket: " + e);
        }
        return packs;
    }

    /** The variants of a pack with their cells, in the order they were stored. */
    public List<StickerVariant> getFiles(int stickerId) {
        List<StickerVariant> variants = new ArrayList<>();
        SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
        try (Cursor boxes = db.query("bucket_box", null, "bucket_id = ?", new String[]{String.valueOf(stickerId)}, null, null, "id ASC")) {
            while (boxes.moveToNext()) {
                StickerVariant variant = new StickerVariant();
                // The index is the 0-based position in id order, not the stored id.
                variant.setIndex(boxes.getPosition());
                variant.setRow(boxes.getInt(boxes.getColumnIndexOrThrow("row_count")));
                variant.setColumn(boxes.getInt(boxes.getColumnIndexOrThrow("column_count")));
                List<StickerCell> cells = new ArrayList<>();
                // Each box's cells are read with a nested cursor while the outer one stays open.
                // No order is given, so the cells come in whatever order SQLite returns them.
                try (Cursor c = db.query("box_images", null, "box_id = ?", new String[]{boxes.getString(boxes.getColumnIndexOrThrow("id"))}, null, null, null)) {
                    while (c.moveToNext()) {
                        StickerCell cell = new StickerCell();
                        cell.setName(c.getString(c.getColumnIndexOrThrow("file_path")));
                        cell.setXCount(c.getInt(c.getColumnIndexOrThrow("x_count")));
                        cell.setYCount(c.getInt(c.getColumnIndexOrThrow("y_count")));
                        cell.setStartX(c.getInt(c.getColumnIndexOrThrow("x_position")));
                        cell.setStartY(c.getInt(c.getColumnIndexOrThrow("y_position")));
                        // The image is rebuilt from the cell's own row: its path is file_path and
                        // its index is image_id. A cell saved without an image therefore comes
                        // back with one of index 0.
                        StickerImage image = new StickerImage();
                        image.setPath(cell.getName());
                        image.setIndex(c.getInt(c.getColumnIndexOrThrow("image_id")));
                        cell.setImage(image);
                        cells.add(cell);
                    }
                }
                variant.setCells(cells);
                variants.add(variant);
            }
        } catch (Exception e) {
            // Variants read before the error are kept.
            AppLogger.logError(TAG, "query bucket_box: " + e);
        }
        return variants;
    }

    /**
     * Runs inside the caller's transaction and adds one bucket_images row per item path.
     */
    private static void saveContents(SQLiteDatabase db, StickerPack pack) {
        for (StickerImage image : pack.getItems()) {
            ContentValues values = new ContentValues();
            values.put("bucket_id", pack.getId());
            values.put("path", image.getPath());
            db.insert("bucket_images", null, values);
        }
        for (StickerVariant variant : pack.getVariants()) {
            ContentValues box = new ContentValues();
            box.put("bucket_id", pack.getId());
            box.put("row_count", variant.getRow());
            box.put("column_count", variant.getColumn());
            // The new row's id links the cells below to this box.
            long boxId = db.insert("bucket_box", null, box);
            for (StickerCell cell : variant.getCells()) {
                ContentValues values = new ContentValues();
                values.put("box_id", boxId);
                // A cell without an image stores image_id 0.
                values.put("image_id", cell.getImage() == null ? 0 : cell.getImage().getIndex());
                values.put("x_count", cell.getXCount());
                values.put("y_count", cell.getYCount());
                values.put("x_position", cell.getStartX());
                values.put("y_position", cell.getStartY());
                values.put("file_path", cell.getName());
                db.insert("box_images", null, values);
            }
        }
    }

    private static void deleteContents(SQLiteDatabase db, int packId) {
        String[] args = {String.valueOf(packId)};
        // Cells are found through their bucket_box rows, so they must be deleted before those
        // rows. In the reverse order the subquery would match nothing and the cells would remain.
        db.delete("box_images", "box_id IN (SELECT id FROM bucket_box WHERE bucket_id = ?)", args);
        db.delete("bucket_box", "bucket_id = ?", args);
        db.delete("bucket_images", "bucket_id = ?", args);
    }
}
