/*
 * Holds one roaming number record: the number, its country and the zangiId it belongs to, plus an
 * id and an active flag. Equality and hashing use only countryId, roamingNumber and zangiId, so
 * two records that differ only in id, countryName or active count as equal.
 */
package com.zalrebex.zangi.core.model.http;

public class ZangiRoamingNumber {
    private Long id;
    private String zangiId;
    private String roamingNumber;
    private String countryName;
    private int countryId;
    /**
     * Boxed, so an unset flag stays null rather than false.
     */
    private Boolean active;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getZangiId() {
        return zangiId;
    }

    public void setZangiId(String zangiId) {
        this.zangiId = zangiId;
    }

    public String getRoamingNumber() {
        return roamingNumber;
    }

    public void setRoamingNumber(String roamingNumber) {
        this.roamingNumber = roamingNumber;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Null-safe: two null roamingNumber values, or two null zangiId values, compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ZangiRoamingNumber)) return false;

        ZangiRoamingNumber that = (ZangiRoamingNumber) o;

        if (countryId != that.countryId) return false;
        if (roamingNumber != null ? !roamingNumber.equals(that.roamingNumber) : that.roamingNumber != null)
            return false;
        if (zangiId != null ? !zangiId.equals(that.zangiId) : that.zangiId != null) return false;

        return true;
    }

    /**
     * Combines the same three fields that equals checks, using the usual 31 multiplier, so equal
     * records get equal hashes; a null string adds 0.
     */
    @Override
    public int hashCode() {
        int result = zangiId != null ? zangiId.hashCode() : 0;
        result = 31 * result + (roamingNumber != null ? roamingNumber.hashCode() : 0);
        result = 31 * result + countryId;
        return result;
    }
}
