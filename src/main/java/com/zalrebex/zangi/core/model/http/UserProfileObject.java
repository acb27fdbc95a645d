/*
 * Plain holder of one user's profile fields, filled and read only through its getters and setters.
 */
package com.zalrebex.zangi.core.model.http;

/**
 * A user's server profile: the number it belongs to, the names and the picture's key.
 */
public class UserProfileObject {
    /**
     * Nothing here checks that the key or the names are set, so any of them may be null.
     */
    private String key;
    private String firstName;
    private String lastName;
    private String img;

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
}
