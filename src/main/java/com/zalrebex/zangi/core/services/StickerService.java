package com.zalrebex.zangi.core.services;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.model.sticker.StickerUrlItem;
import com.zalrebex.zangi.core.model.sticker.StickerVariant;
import com.zalrebex.zangi.core.services.impl.StickerManager2;
import com.zalrebex.zangi.core.services.transfer.api.TransferListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sticker pack storage, downloads, recent stickers and asset URLs.
 */
public interface StickerService extends BaseService {

    void saveSticker(StickerPack stickerPack);
    /**
     * An Activity is passed in with the transfer, and progress is reported through
     * transferListener.
     */
    void StartStickerDownload(String url, String path , String sticker_name,int sticker_sort_order,Activity activity, TransferListener transferListener);
    File getStickerFile(String stickerPath,Context context);
    File getDefaultStickerFile(String defaultStickerPath,Context context);
    boolean isStickerAvailable(String defaultStickerPath);
    /**
     * Synchronous fetch that returns a ServiceResult wrapper.
     */
    ServiceResult<StickersServiceResultItem> getStickerPackage(String url, final String path);
    List<StickerPack> getStickers();

    void removeSticker(StickerPack stickerPack);
    ArrayList<StickerUrlItem> getStickerUrls();
    /**
     * Returns the int id for a key.
     */
    int getStickerIdByKey(String key);
    void loadStickerPackage(String url, String path, String remoteFolder);

    boolean isImportingSticker(String stickerPath);

    boolean isDownload(String url, String path);

    /**
     * Adds the item only when it isn't already present; the add flag is passed along with it.
     */
    void addRecentStickerIfNotExists(RecentStickersItem recentStickersItem,boolean add);

    /**
     * Parses a sticker file name into a StickerManager2.StickerFileInfo.
     */
    StickerManager2.StickerFileInfo parseStickerFileName(String name);
    ArrayList<RecentStickersItem> getRecentStickers();
    /**
     * The timestamp is a cutoff: stickers older than it are deleted.
     */
    void deleteStickersOlderThan(long timestamp);

    StickerPack getStickerById(int id);
    List<StickerVariant> getVariants(int packId);

    void loadFeaturedPackages();
    /**
     * The four URL getters take the sort order as a String, while StartStickerDownload takes it as
     * an int.
     */
    String getAvatarUrl(String sticker_sort_order);
    String getBannerUrl(String sticker_sort_order);
    String getIconUrl(String sticker_sort_order);
    String getOtherAvatarUrl(String sticker_sort_order);

    /**
     * Per-pack updates are addressed by the int pack id rather than a StickerPack object.
     */
    void updatePackFlag(int packId, boolean pinned);
    void updatePackVisibility(int packId, boolean visible);
    void updatePackTimestamp(int packId, long timestamp);
}
