package com.zalrebex.zangi.core.model.contact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to a contact import or diff: the contacts as it knows them and the server
 * time of this sync, to send as the last sync time next time.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiContactsSet {

    private List<ZangiContact> contacts = new ArrayList<>();
    /**
     * Jackson binds the JSON field "syncTyme" through getSyncTyme and setSyncTyme, so renaming the
     * accessors changes what is read.
     */
    private long syncTyme;

    public List<ZangiContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<ZangiContact> contacts) {
        this.contacts = contacts;
    }

    public long getSyncTyme() {
        return syncTyme;
    }

    public void setSyncTyme(long syncTyme) {
        this.syncTyme = syncTyme;
    }
}
