package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

/**
 * Stores and reads contact profiles keyed by jid, with an eTag passed on saves.
 */
public interface ProfileService extends BaseService {

    /**
     * Get profile by jid
     */
    Profile getProfileByJid(String contactId);

    /**
     * Saves profile data
     */
    void saveProfile(Profile profile, String contact, String eTag);

    /**
     * Saves profile data
     */
    void saveProfile(Profile profile, String contact, String eTag, String appLaunchCount);

    void clearCache();

    void loadProfiles();

    void setProfile(String email, Profile profile);

    Profile getProfile(String contactId);

    void deleteProfile(String key);

    void refreshProfile(String id);

    void markProfileSynced(String jid);

    void updateProfiles(List<ZangiContact> contacts);

    Profile getCurrentProfile();

    void reloadProfile(String jid);

    /**
     * Checks a profile before it is used.
     */
    boolean isProfileValid(Profile profile);

    void updateProfile(Profile profile, String status, String eTag);

    void saveNumberProfile(ZangiNumber number, Long id);

    void updateName(String contact, String status);

    void updateStatus(String status, String contact, String jid);

    void updateProfileFields(String jid, String name, String number, String countryCode);

    /**
     * Unlike updateProfileFields, this takes a boolean availability flag in the last position.
     */
    void updateProfileFlag(String jid, String name, String number, boolean available);

    boolean hasFlag(String id, boolean flag);

    boolean checkFlag(String email, boolean isChanged);

    void removeProfile(String jid);
}
