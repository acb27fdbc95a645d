package com.zalrebex.zangi.core.model.sms.links;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One number of a contact shared in a message (the message info holds a JSON list of them): the
 * number as shown, its full form, its e-mail, its label (type) and whether it is on the service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactMessageInfo {

    /**
     * Unknown fields in an item are skipped, so one newer field does not fail the whole JSON list.
     */
    private String number;
    private String fullNumber;
    private String email;
    private String type;
    /**
     * Boolean rather than boolean: an item without the flag reads as null, not as false.
     */
    private Boolean zangi;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFullNumber() {
        return fullNumber;
    }

    public void setFullNumber(String fullNumber) {
        this.fullNumber = fullNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getZangi() {
        return zangi;
    }

    public void setZangi(Boolean zangi) {
        this.zangi = zangi;
    }
}
