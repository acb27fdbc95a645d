/*
 * Holds one address-book contact's fields and numbers, and derives from them the name to show, the
 * app-user numbers and whether the contact is the signed-in user. equals and hashCode look at
 * extId alone, while compareTo orders by display name first and uses extId only to break ties. A
 * contact with no extId is equal only to itself.
 */
package com.zalrebex.zangi.core.model.contact;

import android.net.Uri;
import android.text.TextUtils;

import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.MediaItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An address-book contact (table contacts) with its numbers (table numbers). Two contacts are the
 * same contact when their extId (the device contact id) is equal; sorted sets order contacts by
 * display name, then by extId.
 */
public class ZangiContact implements MediaItem, Serializable, Comparable<ZangiContact> {

    private Long extId;
    private Long id;
    private String name;
    private String firstName;
    private String lastName;
    private String prefix;
    private String suffix;
    private String middleName;
    private Long modifiedDate;
    private int version;
    private Integer status;
    private String ppUriSuffix;
    private boolean zangi;
    private boolean favorite;
    private String group;
    /**
     * transient because android.net.Uri is not Serializable, so the image uri comes back null
     * after the contact is serialized and read again.
     */
    private transient Uri imageUri;
    private String displayNumber;
    private boolean numberSearch;
    private boolean addGroup;
    private boolean dummy;

    /**
     * Public and replaceable through setNumbers, so it can be null; every method here that walks
     * it checks for null first.
     */
    public List<ZangiNumber> numbers = new ArrayList<>();

    public Long getExtId() {
        return extId;
    }

    public void setExtId(Long extId) {
        this.extId = extId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public Long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getPpUriSuffix() {
        return ppUriSuffix;
    }

    public void setPpUriSuffix(String ppUriSuffix) {
        this.ppUriSuffix = ppUriSuffix;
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

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public boolean isNumberSearch() {
        return numberSearch;
    }

    public void setNumberSearch(boolean numberSearch) {
        this.numberSearch = numberSearch;
    }

    public boolean isAddGroup() {
        return addGroup;
    }

    public void setAddGroup(boolean addGroup) {
        this.addGroup = addGroup;
    }

    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show up here.
     */
    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers;
    }

    /**
     * The name to show: the stored name, else first and last name, else the display number, else
     * the first number.
     */
    public String getDisplayName() {
        // TextUtils.isEmpty treats null and "" alike, so an empty stored name falls through to the
        // first and last names.
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        // Null parts become "" and trim drops the joining space. For example, firstName "Ann" with
        // lastName null gives "Ann", and both null give "", which falls through to the numbers.
        String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        if (!full.isEmpty()) {
            return full;
        }
        if (!TextUtils.isEmpty(displayNumber)) {
            return displayNumber;
        }
        // Only the first entry is used, whatever kind of number it is.
        if (numbers != null && !numbers.isEmpty()) {
            return numbers.get(0).getNumber();
        }
        return "";
    }

    /**
     * The stored name, else first and last name; empty when the contact has neither, so no number
     * is ever returned.
     */
    public String getDisplayNameWithoutNumber() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public List<ZangiNumber> getOnlyZangiNumbersList() {
        // A new list is built on each call and the contact's own list is not changed; a null
        // numbers list gives an empty result.
        List<ZangiNumber> out = new ArrayList<>();
        if (numbers != null) {
            for (ZangiNumber n : numbers) {
                if (n.isZangi()) {
                    out.add(n);
                }
            }
        }
        return out;
    }

    public boolean isAnyNotFavoriteNumber() {
        if (numbers != null) {
            for (ZangiNumber n : numbers) {
                // Returns true at the first number that is not a favorite. No numbers, or a null
                // list, gives false.
                if (!n.isFavorite()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when one of the numbers is the signed-in user's own number.
     */
    public boolean isMe() {
        String me = Identity.INSTANCE.getUsername();
        if (TextUtils.isEmpty(me) || numbers == null) {
            return false;
        }
        // The plus sign is removed before each number is compared exactly with getFullNumber, so a
        // username "+123" matches a full number "123". An empty or missing username never matches.
        me = me.replace("+", "");
        for (ZangiNumber n : numbers) {
            if (me.equals(n.getFullNumber())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MediaType getType() {
        return MediaType.ZANGI_CONTACT;
    }

    @Override
    public int compareTo(ZangiContact other) {
        // Case-insensitive, so "anna" and "Anna" tie and the order falls to extId.
        int byName = getDisplayName().compareToIgnoreCase(other.getDisplayName());
        if (byName != 0) {
            return byName;
        }
        // A null extId sorts as 0, so it ties with an extId of 0 and sorts before positive ids.
        long a = extId == null ? 0 : extId;
        long b = other.extId == null ? 0 : other.extId;
        return Long.compare(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ZangiContact)) {
            return false;
        }
        ZangiContact other = (ZangiContact) o;
        // A null extId makes this false, so such a contact equals only itself, which the identity
        // check above catches.
        return extId != null && extId.equals(other.extId);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: equal extIds give equal hashes, and every contact with a null
        // extId hashes to 0.
        return extId == null ? 0 : extId.hashCode();
    }
}
