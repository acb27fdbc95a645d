/*
 * Reads profiles from a concurrent in-memory map first and the DAO second, and asks the server
 * only when requestProfile or ProfileFetchTask call for it, on a background thread. Changes start
 * from profileFor's stored-or-new profile and are written through store, which updates the table
 * and the map together. updateProfiles writes a batch of contact profiles the same way but posts
 * nothing. Pictures are re-encoded as PNG under profilePictureDir/<key>/, moved by
 * ProfileImageTransfer, and announced with a PROFILE_PICTURE_INTENT broadcast.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.dataaccess.dao.ProfileDao;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.services.Callback;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.services.transfer.ProfileImageTransfer;
import com.zalrebex.zangi.core.services.transfer.api.TransferListener;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * User profiles: the user_profile table (ProfileDao) with the profiles read so far held in memory,
 * both keyed by the normalized number; profiles missing here are fetched from the server. A
 * stored change is announced with PROFILE_CHANGED, carrying the number.
 */
public class ProfileManager extends ServiceBase implements ProfileService {

    private static final String TAG = ProfileManager.class.getCanonicalName();
    public static final String PROFILE_PICTURE_USER_NUMBER = "com.pcglobalco.bingotelapp.PROFILE_PICTURE_USER_NUMBER";
    public static final String PROFILE_PICTURE_INTENT = "com.pcglobalco.bingotelapp.PROFILE_PICTURE_INTENT";
    /**
     * Side in pixels of the small avatar; createScaledBitmap stretches the picture to this square,
     * so a 640x480 picture becomes 160x160 without keeping its shape.
     */
    private static final int AVATAR_SIZE = 160;

    private final ProfileDao dao = new ProfileDao(context);
    /**
     * Concurrent because executor threads and callers both write it. It cannot hold null keys or
     * values, so callers check the key and cacheProfile removes an entry instead of storing null.
     */
    private final Map<String, Profile> cache = new ConcurrentHashMap<>();
    private final ProfileImageTransfer pictures = new ProfileImageTransfer();

    /**
     * Holder class: the single instance is built on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final ProfileManager INSTANCE = new ProfileManager();
    }

    public static ProfileManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** The profile's name, or defaultName when there is no profile or it has no name. */
    public static String getDisplayName(Profile profile, String defaultName) {
        if (profile == null || TextUtils.isEmpty(profile.getDisplayName())) {
            return defaultName;
        }
        return profile.getDisplayName();
    }

    /**
     * Only logs; the map fills lazily as profiles are read.
     */
    @Override
    public boolean isActive() {
        AppLogger.logDebug(TAG, "starting...");
        return true;
    }

    /**
     * Drops the in-memory profiles; the table keeps them, so later reads refill the map from it.
     */
    @Override
    public boolean isSuspended() {
        AppLogger.logDebug(TAG, "stopping...");
        clearCache();
        return true;
    }

    /**
     * Every lookup, path and write uses this form, so map keys, table ids and picture folders
     * agree; a null or empty result is treated as no number.
     */
    private static String keyOf(String number) {
        return PhoneUtils.normalizeNumber(number);
    }

    @Override
    public void clearCache() {
        cache.clear();
    }

    /**
     * Touches only the map, not the table; a null profile evicts the entry.
     */
    @Override
    public void cacheProfile(String number, Profile profile) {
        String key = keyOf(number);
        if (key == null) {
            return;
        }
        if (profile == null) {
            cache.remove(key);
        } else {
            cache.put(key, profile);
        }
    }

    /**
     * Checks the map first, then the table. A table hit is cached but a miss is not, so later
     * calls read the table again. This method never asks the server.
     */
    @Override
    public Profile getProfile(String number) {
        String key = keyOf(number);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        Profile profile = cache.get(key);
        if (profile == null) {
            profile = dao.findById(key);
            if (profile != null) {
                cache.put(key, profile);
            }
        }
        return profile;
    }

    /**
     * Uses key as given, without normalizing it; for example, key 123 with small set checks
     * profilePictureDir + 123/avatar.png.
     */
    @Override
    public boolean hasProfileImage(String key, boolean small) {
        return !TextUtils.isEmpty(key) && new File(ChatDataService.profilePictureDir + key + (small ? "/avatar.png" : "/image.png")).exists();
    }

