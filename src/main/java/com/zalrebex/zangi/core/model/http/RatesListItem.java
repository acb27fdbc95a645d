/*
 * Holds one country row of the rates list as plain fields with getters and setters; nothing is
 * computed or checked here.
 */
package com.zalrebex.zangi.core.model.http;

/**
 * A country's price a minute to landlines and to mobiles, with its calling code.
 */
public class RatesListItem {
    private String description;
    /**
     * As a primitive double, the landline price reads 0 when the JSON or caller never sets it, the
     * same value as a zero price.
     */
    private double lendline;
    private double mobile;
    /**
     * The calling code is kept as text here, while Country keeps its code as an int.
     */
    private String phoneCode;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLendline() {
        return lendline;
    }

    public void setLendline(double lendline) {
        this.lendline = lendline;
    }

    public double getMobile() {
        return mobile;
    }

    public void setMobile(double mobile) {
        this.mobile = mobile;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }
}
