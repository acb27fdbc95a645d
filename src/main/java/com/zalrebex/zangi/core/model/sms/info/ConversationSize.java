/*
 * Keeps per-conversation byte totals of images, videos, voice and files, loaded from and written
 * to the conversation-size DAO reached through Engine's services. Totals are built by scanning a
 * conversation's messages in create or update, then adjusted one message at a time in recalculate.
 * When no stored record exists, recalculate falls back to a full scan on a background thread
 * through calculate. getList gathers the stored records for every conversation jid, creating
 * missing ones on the calling thread, drops empty ones and sorts the rest largest first;
 * getTotalSize sums such a list.
 */
package com.zalrebex.zangi.core.model.sms.info;

import android.database.Cursor;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serializable value object; the total is not stored but derived by getTotal from the four size
 * fields at call time.
 */
public class ConversationSize implements Serializable {

    private static final String TAG = ConversationSize.class.getSimpleName();

    /**
     * Row id read from the cursor; stays 0 for instances built by the other constructors until
     * setId is called.
     */
    private long id;
    private String jid;
    private long imagesSize;
    private long voiceSize;
    private long videosSize;
    private long filesSize;

    /**
     * Reads one row by column name, so the cursor must already be positioned on a row; sizes are
     * read with getInt and widened to long.
     */
    public ConversationSize(Cursor cursor) {
        int index_id = cursor.getColumnIndex("t_c_size_field_id");
        int index_jid = cursor.getColumnIndex("t_c_size_jid");
        int index_image_size = cursor.getColumnIndex("t_c_images_size");
        int index_video_size = cursor.getColumnIndex("t_c_videos_size");
        int index_file_size = cursor.getColumnIndex("t_c_files_size");
        int index_voice_size = cursor.getColumnIndex("t_c_voice_size");

        setId(cursor.getInt(index_id));
        setJid(cursor.getString(index_jid));
        setImagesSize(cursor.getInt(index_image_size));
        setVideosSize(cursor.getInt(index_video_size));
        setFilesSize(cursor.getInt(index_file_size));
        setVoiceSize(cursor.getInt(index_voice_size));
    }

    /**
     * Called only by create, which knows the jid; the id is left at 0.
     */
    private ConversationSize(long imagesSize, long videosSize, long filesSize, long voiceSize, String jid) {
        this.imagesSize = imagesSize;
        this.videosSize = videosSize;
        this.filesSize = filesSize;
        this.voiceSize = voiceSize;
        this.jid = jid;
    }

