package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

/**
 * Stores and reads user profiles (names and picture hash) keyed by the normalized number, and
 * fetches them from the server.
 */
public interface ProfileService extends BaseService {

    /**
     * Clears the profiles held in memory
     */
    void clearCache();

    /**
     * Holds a profile in memory under a number; a null profile drops it
     */
    void cacheProfile(String number, Profile profile);

    /**
     * Get profile by number: from memory, else from the database
     */
    Profile getProfile(String number);

    /**
     * Whether the picture of this profile key is on the device: the small avatar or the original
     */
    boolean hasProfileImage(String key, boolean small);

    /**
     * Fetches the profile of a number from the server and stores it
     */
    void requestProfile(String number);

    /**
     * Saves the profiles that came with the contacts' numbers
     */
    void updateProfiles(List<ZangiContact> contacts);

    /**
     * The user's own profile (an empty one until it is stored)
     */
    Profile getCurrentProfile();

    /**
     * Saves the profile a number carries, tied to its contact
     */
    void saveNumberProfile(ZangiNumber number, Long contactExtId);

    /**
     * Gives a number that is no contact the name a shared contact card showed for it
     */
    void saveContactName(String number, String name);

    /**
     * Stores the names and picture hash a chat peer sent along with a message
     */
    void updateUserProfile(String firstName, String lastName, String avatarHash, String jid);

    /**
     * Whether the number's stored profile is the one the server has (state 0)
     */
    boolean isProfileSynced(String number, boolean own);

    /**
     * Sends the profile's names and picture name to the server; state 0 once it took them
     */
    void uploadProfile(Profile profile, String number, String imageName);

    /** Stores the profile as it stands (null: nothing to store). */
    void saveProfile(Profile profile);

    /** Sends the user's name and picture hash to the server (PROFILE_EDIT). */
    void updateProfileInfo(String firstName, String lastName, String img, boolean useRTMP);

    /** The name a Facebook sign-in gave becomes the user's profile name. */
    void saveFacebookInfo(String facebookId, String firstName, String lastName);

    /** Whether this device keeps the number's picture: the small one (avatar) or the original. */
    boolean hasProfilePicture(String number, boolean small);

    /** Fetches the picture of a profile into this device's profile picture folder. */
    void downloadProfilePicture(Profile profile, String number, String type);

    /** A newly cropped picture (the file at path) becomes the user's picture-to-be. */
    void setProfilePicture(String path);

    /** Uploads the user's picture (the file at path) and then the profile carrying it. */
    void uploadProfilePicture(Profile profile, String path, String number, String type);

    /** Forgets the pictures this device keeps for a number. */
    void clearProfilePicture(String number);

    /** Removes a picture of the profile from the server; type is "avatar" or "image". */
    void deleteProfilePicture(Profile profile, String number, String type);
}
