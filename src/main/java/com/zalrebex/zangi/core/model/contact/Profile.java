package com.zalrebex.zangi.core.model.contact;

import android.text.TextUtils;

import com.zalrebex.zangi.core.services.impl.ChatDataService;

import java.io.Serializable;

/**
 * A user's server profile (table user_profile): key is the user's number, img the photo hash
 * (empty when there is no photo), state the profile state. The photo is stored remotely as
 * key/avatar (small) and key/image (original) and locally under profilePictureDir as
 * key/avatar.png and key/image.png.
 */
public class Profile implements Serializable {

    private String key;
    private String firstName;
    private String lastName;
    private String img;
    /**
     * 0 until it is set.
     */
    private int state;
    private Long contExtId;

    public Profile() {
    }

    public Profile(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Long getContExtId() {
        return contExtId;
    }

    public void setContExtId(Long contExtId) {
        this.contExtId = contExtId;
    }

    /**
     * First and last name joined by a space, without surrounding blanks; "" when both are empty.
     */
    public String getDisplayName() {
        // For example, "Ann" with no last name gives "Ann".
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public String getSmallImageAwsRemotePath() {
        // Null when there is no photo hash or no key.
        return TextUtils.isEmpty(img) || key == null ? null : key + "/avatar";
    }

    public String getOriginalImageAwsRemotePath() {
        return TextUtils.isEmpty(img) || key == null ? null : key + "/image";
    }

    public String getSmallFilePathInStorage() {
        // Built whether or not img is set, unlike the remote paths.
        return ChatDataService.profilePictureDir + key + "/avatar.png";
    }

    public String getOriginalFilePathInStorage() {
        return ChatDataService.profilePictureDir + key + "/image.png";
    }
}
