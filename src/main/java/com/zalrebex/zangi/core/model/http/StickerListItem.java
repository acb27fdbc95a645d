/*
 * Jackson maps one entry of the server's sticker pack list onto these fields. With ignoreUnknown,
 * extra fields in the reply are skipped instead of failing the read.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A sticker pack the server offers: id, name, description, price, and whether it is free or bought. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StickerListItem {
    private int stickerPackageId;
    private String name;
    private String desc;
    /**
     * The price stays a String and is never parsed or converted here.
     */
    private String price;
    /**
     * Free and purchased default to false when the JSON leaves them out.
     */
    private boolean free;
    private boolean purchased;

    public int getStickerPackageId() {
        return stickerPackageId;
    }

    public void setStickerPackageId(int stickerPackageId) {
        this.stickerPackageId = stickerPackageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * The boolean getters use get rather than is; Jackson accepts both forms, so the JSON names
     * "free" and "purchased" still map.
     */
    public boolean getFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean getPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
