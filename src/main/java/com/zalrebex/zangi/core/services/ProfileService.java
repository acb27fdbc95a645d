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
}
