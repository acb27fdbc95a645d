/*
 * Declares sticker pack management: adding, updating and deleting StickerPack records, downloads
 * that report progress to a TransferListener, a download queue and recent stickers. It also covers
 * featured-pack loading and per-pack flags and timestamps keyed by int pack id. Sticker paths are
 * turned into local Files with a Context, and file names are parsed into
 * StickerManager2.StickerFileInfo. fetchStickerPackage returns a ServiceResult that wraps
 * StickersServiceResultItem.
 */
package com.zalrebex.zangi.core.services;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.model.sticker.StickerItem;
import com.zalrebex.zangi.core.model.sticker.StickerVariant;
import com.zalrebex.zangi.core.services.impl.StickerManager2;
import com.zalrebex.zangi.core.services.transfer.api.TransferListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface StickerService extends BaseService {

    void addSticker(StickerPack stickerPack);
    void updateSticker(StickerPack stickerPack);
    void startStickerDownload(String url, String path , String sticker_name,int sticker_sort_order,Activity activity, TransferListener transferListener);
    File getStickerFile(String stickerPath,Context context);
    File getDefaultStickerFile(String defaultStickerPath,Context context);
    boolean isStickerPackAvailable(String defaultStickerPath);
    ServiceResult<StickersServiceResultItem> fetchStickerPackage(String url, final String path);
    List<StickerPack> getAllStickers();

    void deleteSticker(StickerPack stickerPack);
    ArrayList<StickerItem> getDownloadQueue();
    int getStickerIdByKey(String key);
    void downloadSticker(String url, String path, String remoteFolder);

    boolean isDownloading(String stickerPath);

    boolean isInDownloadQueue(String url, String path);

    void addRecentSticker(RecentStickersItem recentStickersItem,boolean add);

    StickerManager2.StickerFileInfo parseStickerFileName(String name);
    ArrayList<RecentStickersItem> getRecentStickers();
    /**
     * The cutoff is a primitive long, while StickerPack keeps its timestamp as a boxed Long that
     * stays null until set.
     */
    void deleteStickersOlderThan(long timestamp);

    StickerPack getSticker(int id);
    /**
     * Returns the StickerVariant layouts of one pack by its int id, the same element type that
     * StickerPack.getVariants holds.
     */
    List<StickerVariant> getStickerFiles(int packId);

    void loadFeaturedStickers();
    /**
     * The four path getters take the pack id as a String, while startStickerDownload takes the group id as
     * an int.
     */
    String getAvatarPath(String sticker_sort_order);
    String getBannerPath(String sticker_sort_order);
    String getIconPath(String sticker_sort_order);
    String getOtherAvatarPath(String sticker_sort_order);

    /**
     * updateStickerFlag sets pinned and setStickerFlag sets visible, both matching StickerPack
     * fields of the same names.
     */
    void updateStickerFlag(int packId, boolean pinned);
    void setStickerFlag(int packId, boolean visible);
    void updateStickerTime(int packId, long timestamp);
    /**
     * A boolean separate from BaseService's isActive, which every implementer must also provide.
     */
    boolean isActiveService();
}
