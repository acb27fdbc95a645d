package com.zalrebex.zangi.core.model;

import android.text.TextUtils;

import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

/**
 * The person a contact card shows when it is not (or not only) a saved contact, e.g. a contact
 * shared in a message: names, the chosen number, all numbers, and where the card was opened from.
 * The message text of a shared contact is its name.
 */
public class ChatInfo {

    private Long extId;
    private String name;
    private String firstName;
    private String lastName;
    private String email;
    private String number;
    /**
     * The list is stored as given, not copied; later changes by the caller show through.
     */
    private List<ZangiNumber> numbers;
    private boolean zangi;
    private boolean favorite;
    private boolean fromMessage;
    private long time;
    private MessageClickSource clickSource;

    public Long getExtId() {
        return extId;
    }

    public void setExtId(Long extId) {
        this.extId = extId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Message and name share one field, so setMessage() overwrites the name.
     */
    public String getMessage() {
        return name;
    }

    public void setMessage(String message) {
        this.name = message;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The number without its plus sign; names the avatar folder. */
    public String getKey() {
        // Every plus sign is removed, not only a leading one: "+123" gives "123".
        return number == null ? null : number.replace("+", "");
    }

    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers;
    }

    public boolean isZangi() {
        return zangi;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFromMessage() {
        return fromMessage;
    }

    public void setFromMessage(boolean fromMessage) {
        this.fromMessage = fromMessage;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * setTime, setCreationTime and setTimestamp all write the same time field.
     */
    public void setCreationTime(long time) {
        this.time = time;
    }

    public void setTimestamp(long time) {
        this.time = time;
    }

    public MessageClickSource getClickSource() {
        return clickSource;
    }

    public void setClickSource(MessageClickSource clickSource) {
        this.clickSource = clickSource;
    }

    /** The name, else first and last name, else the number. */
    public String getDisplayName() {
        // An empty name counts as absent.
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        // A missing part becomes "", and trim() drops the space: first "Ann" with no last name
        // gives "Ann".
        String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        // With no name at all, this falls back to the number, which may itself be null.
        return full.isEmpty() ? number : full;
    }
}
