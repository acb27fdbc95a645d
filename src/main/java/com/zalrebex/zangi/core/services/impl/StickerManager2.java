/*
 * Manages sticker packs: it keeps pack records through StickerDao, downloads single sticker files
 * and zipped packs through a BaseTransferManager, turns unzipped packs into records, and keeps a
 * recent-stickers list as JSON in shared preferences. Featured packs are loaded on a background
 * thread, at most once every three days unless forced. That thread asks the HTTP service for the
 * country list, then for the pack list in the user's language and country, adds new packs and
 * fetches their images. Zip downloads are tracked in downloadQueue with a shared progress
 * notification, and are imported once unzipped. Single-file downloads run on their own threads,
 * tracked by downloadingKeys and pendingDownloads. Results reach the UI as broadcast intents,
 * Notifications events and optional TransferListener callbacks posted to the main thread.
 */
package com.zalrebex.zangi.core.services.impl;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import com.zalrebex.AppResources;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.dataaccess.dao.StickerDao;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.StickerCell;
import com.zalrebex.zangi.core.model.sticker.StickerImage;
import com.zalrebex.zangi.core.model.sticker.StickerItem;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.model.sticker.StickerVariant;
import com.zalrebex.zangi.core.services.ServiceListener;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.transfer.BaseTransferManager;
import com.zalrebex.zangi.core.services.transfer.FileTransferInfo;
import com.zalrebex.zangi.core.services.transfer.api.TransferListener;
import com.zalrebex.zangi.core.services.transfer.api.TransferManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the StickerService and as a ServiceListener whose onError removes a failed
 * bucket's folder.
 */
public class StickerManager2 extends ServiceBase implements StickerService, ServiceListener {
    /**
     * The tag takes the interface's simple name, so log lines from this class appear under
     * StickerService.
     */
    private static final String TAG = StickerService.class.getSimpleName();

    /**
     * Pairs a sticker's package part with its file name, as built by parseStickerFileName.
     */
    public class StickerFileInfo {
        String name;
        String fileName;

        public StickerFileInfo(String name, String fileName) {
            this.name = name;
            this.fileName = fileName;
        }

        public String getName() {
            return name;
        }

        /**
         * With fullName the name keeps or gains an extension; without it the extension is cut at
         * the first dot. For example, "3_12" gives "3_12.png" when full, and "3_12.png" gives
         * "3_12" when short.
         */
        public String getDisplayName(boolean fullName) {
            if (fullName) {
                if (fileName.contains(".")) {
                    return fileName;
                } else {
                    return fileName + ".png";
                }
            } else {
                if (fileName.contains(".")) {
                    return fileName.split("\\.")[0];
                } else {
                    return fileName;
                }
            }
        }
    }

    /**
     * Background job started by loadFeaturedStickers; it holds featuredLock for its whole run, so
     * overlapping calls run one after another.
     */
    private class FeturedStickerRunnable implements Runnable {

        @Override
        public void run() {
            synchronized (featuredLock) {

                // A later run that finds the timestamp written by the previous run's
                // downloadMarketList returns here, so queued calls do not fetch twice.
                if (!forceFeaturedReload) {
                    // This key is the same one downloadMarketList writes through lastSyncTimeKey
                    // after a successful list fetch, so the three-day window counts from the last
                    // good sync.
                    long time = ChatDataService.getInstance().getLongPreference("LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO", -1L);
                    long period = TimeUnit.DAYS.toMillis(3);
                    // -1 means no sync yet. For example, a sync two days ago gives a difference
                    // under the 3-day period, so nothing is loaded.
                    boolean isneedload = time == -1 || System.currentTimeMillis() - time > period;
                    AppLogger.logDebug(TAG, " _loadFeaturedStickers_ isneedload = " + isneedload);
                    if (!isneedload) {
                        return;
                    }
                }
                // The force flag is cleared before the request, so a failed forced load is not
                // retried by the next plain call.
                forceFeaturedReload = false;
                ServiceResult<List<String>> result = ZangiHttpService.getInstance().getStickersCountries(false);
                if (result != null && result.isOk()) {
                    try {
                        buildStickerCountries(result.getBody());
                    } catch (Exception e) {
                        AppLogger.logError(TAG, "buildStickerCountries e = " + e.toString());
                    }
                } else {
                    AppLogger.logDebug(TAG, " _loadFeaturedStickers_ getStickersCountry NOK ");
                }
            }
        }
    }

    /**
     * Picks the country entry that matches the configured identity country ignoring case, falling
     * back to "WORLD WIDE", then loads the market list for it in upper case. For example, the list
     * ["Armenia", "World Wide"] with a configured name of "armenia" requests "ARMENIA".
     */
    private void buildStickerCountries(List<String> result) {
        if (result == null) return;
        String resultCountry = "WORLD WIDE";
        String cName = getConfigurationService().getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", "");
        // If nothing matches, the default stays; a later case-insensitive match would overwrite an
        // earlier one.
        for (String item : result) {
            if (item.toLowerCase().equals(cName.toLowerCase())) {
                resultCountry = item;
            }
        }
        for (String item : result) {
            if (item.toLowerCase().equals(resultCountry.toLowerCase())) {
                break;
            }
        }
        downloadMarketList(resultCountry.toUpperCase());
    }