    /** Writes the profile (inserted or updated by its key), holds it and announces it. */
    private void store(Profile profile) {
        // A single-element insertAll does the insert or update; the profile's key must already be
        // set, since it is both the map key and the number in the notice.
        dao.insertAll(Collections.singletonList(profile));
        cache.put(profile.getKey(), profile);
        Intent intent = new Intent();
        intent.putExtra(PROFILE_PICTURE_USER_NUMBER, profile.getKey());
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.PROFILE_CHANGED, intent);
    }

    /** The stored profile of a number, or a new empty one keyed by it; null for no number. */
    private Profile profileFor(String number) {
        // A new Profile is not written until store runs.
        String key = keyOf(number);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        Profile profile = getProfile(key);
        return profile != null ? profile : new Profile(key);
    }

    /**
     * Returns at once; the result shows only as a PROFILE_CHANGED notice when the fetch stores
     * something. Empty numbers are dropped before anything is queued.
     */
    @Override
    public void requestProfile(final String number) {
        if (TextUtils.isEmpty(keyOf(number))) {
            return;
        }
        MainApplication.Companion.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                fetchProfile(number);
            }
        });
    }

    /** Reads the number's profile from the server and stores it (blocking). */
    private void fetchProfile(String number) {
        // Runs on a worker thread and blocks on the HTTP call. Callers check the key first, so
        // profileFor does not return null here. Starting from the stored profile keeps its contact
        // id and state, and only the names and image hash are overwritten, null body values
        // included.
        ServiceResult<UserProfileObject> result = ZangiHttpService.getInstance().getProfile(keyOf(number), true);
        if (result == null || !result.isOk() || result.getBody() == null) {
            AppLogger.logWarning(TAG, "no profile for " + number);
            return;
        }
        UserProfileObject body = result.getBody();
        Profile profile = profileFor(number);
        profile.setFirstName(body.getFirstName());
        profile.setLastName(body.getLastName());
        profile.setImg(body.getImg());
        store(profile);
    }

    /** Fetches a number's profile from the server off the main thread, then tells the callback (if any). */
    public static class ProfileFetchTask extends AsyncTask<Void, Void, Void> {
        private final String number;
        private final Callback callback;

        public ProfileFetchTask(String number, Callback callback) {
            this.number = number;
            this.callback = callback;
        }

        /**
         * Runs on AsyncTask's background thread; an empty number skips the fetch.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!TextUtils.isEmpty(keyOf(number))) {
                getInstance().fetchProfile(number);
            }
            return null;
        }

        /**
         * Runs on the main thread and calls back whether the fetch stored, failed or was skipped.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Collects the profiles carried by the contacts' numbers, stamps each with its contact's
     * extId, writes them in one insertAll and caches them; unlike store, it posts no
     * PROFILE_CHANGED. Contacts without numbers and numbers without a profile are skipped, and
     * nothing is written when none remain.
     */
    @Override
    public void updateProfiles(List<ZangiContact> contacts) {
        if (contacts == null) {
            return;
        }
        List<Profile> profiles = new ArrayList<>();
        for (ZangiContact contact : contacts) {
            if (contact.getNumbers() == null) {
                continue;
            }
            for (ZangiNumber number : contact.getNumbers()) {
                Profile profile = withKey(number);
                if (profile != null) {
                    profile.setContExtId(contact.getExtId());
                    profiles.add(profile);
                }
            }
        }
        if (profiles.isEmpty()) {
            return;
        }
        dao.insertAll(profiles);
        for (Profile profile : profiles) {
            cache.put(profile.getKey(), profile);
        }
    }

    /** The profile a number carries, keyed by that number; null when it carries none. */
    private static Profile withKey(ZangiNumber number) {
        // Changes the carried profile's key in place. The number's own digits come first and the
        // old key is the fallback; for example, a number with empty digits and a profile keyed 555
        // is keyed keyOf(555).
        Profile profile = number.getProfile();
        if (profile == null) {
            return null;
        }
        String key = keyOf(number.getNumber());
        if (TextUtils.isEmpty(key)) {
            key = keyOf(profile.getKey());
        }
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        profile.setKey(key);
        return profile;
    }

    @Override
    public Profile getCurrentProfile() {
        // For a username with no key, this returns an empty, unkeyed Profile that nothing has
        // stored.
        Profile profile = profileFor(Identity.INSTANCE.getUsername());
        return profile != null ? profile : new Profile();
    }

    @Override
    public void saveNumberProfile(ZangiNumber number, Long contactExtId) {
        // The given contactExtId replaces the old one, null included, before the profile is stored
        // and announced.
        Profile profile = number == null ? null : withKey(number);
        if (profile == null) {
            return;
        }
        profile.setContExtId(contactExtId);
        store(profile);
    }

    /** Only a profile that has no name yet takes it: the first word as first name, the rest as last. */
    @Override
    public void saveContactName(String number, String name) {
        // Example: "  Ann Marie Lee " trims and splits at the first space into Ann and Marie Lee.
        // "Ann" gives last name "", and "Ann  Lee" gives last name " Lee", since only the first
        // space splits.
        Profile profile = profileFor(number);
        if (profile == null || TextUtils.isEmpty(name) || !TextUtils.isEmpty(profile.getDisplayName())) {
            return;
        }
        String[] parts = name.trim().split(" ", 2);
        profile.setFirstName(parts[0]);
        profile.setLastName(parts.length > 1 ? parts[1] : "");
        store(profile);
    }

    @Override
    public void updateUserProfile(String firstName, String lastName, String avatarHash, String jid) {
        // Names and image hash are replaced by the given values, nulls included.
        Profile profile = profileFor(jid);
        if (profile == null) {
            return;
        }
        profile.setFirstName(firstName);
        profile.setLastName(lastName);
        profile.setImg(avatarHash);
        store(profile);
    }

    @Override
    public boolean isProfileSynced(String number, boolean own) {
        // True only for a profile found in the map or table with state 0, the value uploadProfile
        // sets once the server accepts the edit.
        Profile profile = getProfile(number);
        return profile != null && profile.getState() == 0;
    }

    @Override
    public void uploadProfile(final Profile profile, String number, final String imageName) {
        // Runs on the executor. Only a successful editProfile marks the profile synced and stores
        // it, so a failure leaves its state and isProfileSynced unchanged.
        MainApplication.Companion.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                ServiceResult<Boolean> result = ZangiHttpService.getInstance().editProfile(profile.getFirstName(), profile.getLastName(), imageName, true);
                if (result != null && result.isOk()) {
                    profile.setState(0);
                    store(profile);
                }
            }
        });
    }

    /**
     * Null is ignored; otherwise the profile is stored and announced under its own key.
     */
    @Override
    public void saveProfile(Profile profile) {
        if (profile != null) {
            store(profile);
        }
    }

    @Override
    public void updateProfileInfo(final String firstName, final String lastName, final String img, final boolean useRTMP) {
        // Sends only: nothing is stored locally, and a failed or missing result is just logged.
        MainApplication.Companion.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                ServiceResult<Boolean> result = ZangiHttpService.getInstance().editProfile(firstName, lastName, img, useRTMP);
                if (result == null || !result.isOk()) {
                    AppLogger.logWarning(TAG, "profile not sent");
                }
            }
        });
    }

    @Override
    public void saveFacebookInfo(String facebookId, String firstName, String lastName) {
        // The local store comes first and stays even if the following server edit fails; the
        // current image hash is sent unchanged.
        Profile profile = getCurrentProfile();
        profile.setFirstName(firstName);
        profile.setLastName(lastName);
        store(profile);
        updateProfileInfo(firstName, lastName, profile.getImg(), false);
    }

    /**
     * Example: a number normalized to 123 with type avatar gives profilePictureDir +
     * 123/avatar.png. Callers check the key first, because a null key would put the file in a
     * folder named null.
     */
    private static String pictureFile(String number, String type) {
        return ChatDataService.profilePictureDir + keyOf(number) + "/" + type + ".png";
    }

    @Override
    public boolean hasProfilePicture(String number, boolean small) {
        // Normalizes the number first, unlike hasProfileImage.
        return !TextUtils.isEmpty(keyOf(number)) && new File(pictureFile(number, small ? "avatar" : "image")).exists();
    }

    /** The picture is announced once the file of the requested type has come. */
    @Override
    public void downloadProfilePicture(final Profile profile, final String number, final String type) {
        // Sets the profile's key to the normalized number before handing the profile to the
        // transfer. onAllDone checks for the file itself, so a transfer that ends without writing
        // it announces nothing.
        if (profile == null || TextUtils.isEmpty(keyOf(number))) {
            return;
        }
        profile.setKey(keyOf(number));
        pictures.setItemListener(profile, new PictureListener() {
            @Override
            public void onAllDone() {
                if (new File(pictureFile(number, type)).exists()) {
                    announcePicture(profile.getKey(), pictureFile(number, type), profile.getImg());
                }
            }
        });
    }

    /** Kept as the upload's source (profilePictureDir/temp/image.png) under a new picture hash. */
    @Override
    public void setProfilePicture(String path) {
        // Decoding and re-encoding turns any format BitmapFactory reads into the temp PNG; a file
        // that cannot be decoded or written stops here. Each call announces the own number with a
        // fresh random hash, and nothing is uploaded or stored.
        String temp = ChatDataService.profilePictureDir + "temp/image.png";
        Bitmap picture = BitmapFactory.decodeFile(path);
        if (picture == null || !writePng(picture, temp)) {
            AppLogger.logError(TAG, "profile picture not kept: " + path);
            return;
        }
        announcePicture(keyOf(Identity.INSTANCE.getUsername()), temp, UUID.randomUUID().toString());
    }

    /** Keeps the original and its small copy where the profile's pictures live, then sends both; the profile follows. */
    @Override
    public void uploadProfilePicture(final Profile profile, String path, String number, String type) {
        // Both PNGs must be written before any transfer starts; if the original fails, the small
        // copy is not tried.
        Bitmap picture = BitmapFactory.decodeFile(path);
        if (profile == null || picture == null || TextUtils.isEmpty(keyOf(number))) {
            return;
        }
        profile.setKey(keyOf(number));
        if (!writePng(picture, profile.getOriginalFilePathInStorage())
                || !writePng(Bitmap.createScaledBitmap(picture, AVATAR_SIZE, AVATAR_SIZE, true), profile.getSmallFilePathInStorage())) {
            return;
        }
        pictures.startItemTransfer(profile, new PictureListener() {
            // Counts the two files just written. The profile is stored and sent only when both
            // report onFinished, so a cancelled file leaves it unstored.
            private int left = 2;

            // an upload tells each file's end by onFinished (onAllDone comes only when none could start)
            @Override
            public void onFinished(int transferId, String filePath) {
                // On the second finish, the profile is stored locally first, then the names and
                // image hash are sent to the server.
                if (--left == 0) {
                    store(profile);
                    updateProfileInfo(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                }
            }

            @Override
            public void onAllDone() {
            }
        }, 0);
    }

    /**
     * Deletes only the local files; remote copies stay and the delete results are not checked.
     */
    @Override
    public void clearProfilePicture(String number) {
        if (TextUtils.isEmpty(keyOf(number))) {
            return;
        }
        new File(pictureFile(number, "avatar")).delete();
        new File(pictureFile(number, "image")).delete();
    }

    @Override
    public void deleteProfilePicture(Profile profile, String number, String type) {
        if (TextUtils.isEmpty(keyOf(number))) {
            return;
        }
        // Removes only the remote copy named key/type, for example 123/image; local files stay.
        pictures.deleteRemoteFile("bingotelprofile", keyOf(number) + "/" + type);
    }

    /**
     * Creates the folder first. PNG is lossless, so the quality value of 100 has no effect.
     * Returns the result of compress, or false after a write error, which is logged.
     */
    private static boolean writePng(Bitmap picture, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            return picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            AppLogger.logError(TAG, "can't write " + path + ": " + e);
            return false;
        }
    }

    /** Tells the screens showing a number's picture where it now is (PROFILE_PICTURE_INTENT). */
    private static void announcePicture(String number, String path, String hash) {
        // Broadcast through the main context with action PROFILE_PICTURE_INTENT; receivers read
        // the number, file path and hash from the extras.
        Intent intent = new Intent(PROFILE_PICTURE_INTENT);
        intent.putExtra(PROFILE_PICTURE_USER_NUMBER, number);
        intent.putExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_URI", path);
        intent.putExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_HASH", hash);
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    /** A transfer listener that only waits for the end. */
    private abstract static class PictureListener implements TransferListener {
        @Override
        public void onStarted(int transferId) {
        }

        @Override
        public void onProgress(int transferId, long percents) {
        }

        @Override
        public void onFinished(int transferId, String filePath) {
        }

        @Override
        public void onCancelled(int transferId) {
        }
    }
}