    /**
     * Builds a record with a null jid and id 0, so it names no conversation until setJid is
     * called.
     */
    public ConversationSize(long imagesSize, long videosSize, long filesSize, long voiceSize) {
        this.imagesSize = imagesSize;
        this.videosSize = videosSize;
        this.filesSize = filesSize;
        this.voiceSize = voiceSize;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public long getImagesSize() {
        return imagesSize;
    }

    public void setImagesSize(long imagesSize) {
        this.imagesSize = imagesSize;
    }

    public long getVideosSize() {
        return videosSize;
    }

    public void setVideosSize(long videosSize) {
        this.videosSize = videosSize;
    }

    public long getFilesSize() {
        return filesSize;
    }

    public void setFilesSize(long filesSize) {
        this.filesSize = filesSize;
    }

    public long getVoiceSize() {
        return voiceSize;
    }

    public void setVoiceSize(long voiceSize) {
        this.voiceSize = voiceSize;
    }

    /**
     * Sum of the four categories; for example 300 + 1200 + 50 + 450 gives 2000.
     */
    public long getTotal() {
        return (imagesSize + videosSize + filesSize + voiceSize);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return " ConversationSize { " +
                "id = '" + this.id + "', "
                + "jid = '" + this.jid + "', "
                + "imagesSize = '" + this.imagesSize + "', "
                + "voiceSize = '" + this.voiceSize + "', "
                + "videosSize = '" + this.videosSize + "', "
                + "filesSize = '" + this.filesSize + "', total = " + this.getTotal() + "}";
    }


    /**
     * Full scan for a conversation with no stored record. It sums getFileSize over the messages
     * getMessages returns for the jid with arguments 500 and 0, bucketing by type ordinal: 1
     * images, 2 videos, 4 voice, 6 files, any other ordinal ignored. It then inserts the new
     * record and returns it.
     */
    private static ConversationSize create(String jid) {
        AppLogger.logInfo(TAG, "CREATE  : " + jid);

        long imagesSize = 0;
        long videosSize = 0;
        long filesSize = 0;
        long voiceSize = 0;

        // Only messages in this returned list are counted, so the totals reflect whatever this
        // query yields.
        List<ZangiMessage> arrayList = Engine.getInstance().getServicesR().getMessages(jid, 500, 0);

        for (ZangiMessage message : arrayList) {
            switch (message.getMsgTypeOrdinal()) {
                case 1:
                    imagesSize += message.getFileSize();
                    break;
                case 2:
                    videosSize += message.getFileSize();
                    break;
                case 4:
                    voiceSize += message.getFileSize();
                    break;
                case 6:
                    filesSize += message.getFileSize();
                    break;
                default:
                    break;
            }
        }

        // Persisted through the DAO insert before returning; callers such as getList use the
        // returned instance directly.
        ConversationSize conversationSize = new ConversationSize(imagesSize, videosSize, filesSize, voiceSize, jid);
        addConversationSize(conversationSize);

        return conversationSize;
    }

    /**
     * Re-scans the same message list as create and overwrites all four sizes on the given record,
     * discarding earlier incremental adjustments. It then saves the record through
     * updateConversationSize, keeping its id and jid.
     */
    private static void update(ConversationSize conversationSize) {
        AppLogger.logInfo(TAG, "UPDATE : " + conversationSize);

        long imagesSize = 0;
        long videosSize = 0;
        long filesSize = 0;
        long voiceSize = 0;

        List<ZangiMessage> arrayList = Engine.getInstance().getServicesR().getMessages(conversationSize.getJid(), 500, 0);

        for (ZangiMessage message : arrayList) {
            switch (message.getMsgTypeOrdinal()) {
                case 1:
                    imagesSize += message.getFileSize();
                    break;
                case 2:
                    videosSize += message.getFileSize();
                    break;
                case 4:
                    voiceSize += message.getFileSize();
                    break;
                case 6:
                    filesSize += message.getFileSize();
                    break;
                default:
                    break;
            }
        }

        conversationSize.setImagesSize(imagesSize);
        conversationSize.setVideosSize(videosSize);
        conversationSize.setFilesSize(filesSize);
        conversationSize.setVoiceSize(voiceSize);
        updateConversationSize(conversationSize);
    }

    /**
     * Applies one message's file size to its conversation's stored totals: add true adds, false
     * subtracts. The Boolean is unboxed only for types 1, 2, 4 and 6, so it must not be null for
     * those. Messages without a chat are ignored.
     */
    public static void recalculate(final ZangiMessage message, final Boolean add) {
        AppLogger.logInfo(TAG, "RECALCULATE : " + message.toString());

        if (message.getChat() == null) {
            return;
        }

        // With no stored record there is nothing to adjust, so a full scan runs on a new thread
        // instead and this message's size is not applied separately.
        ConversationSize conversationSize = Engine.getInstance().getServicesR().getConversationSize(message.getChat());
        if (conversationSize == null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    calculate(message.getChat());
                }
            });
            thread.start();
        } else {
            // Every category follows the same rule: on add, a negative stored value is reset to 0
            // before adding; on removal, the result is floored at 0. For example, images 300 minus
            // a 500-byte message gives -200, stored as 0; images -50 plus 120 gives 120.
            switch (message.getMsgTypeOrdinal()) {
                case 1:
                    if (add) {
                        if (conversationSize.getImagesSize() < 0) {
                            conversationSize.setImagesSize(0);
                        }
                        conversationSize.setImagesSize(conversationSize.getImagesSize() + message.getFileSize());
                    } else {
                        long imageSize = conversationSize.getImagesSize() - message.getFileSize();
                        if (imageSize < 0) {
                            conversationSize.setImagesSize(0);
                        } else {
                            conversationSize.setImagesSize(imageSize);
                        }
                    }
                    break;
                case 2:
                    if (add) {
                        if (conversationSize.getVideosSize() < 0) {
                            conversationSize.setVideosSize(0);
                        }
                        conversationSize.setVideosSize(conversationSize.getVideosSize() + message.getFileSize());
                    } else {
                        long videoSize = conversationSize.getVideosSize() - message.getFileSize();
                        if (videoSize < 0) {
                            conversationSize.setVideosSize(0);
                        } else {
                            conversationSize.setVideosSize(videoSize);
                        }
                    }
                    break;
                case 4:
                    if (add) {
                        if (conversationSize.getVoiceSize() < 0) {
                            conversationSize.setVoiceSize(0);
                        }
                        conversationSize.setVoiceSize(conversationSize.getVoiceSize() + message.getFileSize());
                    } else {
                        long voiceSize = conversationSize.getVoiceSize() - message.getFileSize();
                        if (voiceSize < 0) {
                            conversationSize.setVoiceSize(0);
                        } else {
                            conversationSize.setVoiceSize(voiceSize);
                        }
                    }
                    break;
                case 6:
                    if (add) {
                        if (conversationSize.getFilesSize() < 0) {
                            conversationSize.setFilesSize(0);
                        }
                        conversationSize.setFilesSize(conversationSize.getFilesSize() + message.getFileSize());
                    } else {
                        long fileSize = conversationSize.getFilesSize() - message.getFileSize();
                        if (fileSize < 0) {
                            conversationSize.setFilesSize(0);
                        } else {
                            conversationSize.setFilesSize(fileSize);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Also runs when the ordinal matched no category, in which case the record is written
            // back unchanged.
            updateConversationSize(conversationSize);
        }
    }

    /**
     * Runs on the thread started by recalculate and looks the record up again, choosing create
     * when none exists and update otherwise.
     */
    private static void calculate(String jid) {
        AppLogger.logInfo(TAG, "CALCULATE : " + jid);

        ConversationSize conversationSize = Engine.getInstance().getServicesR().getConversationSize(jid);
        if (conversationSize == null) {
            create(jid);
        } else {
            update(conversationSize);
        }
    }

    /**
     * Looks up each jid through getConversationSizeDao().getByJid and creates and inserts a
     * missing record synchronously, so this call can scan many messages on the caller's thread.
     */
    public static ArrayList<ConversationSize> getList() {

        List<String> jidArray = Engine.getInstance().getServicesR().getConversationJids();
        ArrayList<ConversationSize> conversationSizeList = new ArrayList<>();
        for (String jid : jidArray) {
            ConversationSize conversationSize = Engine.getInstance().getServicesR().getConversationSizeDao().getByJid(jid);
            if (conversationSize == null) {
                conversationSize = create(jid);
            }

            // The conversation whose jid equals PhoneUtils.getDisplayName() is rescanned on every
            // call, even when its record was found or was just created.
            if (jid.equals(PhoneUtils.getDisplayName())) {
                update(conversationSize);
            }

            // Conversations whose total is 0 or below are left out of the list, though any record
            // created for them stays stored.
            if (conversationSize.getTotal() > 0) {
                conversationSizeList.add(conversationSize);
            }
        }
        AppLogger.logInfo(TAG, "GET LIST : " + conversationSizeList.toString());

        sort(conversationSizeList);
        return conversationSizeList;
    }

    /**
     * Sorts in place in descending order of getTotal; totals 10, 40 and 25 come out as 40, 25, 10.
     * A null entry compares equal to anything.
     */
    private static void sort(List<ConversationSize> items) {
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                ConversationSize item = (ConversationSize) obj1;
                ConversationSize item2 = (ConversationSize) obj2;

                return compareTotals(item, item2);
            }

            public int compareTotals(ConversationSize item, ConversationSize item2) {
                if (items == null || item == null || item2 == null) return 0;
                long total1 = item.getTotal();
                long total2 = item2.getTotal();
                if (total1 > total2)
                    return -1;
                else if (total1 < total2)
                    return 1;

                return 0;
            }
        });
    }

    /**
     * Sums getTotal over the list; an empty list gives 0.
     */
    public static long getTotalSize(List<ConversationSize> size) {
        long total = 0;
        for (int i = 0; i < size.size(); i++) {
            total += size.get(i).getTotal();
        }
        AppLogger.logInfo(TAG, "GET TOTAL SIZE : " + total);

        return total;
    }

    private static void addConversationSize(ConversationSize conversationSize) {
        Engine.getInstance().getServicesR().getConversationSizeDao().insert(conversationSize);
    }

    /**
     * Public so other code can persist a changed record; passes false as the DAO update's second
     * argument.
     */
    public static void updateConversationSize(ConversationSize conversationSize) {
        Engine.getInstance().getServicesR().getConversationSizeDao().update(conversationSize, false);
    }
}