    /**
     * Fetches the pack list for the chosen language and country, then brings the local pack
     * records and their images in line with it. A language setting of "default" falls back to the
     * device locale through PhoneUtils.getSupportedLanguage.
     */
    private void downloadMarketList(String country) {
        String currLangVal = getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        ServiceResult<StickersServiceResultItem> result = fetchStickerPackage(currLangVal.equals("default") ? PhoneUtils.getSupportedLanguage(Locale.getDefault().getLanguage()) : currLangVal, country == null ? "" : country);
        // The sync time is written only when the body actually carries a sticker list; a failed or
        // empty answer leaves the old time, so the next call tries again.
        if (result != null && result.getBody() != null && result.getBody().getStickers() != null) {
            ChatDataService.getInstance().setPreference(lastSyncTimeKey, String.valueOf(System.currentTimeMillis()));
            // A copy is taken so that entries can be dropped without changing the service result
            // cached by fetchStickerPackage.
            List<StickerListItem> bucketList = new ArrayList<>(result.getBody().getStickers());
            List<StickerPack> originalStickerList = getAllStickers();
            if (originalStickerList != null && !originalStickerList.isEmpty()) {
                // Packs already stored and not pinned are left out of the update. For example,
                // with stored pack 4 unpinned, pack 7 pinned and a server list of 4, 7 and 9: 4 is
                // dropped, 7 gets its title refreshed and 9 is inserted.
                for (StickerPack pack : originalStickerList) {
                    for (Iterator<StickerListItem> it = bucketList.iterator(); it.hasNext(); ) {
                        StickerListItem downloadingItem = it.next();
                        if ((downloadingItem.getStickerPackageId() == pack.getId()) && !pack.isPinned()) {
                            it.remove();
                        }
                    }
                }
            }
            String density = MediaFileUtils.getDensityFolder(context);
            for (StickerListItem item : bucketList) {
                StickerPack pack = getSticker(item.getStickerPackageId());
                if (pack != null) {
                    pack.setTitle(item.getName());
                    updateSticker(pack);
                } else {
                    pack = new StickerPack();
                    pack.setTitle(item.getName());
                    pack.setId(item.getStickerPackageId());
                    pack.setSelected(false);
                    pack.setVisible(false);
                    pack.setDownloaded(true);
                    pack.setPinned(true);
                    // The stored name is built from the id, the density folder and the id again.
                    pack.setName(item.getStickerPackageId() + density + item.getStickerPackageId());
                    addSticker(pack);
                }
                // Icon and preview sit in the pack's density folder; the avatar path comes from
                // getAvatarPath, which resolves to the same folder.
                File icon = new File(ChatDataService.stickersDir + pack.getId() + density + "/icon.png");
                File avatar = new File(getAvatarPath(pack.getId() + ""));
                File preview = new File(ChatDataService.stickersDir + pack.getId() + density + "/preview.jpg");
                // A file is fetched again if it is missing or BitmapFactory cannot decode it, so a
                // truncated earlier download is replaced. The group key passed on is the pack id
                // followed by the density folder, and an empty message id with notifyOnComplete
                // false.
                if (!icon.exists() || BitmapFactory.decodeFile(icon.getAbsolutePath()) == null) {
                    downloadStickerWithCallback(pack.getId() + density, "icon.png", "", null, false);
                }
                if (!avatar.exists() || BitmapFactory.decodeFile(avatar.getAbsolutePath()) == null) {
                    downloadStickerWithCallback(pack.getId() + density, "avatar.png", "", null, false);
                }
                if (!preview.exists() || BitmapFactory.decodeFile(preview.getAbsolutePath()) == null) {
                    downloadStickerWithCallback(pack.getId() + density, "preview.jpg", "", null, false);
                }
            }

            // Sent after every listed pack has been handled, though the image downloads started
            // above may still be running on their own threads.
            Intent intent = new Intent(AppConstants.stickerFeaturedBucketCompleteAction);
            MainApplication.Companion.getContext().sendBroadcast(intent);
        } else {
            AppLogger.logDebug(TAG, " _loadFeaturedStickers_ downloadMarketList NOK ");
        }
    }

    /**
     * Set from outside to make the next featured load skip the three-day check; the runnable
     * resets it.
     */
    public static boolean forceFeaturedReload = false;
    /**
     * Shared by all zip downloads and replaced on each startZipDownload call;
     * updateNotificationProgress and onCancelled read it, so they expect startZipDownload to have
     * run first.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private StickerDao stickerDao = null;
    /**
     * A single fixed id, so each progress update replaces the same system notification.
     */
    private int notificationId = 19833900;
    /**
     * Zip-download bookkeeping (downloadQueue, notificationBuilder, notificationManager) is
     * guarded by locking on downloadQueue.
     */
    private int pendingCount = 0;
    /**
     * Serialises featured-sticker loads; see FeturedStickerRunnable.
     */
    private final Object featuredLock = new Object();

    @Override
    public boolean isActive() {
        StickerPack defailt = getSticker(AppConstants.requestCode);
        if (defailt == null) {
            StickerPack pack = new StickerPack();
            pack.setTitle("Defailt");
            pack.setId(AppConstants.requestCode);
            pack.setDownloaded(true);
            pack.setSelected(true);
            addSticker(pack);
            loadDefaultStickersFromAssets();
        }
        return true;
    }

    @Override
    public boolean isSuspended() {
        return true;
    }

    @Override
    public void loadFeaturedStickers() {
        Runnable runnable = new FeturedStickerRunnable();
        Thread thread = new Thread(runnable);
        thread.start();
    }

    private final String lastSyncTimeKey = "LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO";

    /**
     * The holder class is loaded on the first getInstance call, so the shared instance is built
     * lazily and once, under the JVM's class-initialisation locking.
     */
    private static class SingletonHolder {
        private static final StickerManager2 instance = new StickerManager2();
    }

    public static StickerManager2 getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Every pack read and write in this class goes through stickerDao; these overrides pass calls
     * straight to it.
     */
    @Override
    public void addSticker(StickerPack model) {
        stickerDao.insert(model);
    }

    @Override
    public void updateSticker(StickerPack model) {
        stickerDao.update(model);
    }

    @Override
    public void deleteSticker(StickerPack model) {
        stickerDao.delete(model);
    }

    @Override
    public void updateStickerFlag(int id, boolean pinned) {
        stickerDao.updateFlag(id, pinned);
    }

    @Override
    public void updateStickerTime(int id, long time) {
        stickerDao.updateTime(id, time);
    }

    @Override
    public StickerPack getSticker(int id) {
        return stickerDao.findById(id);
    }

    @Override
    public void setStickerFlag(int key, boolean value) {
        stickerDao.setFlag(key, value);
    }

    @Override
    public List<StickerPack> getAllStickers() {
        return stickerDao.getAll();
    }

    @Override
    public void deleteStickersOlderThan(long notUpdatedTime) {
        stickerDao.deleteOlderThan(notUpdatedTime);
    }

    @Override
    public List<StickerVariant> getStickerFiles(int stickerId) {
        return stickerDao.getFiles(stickerId);
    }

    /**
     * Used only for the recent-stickers map, to turn it to and from JSON.
     */
    private ObjectMapper jsonMapper;

