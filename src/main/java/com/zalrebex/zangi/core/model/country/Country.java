package com.zalrebex.zangi.core.model.country;

import java.io.Serializable;

/**
 * A country of the country list (table countries): ISO region code, English name (title) and
 * calling code, e.g. "AM", "Armenia", 374.
 */
public class Country implements Serializable {

    private int id;
    private String iso;
    private String title;
    private int code;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Alias of getTitle for callers that ask for a name.
     */
    public String getName() {
        return title;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Alias of getCode: the calling code as an int, e.g. 374, with no plus sign.
     */
    public int getPhoneCode() {
        return code;
    }
}
