package com.zalrebex.zangi.core.model.contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One row of the contacts list. Its item view type tells the row kind: 0 contact, 1 favorite,
 * 2 letter header, 5 "not found" search row, 6 favorites header, 7 invite row, 8 add-to-favorites
 * row. Sorted sets order rows as: favorites header, favorites, add-to-favorites, invite, then
 * letter sections (header first, then its contacts by name). Headers of the same letter compare
 * equal.
 */
public class ContactWrapper implements Comparable<ContactWrapper> {

    /**
     * Starts at 0, a contact row. Each kind setter overwrites it, so the last setter called
     * decides the row kind.
     */
    private int itemViewType;
    private ZangiContact contactObj;
    private ZangiContact favoriteObj;
    private String sectionType;
    private String notFinded;
    private ContactWrapper letterContactWrapper;
    /**
     * Final and handed out by reference; callers fill the section through the returned list.
     */
    private final List<ContactWrapper> contactWrappers = new ArrayList<>();

    public int getItemViewType() {
        return itemViewType;
    }

    public ZangiContact getContactObj() {
        return contactObj;
    }

    public void setContactObj(ZangiContact contactObj) {
        this.contactObj = contactObj;
        this.itemViewType = 0;
    }

    public ZangiContact getFavoriteObj() {
        return favoriteObj;
    }

    public void setFavoriteObj(ZangiContact favoriteObj) {
        this.favoriteObj = favoriteObj;
        this.itemViewType = 1;
    }

    public String getSectionType() {
        return sectionType;
    }

    /** Makes this row the header of the letter section. */
    public void setSectionType(String sectionType) {
        this.sectionType = sectionType;
        this.itemViewType = 2;
    }

    public String getNotFinded() {
        return notFinded;
    }

    public void setNotFinded(String notFinded) {
        this.notFinded = notFinded;
        this.itemViewType = 5;
    }

    public void setSubListFavorite() {
        itemViewType = 6;
    }

    public void setSubListInvite() {
        itemViewType = 7;
    }

    public void setFavoriteDivider() {
        itemViewType = 8;
    }

    public ContactWrapper getLetterContactWrapper() {
        return letterContactWrapper;
    }

    public void setLetterContactWrapper(ContactWrapper letterContactWrapper) {
        this.letterContactWrapper = letterContactWrapper;
    }

    /** The contact rows of this letter section. */
    public List<ContactWrapper> getContactWrappers() {
        return contactWrappers;
    }

    /** How many rows of this section hold a Zangi contact. */
    public int getInternalContactWrappersSize() {
        int count = 0;
        for (ContactWrapper w : contactWrappers) {
            // Only contact rows count; favorite rows in the list are skipped.
            if (w.contactObj != null && w.contactObj.isZangi()) {
                count++;
            }
        }
        return count;
    }

    public Long getExtId() {
        // The contact takes precedence over the favorite.
        ZangiContact c = contactObj != null ? contactObj : favoriteObj;
        return c == null ? null : c.getExtId();
    }

    /** The letter for a header, else the contact's display name; "" for the other rows. */
    public String getRealName() {
        if (itemViewType == 2) {
            return sectionType == null ? "" : sectionType;
        }
        ZangiContact c = contactObj != null ? contactObj : favoriteObj;
        return c == null ? "" : c.getDisplayName();
    }

    public String getName() {
        return getRealName();
    }

    /**
     * Lower ranks sort first. Letter headers, contacts and "not found" rows all share rank 4.
     */
    private int rank() {
        switch (itemViewType) {
            case 6: return 0;
            case 1: return 1;
            case 8: return 2;
            case 7: return 3;
            default: return 4;
        }
    }

    private String letter() {
        if (itemViewType == 2) {
            return getRealName();
        }
        String name = getRealName();
        // The first UTF-16 unit, upper-cased in the default locale, which setLocale changes:
        // "anna" gives "A".
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    @Override
    public int compareTo(ContactWrapper o) {
        int r = Integer.compare(rank(), o.rank());
        // Within ranks 0, 2 and 3, all rows compare equal, so a sorted set keeps only one row of
        // each.
        if (r != 0 || rank() == 0 || rank() == 2 || rank() == 3) {
            return r;
        }
        // A "not found" row has the name "", so it sorts before every letter section.
        if (rank() == 4) {
            r = letter().compareTo(o.letter());
            if (r != 0) {
                return r;
            }
            boolean header = itemViewType == 2, otherHeader = o.itemViewType == 2;
            if (header || otherHeader) {
                // A header sorts before its letter's contacts; two headers of the same letter are
                // equal.
                return header == otherHeader ? 0 : (header ? -1 : 1);
            }
        }
        // Favorites, and contacts of the same letter, are ordered by name, ignoring case.
        r = getRealName().compareToIgnoreCase(o.getRealName());
        if (r != 0) {
            return r;
        }
        Long a = getExtId(), b = o.getExtId();
        // A null ext id counts as 0. Equal names and ids compare equal, so a sorted set keeps only
        // one.
        return Long.compare(a == null ? 0 : a, b == null ? 0 : b);
    }
}