    /**
     * Sets up the main-thread handler, the DAO, the file-name pending map and the transfer manager
     * that every sticker download goes through.
     */
    public StickerManager2() {
        mainHandler = new Handler(Looper.getMainLooper());
        stickerDao = new StickerDao(context);
        pendingDownloads = new HashMap<>();
        stickerDownloader = new BaseTransferManager<StickerDownloadTask, String>() {
            // Transfers are keyed by the local zip or file path, so two tasks for the same path
            // share one key.
            @Override
            public String getKey(StickerDownloadTask transferItem) {
                return transferItem.getZipFilePath();
            }

            // Prepares the single transfer entry for a task on the shared AsyncTask pool and hands
            // the list back on the main thread.
            @Override
            public void buildTransferInfos(final StickerDownloadTask task, boolean contactDownload, final TransferManager.TransferInfoCallback listener) {
                // init transfer info
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        final List<FileTransferInfo> transferInfos = new ArrayList<>();
                        // When storage cannot be set up, an empty list is still posted, so the
                        // caller gets an answer either way.
                        if (!MediaFileUtils.initStorageDirectories()) {
                            AppLogger.logError(TransferManager.TAG, "CAN NOT ACCESS STORAGE");
                            MainApplication.Companion.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onItemsUpdated(transferInfos);
                                }
                            });
                            return;
                        }
                        FileTransferInfo info = new FileTransferInfo();
                        String pathValue = task.getZipFilePath();
                        File zippedDir = new File(pathValue);
                        // Makes the sticker's folder under stickersDir before the target file is
                        // created inside it.
                        File downloadingFile = new File(ChatDataService.stickersDir + task.getStickerKey());
                        if (!downloadingFile.exists()) {
                            downloadingFile.mkdirs();
                        }
                        try {
                            // A new file needs no work. An existing one is opened with
                            // FileOutputStream in non-append mode and closed at once, which
                            // truncates it to zero bytes, so the download starts from an empty
                            // file.
                            if (zippedDir.createNewFile()) {
                            } else {
                                OutputStream output = null;
                                try {
                                    output = new BufferedOutputStream(new FileOutputStream(zippedDir));
                                } catch (Exception e) {
                                    AppLogger.logError(TransferManager.TAG, e.toString());
                                } finally {
                                    if (output != null) {
                                        output.close();
                                    }
                                }
                            }
                        } catch (IOException e) {
                            AppLogger.logError(TransferManager.TAG, e.toString());
                        }
                        // The bucket doubles as the folder, and the task key
                        // ("android/<stickerKey>/<fileName>") serves as both key and remote path.
                        task.setDownloadingFile(zippedDir);
                        info.setBucket(task.getBucket());
                        info.setFolder(task.getBucket());
                        info.setKey(task.getKey());
                        info.setFile(task.getDownloadingFile());
                        info.setRemotePath(task.getKey());
                        transferInfos.add(info);
                        MainApplication.Companion.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onItemsUpdated(transferInfos);
                            }
                        });
                    }
                });
            }
        };
        jsonMapper = new ObjectMapper();
    }

    /**
     * Turns an unzipped pack folder into the pack's stored items and variants, then broadcasts
     * that the bucket is ready. stickerCacheFile must end with a separator, since file names are
     * appended to it directly. The pack record for id must already exist.
     */
    public void importStickerPackage(final int id, final String stickerCacheFile) {
        // Holding the instance lock keeps two imports from building and saving pack records at the
        // same time.
        synchronized (this) {
            List<StickerImage> mImages = new ArrayList<>();
            List<StickerVariant> metaData = new ArrayList<>();
            StickerPack stickerPackage = getSticker(id);
            // The negated current time is stored, so later imports get smaller timestamps than
            // earlier ones.
            stickerPackage.setTimestamp(-System.currentTimeMillis());
            List<File> result = MediaFileUtils.listFiles2(stickerCacheFile);
            if (result != null) {
                for (int i = 0; i < result.size(); i++) {
                    File file = result.get(i);

                    // Each top-level .png becomes a plain item image with its absolute path.
                    if (file.getName().toLowerCase().endsWith(".png")) {
                        StickerImage stickerImage = new StickerImage();
                        stickerImage.setPath(file.getAbsolutePath());
                        mImages.add(stickerImage);
                    } else if (file.getName().equals("boxes")) {
                        List<File> files = MediaFileUtils.listFiles2(file.getAbsolutePath());
                        Collections.sort(files);
                        for (int j = 0; j < files.size(); j++) {
                            if (files.get(j).getName().toLowerCase().endsWith(".txt")) {
                                StickerVariant stickerVariant = new StickerVariant();
                                String json = MediaFileUtils.readFileText(files.get(j).getPath());
                                // Each layout file is parsed with its own file name as the JSON
                                // key, as parseStickerBoxes expects.
                                List<StickerCell> cells = parseStickerBoxes(json, files.get(j).getName());
                                for (int k = 0; k < cells.size(); k++) {
                                    StickerImage image = new StickerImage();
                                    // Cell names are bare file stems, so both the image path and
                                    // the cell name become stickerCacheFile + name + ".png".
                                    image.setPath(stickerCacheFile + cells.get(k).getName() + ".png");
                                    image.setIndex(j);
                                    cells.get(k).setName(stickerCacheFile + cells.get(k).getName() + ".png");
                                    cells.get(k).setImage(image);
                                }
                                stickerVariant.setCells(cells);
                                metaData.add(stickerVariant);
                            } else return;
                        }
                        // The layouts live on only in the record, so the folder is removed once
                        // every entry has been read.
                        MediaFileUtils.deleteRecursively(file);
                    } else if (file.getName().equals("name.txt")) {
                        try {
                            String line;
                            FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                                    fis));
                            StringBuilder builder = new StringBuilder();

                            while ((line = bufferedReader.readLine()) != null) {
                                builder.append(line);
                            }

                            bufferedReader.close();
                            builder.toString();
                        } catch (Exception e) {
                            AppLogger.logError(TAG, e.getMessage());
                            return;
                        }
                    }
                }
                // Reached only when the folder could be listed. The pack is saved as selected and
                // unpinned, which marks it as imported for isStickerPackAvailable.
                stickerPackage.setSelected(true);
                stickerPackage.setPinned(false);
                stickerPackage.setEnabled(false);
                stickerPackage.setItems(mImages);
                stickerPackage.setVariants(metaData);
                updateSticker(stickerPackage);
                Intent intent = new Intent(AppConstants.stickerBucketReadyAction);
                // The id travels as a string extra, together with a flag asking views to refresh.
                intent.putExtra(AppConstants.downloadedBucketIdKey, String.valueOf(id));
                intent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
                MainApplication.Companion.getContext().sendBroadcast(intent);
            }
        }
    }

    /**
     * Expects a JSON object whose key equals name, holding an array of cells that each have name,
     * startX, startY, xCount and yCount. For example,
     * {"1.txt":[{"name":"a","startX":0,"startY":0,"xCount":2,"yCount":1}]} with name "1.txt"
     * yields one cell. A null json gives an empty list; on a JSONException the cells read so far
     * are returned.
     */
    public List<StickerCell> parseStickerBoxes(String json, String name) {
        List<StickerCell> arrayList = new ArrayList<>();
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray(name);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    StickerCell stickerObject = new StickerCell();
                    stickerObject.setName(item.getString("name"));
                    stickerObject.setStartX(item.getInt("startX"));
                    stickerObject.setStartY(item.getInt("startY"));
                    stickerObject.setXCount(item.getInt("xCount"));
                    stickerObject.setYCount(item.getInt("yCount"));
                    arrayList.add(stickerObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }

    /**
     * Active zip downloads. Only startZipDownload adds to it, and it adds only StickerDownloadTask
     * objects, which is what the casts in the callbacks rely on. Access is locked on the list
     * itself.
     */
    private final ArrayList<StickerItem> downloadQueue = new ArrayList<>();
    private BaseTransferManager<StickerDownloadTask, String> stickerDownloader;

    /**
     * Payload of the sticker download events posted through Notifications; progress stays -1 for
     * events that are not progress updates.
     */
    public class StickerDownloadEvent {
        public String packageKey;
        public Boolean success;
        public long progress = -1;
    }

    @Override
    public void startStickerDownload(String key, String stickerKey, String messageId, int groupId, Activity activity, TransferListener listener) {
        startZipDownload(key, stickerKey, messageId, groupId, activity, listener);
    }

    @Override
    public int getStickerIdByKey(String key) {
        int stickerId = -1;
        if (key == null || key.isEmpty()) {
            return stickerId;
        }
        synchronized (downloadQueue) {
            for (StickerItem item : downloadQueue) {
                if (item != null && key.equalsIgnoreCase(item.getKey())) {
                    stickerId = item.getId();
                    break;
                }
            }
        }
        return stickerId;
    }

    private Handler mainHandler;

    /**
     * Queues one zip download unless a task with the same stickerKey is already queued. It wires
     * callbacks that feed notifications, listeners, the queue and the import step, then prepares
     * the progress notification. currentActivity must be non-null, since its class becomes the
     * notification's target.
     */
    private void startZipDownload(final String stickerKey, String fileName, final String messageId, int groupId, Activity currentActivity, final TransferListener listener) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String outputFile = ChatDataService.stickersDir + stickerKey + "/" + fileName;
        String outputUnzipFile = ChatDataService.stickersDir + stickerKey + "/";
        // Refuses a key or file name that would resolve outside stickersDir, before any task is
        // created.
        if (!isInsideStickersDir(new File(outputFile))) {
            AppLogger.logError(TAG, "Sticker path is outside of stickers directory");
            return;
        }
        final StickerDownloadTask task = new StickerDownloadTask();
        task.setBucket("zangistickersnew");
        task.setKey("android/" + stickerKey + "/" + fileName);
        task.setZipFilePath(outputFile);
        task.setOutputUnzipFile(outputUnzipFile);
        task.setGroupId(groupId);
        task.setFileName(fileName);
        task.setStickerKey(stickerKey);
        // The duplicate check and the add happen under one lock, so two callers with the same key
        // cannot both queue it.
        synchronized (downloadQueue) {
            for (StickerItem item : downloadQueue) {
                if (((StickerDownloadTask) item).getStickerKey().equals(stickerKey)) {
                    return;
                }
            }
            downloadQueue.add(task);
        }
        stickerDownloader.setItemListener(task, new TransferListener() {
            @Override
            public void onStarted(final int id) {
                // The transfer id is stored on the task so that onProgress can match queue entries
                // by id.
                task.setId(id);
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStarted(id);
                        }
                    });
                }
            }

            @Override
            public void onProgress(final int id, long progress) {
                StickerDownloadEvent event = new StickerDownloadEvent();
                event.packageKey = stickerKey;
                event.success = false;
                event.progress = progress;

                // Progress is published both as an app event and, when a listener is given, as a
                // callback on the main thread.
                Notifications.INSTANCE.postNotification(Notifications.NotificationId.STICKER_DOWNLOAD_PROGRESS, event);

                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(id, progress);
                        }
                    });
                }

                synchronized (downloadQueue) {
                    // The long progress is cast to int and stored on the entry with this transfer
                    // id; updateNotificationProgress then averages these values.
                    for (int i = 0; i < downloadQueue.size(); i++) {
                        StickerItem item = downloadQueue.get(i);
                        if (item.getId() == id)
                            item.setProgress((int) progress);
                    }
                }
                updateNotificationProgress();
            }

            @Override
            public void onFinished(final int id, final String s) {
                StickerDownloadEvent event = new StickerDownloadEvent();
                event.packageKey = stickerKey;
                event.success = true;

                Notifications.INSTANCE.postNotification(Notifications.NotificationId.STICKER_DOWNLOAD_COMPLETE, event);

                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinished(id, s);
                        }
                    });
                }

                // The loop stops right after removing the entry, so the list is not iterated
                // further after the change. The unzip and import also run while this lock is held.
                synchronized (downloadQueue) {
                    for (StickerItem item : downloadQueue) {
                        if (((StickerDownloadTask) item).getStickerKey().equals(stickerKey)) {
                            downloadQueue.remove(item);
                            if (item.getFileName().toLowerCase().endsWith(".zip")) {
                                // Unzips into the sticker folder. outputUnzipFile + fileName is
                                // the same path as the zip, so the import runs only if the archive
                                // is still present, and the archive is deleted afterwards. A
                                // failed unzip deletes the downloaded file instead.
                                if (MediaFileUtils.unzipArchive(item.getZipFilePath(), item.getOutputUnzipFile())) {
                                    File file = new File(item.getOutputUnzipFile() + item.getFileName());
                                    if (file.exists()) {
                                        importStickerPackage(item.getGroupId(), item.getOutputUnzipFile());
                                        file.delete();
                                    }
                                } else {
                                    item.getDownloadingFile().delete();
                                }
                            }
                            break;
                        }
                    }
                }

                updateNotificationProgress();
            }

            @Override
            public void onCancelled(final int id) {
                StickerDownloadEvent event = new StickerDownloadEvent();
                event.packageKey = stickerKey;
                event.success = false;

                Notifications.INSTANCE.postNotification(Notifications.NotificationId.STICKER_DOWNLOAD_COMPLETE, event);

                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCancelled(id);
                        }
                    });
                }

                // Marks the shared notification as failed before the entry leaves the queue.
                notificationBuilder.setContentText(context.getText(AppResources.StringResources.download_failed));
                notificationManager.notify(notificationId, notificationBuilder.build());
                // Stays 0 when no queued entry matches, and the failure broadcast is then sent
                // with 0.
                int groupId = 0;
                synchronized (downloadQueue) {
                    for (StickerItem item : downloadQueue) {
                        if (((StickerDownloadTask) item).getStickerKey().equals(stickerKey)) {
                            groupId = item.getGroupId();
                            downloadQueue.remove(item);
                            break;
                        }
                    }
                }
                Intent intent = new Intent(AppConstants.stickerBucketFailedAction);
                intent.putExtra(AppConstants.downloadedBucketIdKey, groupId);
                intent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
                MainApplication.Companion.getContext().sendBroadcast(intent);
            }

            @Override
            public void onAllDone() {
                StickerDownloadEvent event = new StickerDownloadEvent();
                event.packageKey = stickerKey;
                event.success = false;

                Notifications.INSTANCE.postNotification(Notifications.NotificationId.STICKER_DOWNLOAD_COMPLETE, event);

                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAllDone();
                        }
                    });
                }

                // If onFinished has already removed this key's entry, no match is found and the
                // broadcast carries group id 0.
                int groupId = 0;
                synchronized (downloadQueue) {
                    for (StickerItem item : downloadQueue) {
                        if (((StickerDownloadTask) item).getStickerKey().equals(stickerKey)) {
                            groupId = item.getGroupId();
                            downloadQueue.remove(item);
                            break;
                        }
                    }
                }

                Intent intent = new Intent(AppConstants.stickerBucketFailedAction);
                intent.putExtra(AppConstants.downloadedBucketIdKey, groupId);
                intent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
                MainApplication.Companion.getContext().sendBroadcast(intent);
            }
        });

        Intent notificationIntent = new Intent(context, currentActivity.getClass());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the
        // notification always reopens the latest activity class, brought to the top with CLEAR_TOP
        // and SINGLE_TOP.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setColor(0x1976d1);
        notificationBuilder.setContentIntent(intent);
        // The builder is rebuilt on every call, after the listener is set; the callbacks above
        // only read it when they run.
        notificationBuilder.setContentTitle(context.getText(AppResources.StringResources.downloading_sticker)).setSmallIcon(AppResources.DrawableResources.sticker_download_icn_notification);
    }

    /**
     * Canonical paths resolve ".." segments and links before the prefix test. For example, with
     * stickersDir at /data/st a key of "../x" resolves to /data/x and fails. The added separator
     * keeps a sibling such as /data/st2 from passing, and stickersDir itself is not counted as
     * inside. Any IOException counts as outside.
     */
    private boolean isInsideStickersDir(File file) {
        try {
            String base = new File(ChatDataService.stickersDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Undoes a single-file download when it is cancelled or ends without finishing. It drops the
     * groupId + fileName key, deletes the partial file and flags the message for download again.
     * It does nothing when the key was not registered.
     */
    private void removeFromDownloadQueue(String groupId, String fileName, String messageId, File downloadingFile) {
        if (downloadingKeys.contains(groupId + fileName)) {
            AppLogger.logInfo(TAG, "Removed from download queue!!!!!");
            downloadingKeys.remove(groupId + fileName);
            if (downloadingFile.getAbsoluteFile().exists())
                downloadingFile.getAbsoluteFile().delete();

            ZangiMessage message = getAccountService().getMessageById(messageId);
            if (message != null) {
                message.setNeedToDownload(true);
                getAccountService().markMessageRead(message);
            }
        }
    }

    @Override
    public void downloadSticker(String groupId, String fileName, String messageId) {
        synchronized (downloadQueueLock) {
            if (downloadingKeys.contains(groupId + fileName)) {
                AppLogger.logInfo(TAG, "Sticker in download queue!!!!!");
                return;
            }
            downloadingKeys.add(groupId + fileName);
        }
        ZangiMessage message = getAccountService().getMessageById(messageId);
        if (message != null && !message.isNeedToDownload()) {
            message.setNeedToDownload(true);
            getAccountService().markMessageRead(message);
        }
        markDownloading(fileName);
        FileDownloadTask task = new FileDownloadTask(groupId, fileName, messageId);
        // Each download gets its own minimum-priority thread, which only prepares the task and
        // hands it to stickerDownloader.
        Thread thread = new Thread(task, "FileDownloadThread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Same as downloadSticker, but the callback is attached to the transfer once it starts. With
     * notifyOnComplete false, the message state update and the completion broadcast are skipped.
     */
    public void downloadStickerWithCallback(String groupId, String fileName, String messageId, TransferListener callback, boolean notifyOnComplete) {
        synchronized (downloadQueueLock) {
            if (downloadingKeys.contains(groupId + fileName)) {
                AppLogger.logInfo(TAG, "Sticker in download queue!!!!!");
                return;
            }
            downloadingKeys.add(groupId + fileName);
        }
        ZangiMessage message = getAccountService().getMessageById(messageId);
        if (message != null && !message.isNeedToDownload()) {
            message.setNeedToDownload(true);
            getAccountService().markMessageRead(message);
        }
        markDownloading(fileName);
        FileDownloadTask task = new FileDownloadTask(groupId, fileName, messageId, callback, notifyOnComplete);
        Thread thread = new Thread(task, "FileDownloadThread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Attaches a listener to a running transfer by its id.
     */
    public void setListener(int id, TransferListener listener) {
        stickerDownloader.setListener(id, listener);
    }

    private final Object downloadQueueLock = new Object();
    /**
     * Keys are groupId + fileName for single-file downloads; they are set before the thread starts
     * and cleared when the transfer ends or fails.
     */
    private Set<Object> downloadingKeys = new HashSet<>();
    /**
     * Used as a set of file names, with empty values; unlike downloadingKeys it ignores the group.
     */
    private HashMap<String, String> pendingDownloads;

    /**
     * Adds the name only if it is absent, so repeat marks leave one entry.
     */
    private void markDownloading(String key) {
        synchronized (pendingDownloads) {
            synchronized (pendingDownloads) {
                if (!isDownloading(key)) {
                    pendingDownloads.put(key, "");
                }
            }
        }
    }

    private void unmarkDownloading(String key) {
        synchronized (pendingDownloads) {
            if (isDownloading(key)) {
                pendingDownloads.remove(key);
            }
        }
    }

    @Override
    public boolean isDownloading(String key) {
        if (pendingDownloads.containsKey(key)) {
            return true;
        }
        return false;
    }

    /**
     * Prepares one single-file download and hands it to stickerDownloader. These tasks never enter
     * downloadQueue, so getStickerIdByKey and the progress notification do not see them.
     */
    private class FileDownloadTask implements Runnable {

        private String groupId;
        private String fileName;
        private String messageId;
        private TransferListener callback;
        private boolean notifyOnComplete;

        /**
         * Without a callback, completion always updates the message and broadcasts.
         */
        private FileDownloadTask(String groupId, String fileName, String messageId) {
            this.groupId = groupId;
            this.fileName = fileName;
            this.messageId = messageId;
            this.notifyOnComplete = true;
        }

        private FileDownloadTask(String groupId, String fileName, String messageId, TransferListener callback, boolean notifyOnComplete) {
            this.groupId = groupId;
            this.fileName = fileName;
            this.messageId = messageId;
            this.callback = callback;
            this.notifyOnComplete = notifyOnComplete;
        }

        @Override
        public void run() {
            if (!MediaFileUtils.initStorageDirectories()) {
                AppLogger.logError(TAG, "CAN NOT ACCESS STORAGE");
                return;
            }

            // The file goes to stickersDir/groupId/fileName; both marks set by the caller are
            // released if the path escapes stickersDir.
            final File downloadingFile = new File(ChatDataService.stickersDir + groupId + "/" + fileName);
            File groupFolder = new File(ChatDataService.stickersDir + groupId);
            if (!isInsideStickersDir(downloadingFile)) {
                AppLogger.logError(TAG, "Sticker path is outside of stickers directory");
                synchronized (downloadQueueLock) {
                    downloadingKeys.remove(groupId + fileName);
                }
                unmarkDownloading(fileName);
                return;
            }
            if (!groupFolder.exists()) {
                groupFolder.mkdirs();
            }

            try {
                // An empty target file is created up front; the catch below deletes it again if
                // setup fails.
                downloadingFile.createNewFile();

                String outputFile = ChatDataService.stickersDir + groupId + "/" + fileName;
                String outputUnzipFile = ChatDataService.stickersDir + groupId + "/";
                final StickerDownloadTask task = new StickerDownloadTask();

                task.setBucket("zangistickersnew");
                // The same key layout as zip downloads, but no group id is set, so no import
                // follows.
                task.setKey("android/" + groupId + "/" + fileName);
                task.setZipFilePath(outputFile);
                task.setOutputUnzipFile(outputUnzipFile);
                task.setFileName(fileName);
                task.setStickerKey(groupId);

                stickerDownloader.setItemListener(task, new TransferListener() {
                    @Override
                    public void onStarted(final int id) {
                        // The caller's callback can only be attached once the transfer id is
                        // known, which is here.
                        task.setId(id);

                        if (callback != null) {
                            setListener(id, callback);
                        }
                    }

                    @Override
                    public void onProgress(int id, long progress) {

                    }

                    @Override
                    public void onFinished(int id, String s) {
                        // Only the download key is cleared on success; the file stays in place.
                        if (downloadingKeys.contains(groupId + fileName)) {
                            AppLogger.logInfo(TAG, "Removed from download queue!!!!!");
                            downloadingKeys.remove(groupId + fileName);
                        }

                        if (notifyOnComplete) {
                            ZangiMessage message = getAccountService().getMessageById(messageId);
                            Engine.getInstance().getServicesK().updateMessageState(true, message);

                            Intent intent = new Intent(AppConstants.stickerDownloadBroadcastAction);
                            intent.putExtra("download_complite", true);
                            intent.putExtra("msg_id", messageId);
                            intent.putExtra("file_path", downloadingFile.getAbsolutePath());
                            intent.putExtra("fileName", downloadingFile.getName());
                            // bucket_id is the part of groupId before the first '/'; a groupId
                            // such as "12/abc" gives "12", and one without '/' is passed whole.
                            intent.putExtra("bucket_id", groupId.split("/")[0]);
                            MainApplication.Companion.getContext().sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onCancelled(int id) {
                        removeFromDownloadQueue(groupId, fileName, messageId, downloadingFile);
                    }

                    @Override
                    public void onAllDone() {
                        removeFromDownloadQueue(groupId, fileName, messageId, downloadingFile);
                    }
                });
                // The pending mark is cleared as soon as the transfer has been handed to
                // stickerDownloader, not when it finishes. The groupId + fileName key stays set
                // until onFinished or onCancelled.
                unmarkDownloading(fileName);
            } catch (Exception e) {
                // Any setup failure releases both marks and deletes the empty file, so a later
                // call can retry.
                if (downloadingKeys.contains(groupId + fileName)) {
                    AppLogger.logInfo(TAG, "Removed from download queue!!!!!");
                    downloadingKeys.remove(groupId + fileName);
                }
                unmarkDownloading(fileName);
                e.printStackTrace();
                downloadingFile.delete();

                // A failure is reported only when a message exists: it is flagged for download
                // again, its state is set to failed and a failure broadcast is sent.
                if (notifyOnComplete) {
                    ZangiMessage message = getAccountService().getMessageById(messageId);
                    if (message != null) {
                        message.setNeedToDownload(true);
                        getAccountService().markMessageRead(message);

                        Engine.getInstance().getServicesK().updateMessageState(false, message);
                        Intent intent = new Intent(AppConstants.stickerDownloadBroadcastAction);
                        intent.putExtra("download_complite", false);
                        intent.putExtra("msg_id", messageId);
                        MainApplication.Companion.getContext().sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * A queue entry that adds the folder key, used to find duplicates and match callbacks to their
     * entry.
     */
    private class StickerDownloadTask extends StickerItem {
        private String stickerKey;

        public String getStickerKey() {
            return stickerKey;
        }

        public void setStickerKey(String stickerKey) {
            this.stickerKey = stickerKey;
        }
    }

    /**
     * Shows the average progress over queued zip downloads. For example, entries at 40 and 80 give
     * 120 / 2 = 60 on a 0 to 100 bar. An empty queue or an average of exactly 100 shows the
     * completed text and removes the bar.
     */
    public void updateNotificationProgress() {
        synchronized (downloadQueue) {
            int items = downloadQueue.size();
            if (items <= 0) {
                notificationBuilder.setContentText(context.getText(AppResources.StringResources.download_complete)).setProgress(0, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
                return;
            }
            int totalProgress = 0;
            for (int i = 0; i < downloadQueue.size(); i++) {
                totalProgress += downloadQueue.get(i).getProgress();
            }
            int progress = totalProgress / items;
            if (progress == 100) {
                notificationBuilder.setContentText(context.getText(AppResources.StringResources.download_complete)).setProgress(0, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            } else {
                notificationBuilder.setProgress(100, progress, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }

    /**
     * Holds the last body from fetchStickerPackage that did not come with a FAILED status.
     */
    private StickersServiceResultItem stickersResult = new StickersServiceResultItem();

    @Override
    public boolean isInDownloadQueue(String groupId, String fileName) {
        synchronized (downloadQueueLock) {
            return downloadingKeys.contains(groupId + fileName);
        }
    }

    @Override
    public StickerFileInfo parseStickerFileName(String fileName) {
        String names[] = fileName.split("/");
        fileName = names[names.length - 1];
        if (!TextUtils.isEmpty(fileName)) {
            int index = 0;
            String num = fileName.substring(0, 1);
            try {
                index = Integer.valueOf(num);
            } catch (NumberFormatException e) {

            }
            if (index > 0) {
                String[] sticker = fileName.split("_");
                return new StickerFileInfo(sticker[0], fileName);
            }
        }
        return null;
    }

    // The part of the file name before the first '_' is the sticker package id.
    @Override
    public boolean isStickerPackAvailable(String fileName) {
        // A prefix that is not a number makes Integer.valueOf throw a NumberFormatException.
        String[] parts = fileName.split("_");
        boolean available = false;
        String packId = parts[0];
        StickerPack pack;
        if (packId != null) {
            pack = getSticker(Integer.valueOf(packId).intValue());
        } else {
            pack = null;
        }
        // True only for a stored pack that is not pinned; within this class that means a pack
        // imported by importStickerPackage, or the built-in pack after its asset load.
        return pack != null && !pack.isPinned() ? true : available;
    }

    @Override
    public boolean isActiveService() {
        return true;
    }

    @Override
    public void onError(String bucketDestination) {
        MediaFileUtils.deleteRecursively(new File(bucketDestination));
    }

    @Override
    public String getAvatarPath(String stickerId) {
        return ChatDataService.stickersDir + stickerId + MediaFileUtils.getDensityFolder(context) + "/avatar.png";
    }

    @Override
    public String getIconPath(String stickerId) {
        // The icon and avatar below sit in an "other" subfolder of the density folder.
        return ChatDataService.stickersDir + stickerId + MediaFileUtils.getDensityFolder(context) + "/other" + "/icon.png";
    }

    @Override
    public String getOtherAvatarPath(String stickerId) {
        return ChatDataService.stickersDir + stickerId + MediaFileUtils.getDensityFolder(context) + "/other" + "/avatar.png";
    }

    @Override
    public String getBannerPath(String stickerId) {
        // For banners the density folder comes after "/baners", not straight after the id.
        return ChatDataService.stickersDir + stickerId + "/baners" + MediaFileUtils.getDensityFolder(context) + "/baner.png";
    }

    /**
     * Orders recent stickers by last-used time, newest first, and rebuilds a map in that order.
     * Each sorted value is paired with the first key, in ascending key order, whose value has the
     * same toString; the pair is then removed from both the key list and the input map. For
     * example, a used at time 5 and b at time 9 give b, then a. Equal times keep the values'
     * current order. The map passed in is emptied of matched entries.
     */
    public LinkedHashMap sortRecentStickers(HashMap unsortMap) {
        List<String> mapKeys = new ArrayList<>(unsortMap.keySet());
        List<RecentStickersItem> mapValues = new ArrayList(unsortMap.values());
        Collections.sort(mapValues, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                return compareItems((RecentStickersItem) object1, (RecentStickersItem) object2);
            }

            public int compareItems(RecentStickersItem key1, RecentStickersItem key2) {
                if (key1.getLastUsedTime() > key2.getLastUsedTime())
                    return -1;
                else if (key1.getLastUsedTime() < key2.getLastUsedTime())
                    return 1;
                return 0;
            }
        });

        Collections.sort(mapKeys);
        LinkedHashMap<String, RecentStickersItem> sortedMap = new LinkedHashMap<>();
        for (Object value : mapValues) {
            // Each match breaks out at once, so removing from mapKeys never disturbs an iteration
            // that goes on.
            for (Object key : mapKeys) {
                if (unsortMap.get(key).toString().equals(value.toString())) {
                    unsortMap.remove(key);
                    mapKeys.remove(key);
                    sortedMap.put((String) key, (RecentStickersItem) value);
                    break;
                }
            }
        }
        return sortedMap;
    }

    @Override
    public void addRecentSticker(RecentStickersItem stickerInfo, boolean notifyUpdate) {
        HashMap<String, RecentStickersItem> map = getRecentStickersMap();
        if (map == null) {
            map = new HashMap<>();
        }
        if (map.get(stickerInfo.getFileName()) != null) {
            RecentStickersItem item = map.get(stickerInfo.getFileName());
            item.setCount(item.getCount() + 1);
            item.setLastUsedTime(System.currentTimeMillis());
            map.put(item.getFileName(), item);
        } else {
            stickerInfo.setCount(1);
            stickerInfo.setLastUsedTime(System.currentTimeMillis());
            map.put(stickerInfo.getFileName(), stickerInfo);
        }

        sendRecentStickersBroadcast(AppConstants.addNewRecentStickerAction);
        saveRecentStickers(map);
    }

    /**
     * The argument is the name of a boolean extra set to true, telling receivers which kind of
     * change happened.
     */
    private void sendRecentStickersBroadcast(String executionFileName) {
        Intent intent = new Intent(AppConstants.updateRecentStickerListAction);
        intent.putExtra(executionFileName, true);
        MainApplication.Companion.getContext().sendBroadcast(intent);
    }

    private void saveRecentStickers(HashMap<String, RecentStickersItem> stickerHashMap) {
        try {

            // The whole map is written as one JSON string under a single preference key; apply()
            // updates memory at once and writes to disk in the background. If serialising fails,
            // the old value is kept.
            String value = jsonMapper.writeValueAsString(stickerHashMap);
            context.getSharedPreferences(AppConstants.hashMapFromPreferenceKey, Context.MODE_PRIVATE)
                    .edit()
                    .putString(AppConstants.hashMapInPreferenceKey, value)
                    .apply();

        } catch (JsonProcessingException e) {
            AppLogger.logErrorException(TAG, "Cannot save as json", e);
        }

    }

    /**
     * Last sorted list, reused as-is when the preference is empty or cannot be parsed.
     */
    private ArrayList<RecentStickersItem> recentStickers = new ArrayList<>(3);

    @Override
    public ArrayList<RecentStickersItem> getRecentStickers() {
        final HashMap<String, RecentStickersItem> retrievedMap = getRecentStickersMap();
        if (retrievedMap != null) {
            LinkedHashMap sortedMap = sortRecentStickers(retrievedMap);
            recentStickers = new ArrayList<>(sortedMap.values());
        }
        ArrayList<RecentStickersItem> stickers = new ArrayList<>();
        // At most the 30 most recent entries are returned. For example, 45 stored stickers give
        // the first 30 of the sorted list.
        if (recentStickers.size() > 30) {
            for (int i = 0; i < 30; i++) {
                stickers.add(recentStickers.get(i));
            }
        } else {
            stickers.addAll(recentStickers);
        }
        return stickers;
    }

    private HashMap<String, RecentStickersItem> getRecentStickersMap() {
        HashMap<String, RecentStickersItem> retrievedMap = null;
        String json = context.getSharedPreferences(AppConstants.hashMapFromPreferenceKey, Context.MODE_PRIVATE)
                .getString(AppConstants.hashMapInPreferenceKey, "");
        // Strings of two characters or fewer, such as "" or "{}", are skipped; the result is null
        // for those and for JSON that cannot be parsed.
        if (json.length() > 2) {
            TypeReference<HashMap<String, RecentStickersItem>> typeRef = new TypeReference<HashMap<String, RecentStickersItem>>() {
            };
            try {
                retrievedMap = jsonMapper.readValue(json, typeRef);
            } catch (IOException e) {
                AppLogger.logErrorException(TAG, "Cannot parse json:" + json, e);
            }
        }
        return retrievedMap;
    }

    @Override
    public ServiceResult<StickersServiceResultItem> fetchStickerPackage(String sId, String country) {
        // The request always names the android platform. Any result whose status is not FAILED
        // replaces the cached body, and the result is returned as received.
        ServiceResult<StickersServiceResultItem> result = ZangiHttpService.getInstance().getStickerPackageByLocale(sId, country, "android", false);
        if (result != null && result.getStatus() != ServiceResultEnum.FAILED) {
            synchronized (stickersResult) {
                stickersResult = result.getBody();
            }
        }
        return result;
    }

    @Override
    public File getStickerFile(String fileName, Context context) {
        String names[] = fileName.split("/");
        fileName = names[names.length - 1];
        int index = 0;
        if (fileName != null) {
            String num = fileName.substring(0, 1);
            try {
                index = Integer.valueOf(num);
            } catch (NumberFormatException e) {

            }
            if (index >= 2) {
                String[] sticker = fileName.split("_");
                return new File(ChatDataService.stickersDir + sticker[0] + MediaFileUtils.getDensityFolder(context) + "/" + fileName);
            }
        }
        return null;
    }

    @Override
    public File getDefaultStickerFile(String fileName, Context context) {
        String names[] = fileName.split("/");
        fileName = names[names.length - 1];
        if (fileName != null) {
            fileName.split("_");
            return new File(ChatDataService.stickersDir + "missdefaultstickers" + MediaFileUtils.getDensityFolder(context) + "/" + fileName);
        }
        return null;
    }

    @Override
    public ArrayList<StickerItem> getDownloadQueue() {
        return downloadQueue;
    }

    /**
     * Builds the built-in pack's variants from the layout files in the app's "boxes" asset folder
     * and saves them if the pack record exists. Each file is parsed with its own name as the JSON
     * key, as parseStickerBoxes expects. An IOException stops the load before anything is saved.
     */
    private void loadDefaultStickersFromAssets() {
        AssetManager am = MainApplication.Companion.getContext().getAssets();
        ArrayList<StickerImage> mImages = new ArrayList<>();
        new ArrayList<>();
        List<StickerVariant> metaData = new ArrayList<>();
        try {
            List<String> list = Arrays.asList(am.list("boxes"));
            for (int i = 0; i < list.size(); i++) {
                InputStream inputStream = null;
                inputStream = am.open("boxes/" + list.get(i));
                // The file is read in one go into a buffer sized by available() and decoded with
                // the platform's default charset.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();
                String text = new String(buffer);
                List<StickerCell> cells = parseStickerBoxes(text, list.get(i) + "");
                for (int k = 0; k < cells.size(); k++) {
                    StickerImage image = new StickerImage();
                    // Unlike imported packs, cell names are kept as-is, not turned into file
                    // paths. Every image gets AppConstants.requestCode as its index.
                    image.setPath(cells.get(k).getName());
                    image.setIndex(AppConstants.requestCode);
                    cells.get(k).setName(cells.get(k).getName());
                    cells.get(k).setImage(image);

                }
                StickerVariant stickerVariant = new StickerVariant();
                stickerVariant.setCells(cells);
                metaData.add(stickerVariant);
            }
            StickerPack stickerPackage = getSticker(AppConstants.requestCode);
            if (stickerPackage != null) {
                stickerPackage.setSelected(true);
                stickerPackage.setPinned(false);
                stickerPackage.setItems(mImages);
                stickerPackage.setVariants(metaData);
                updateSticker(stickerPackage);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
