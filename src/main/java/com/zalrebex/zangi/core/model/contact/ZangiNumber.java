/*
 * Represents one phone number or email entry linked to contacts and conversations, built from a
 * database Cursor, from a Parcel or by Jackson. Identity is loose: equals and compareTo treat two
 * entries as the same when their full numbers, raw numbers or emails match. The full number is
 * stored without a leading plus. When it is missing, getFullNumber derives it from the raw number
 * on first call and caches it. Fields marked JsonIgnore, such as the contact and conversation
 * sets, last activity and status, are left out of JSON.
 */
package com.zalrebex.zangi.core.model.contact;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.util.MediaItem;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

/**
 * Jackson leaves out the email property when both writing and reading JSON, even though the class
 * has a getter and setter for it.
 */
@JsonIgnoreProperties(value = { "email" })
public class ZangiNumber implements Parcelable, MediaItem, Serializable, Comparable<ZangiNumber> {
	
	// Database row id, filled from the Cursor's id column; it is not written to the Parcel, and
	// its accessors keep it out of JSON.
	private long id;

	@JsonIgnore
	private String name;
	
    private String number;
    private String email;
    private String fullNumber;
    private String label;	
	// Boxed, so an unset value reads as null; isFavorite and isSyncProfile turn null into false.
	private Boolean favorite;
	private Boolean syncProfile;
    private boolean zangi;
    private long contactExtId;
    
    @JsonIgnore
    private transient long lastActivity;
    // Status starts at -1 until setStatus runs; it is transient, like lastActivity, so neither
    // survives Java serialization.
    @JsonIgnore
    private transient int status = -1;
     
    private Profile profile;

    // Both sets start empty, so addContact and addConversation work without calling a setter
    // first.
    @JsonIgnore
	private HashSet<ZangiContact> contacts = new HashSet<ZangiContact>();
    @JsonIgnore
    private HashSet<Conversation> conversations = new HashSet<Conversation>();
    
    public boolean isSyncProfile() {
		return syncProfile == null ? false : syncProfile.booleanValue();
	}
    
    public void setSyncProfile(boolean value) {
		this.syncProfile = value;
	}
    
    public ZangiNumber() {
    }

    // Reads one row by column name. The three flags are true only when the column holds exactly 1,
    // so 0 or 2 both read as false.
    public ZangiNumber(Cursor cursor) {
		setId(cursor.getLong(cursor.getColumnIndex("id")));
		setNumber(cursor.getString(cursor.getColumnIndex("display_number")));
        String email = cursor.getString(cursor.getColumnIndex("display_email"));
        setEmail(email);
		// Goes through setFullNumber, so a leading plus in the stored value is dropped here.
		setFullNumber(cursor.getString(cursor.getColumnIndex("e164number")));
		setLabel(cursor.getString(cursor.getColumnIndex("label")));
		setContactExtId(cursor.getLong(cursor.getColumnIndex("contact_id")));
		setZangi(cursor.getInt(cursor.getColumnIndex("is_zangi")) == 1);
		setFavorite(cursor.getInt(cursor.getColumnIndex("is_favorite")) == 1);
		setSyncProfile(cursor.getInt(cursor.getColumnIndex("is_syncProfile")) == 1);
	}
    
    public ZangiNumber(Parcel parcel) {
	    readFromParcel(parcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	// Reads in the order writeToParcel writes: number, full number, label, then the favorite,
	// sync-profile and zangi flags; id, email, contact id and profile keep their defaults.
	private void readFromParcel(Parcel parcel) {
		number = parcel.readString();
		fullNumber = parcel.readString();
		label = parcel.readString();
		favorite = parcel.readInt() == 0? false:true;
		syncProfile = parcel.readInt() == 0? false:true;
		zangi = parcel.readInt() == 0? false:true;
	}

	// Writes only the three strings and three flags as 1 or 0; a null favorite or sync-profile is
	// written as 0.
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(number);
		dest.writeString(fullNumber);
        dest.writeString(label);
        dest.writeByte((byte) (favorite != null && favorite ? 1 : 0));
        dest.writeByte((byte) (syncProfile != null && syncProfile ? 1 : 0));
        dest.writeByte((byte) (zangi ? 1 : 0));
	}
	
	// Fills the full number from the raw number using PhoneUtils.stripPlusSign with the current
	// zip code. If that returns null it falls back to the raw number, and it caches the result in
	// the field. It returns null when both are null.
	public String getFullNumber() {
		if (fullNumber == null) {
			if (number != null) {
				String zip = PhoneUtils.getZipCode();
				fullNumber = PhoneUtils.stripPlusSign(number, zip, false);
                if (fullNumber == null) {
                    fullNumber = number;
                }
			}
		}
        return fullNumber;
	}

	// Picks the identity string: a non-empty email first, then the stored full number, then an
	// empty string. It reads the field directly, so a full number not yet derived by getFullNumber
	// is skipped; for example, with email and fullNumber both null it returns "" even when number
	// is set.
	public String getKey() {
		if (email == null || email.equals("")) {
			if (fullNumber != null) {
				return fullNumber;
			}
			return "";
		}
		return email;
	}
	
	public String getNumber() {
		return number;
	}

    @JsonIgnore
	public boolean isHaveEmail() {
		return !TextUtils.isEmpty(email);
	}
    
    // Returns the stored field as it is, without the derivation getFullNumber performs.
    @JsonIgnore
    public String getE164Number() {
		return fullNumber;
	}
	
	// Drops every '+' when the value starts with one, so "+37499123456" becomes "37499123456";
	// null, or a value with no leading plus, is kept unchanged.
	public void setFullNumber(String fullNumber) {
        this.fullNumber = fullNumber != null && fullNumber.startsWith("+") ? fullNumber.replace("+", "") : fullNumber;
	}
	
	public void setNumber(String number) { 
		this.number = number;
	}
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public boolean isFavorite() {
		return favorite == null ? false : favorite.booleanValue();
	}

	public void setFavorite(Boolean favorite) {
		this.favorite = favorite;
	}
	
	public boolean isZangi() {
		return zangi;
	}

	public void setZangi(boolean isZangi) {
		zangi = isZangi;
	}

	@JsonIgnore
	public long getContactExtId() {
		return contactExtId;
	}
	
	@JsonIgnore
	public void setContactExtId(long contactExtId) {
		this.contactExtId = contactExtId;
	}

	@JsonIgnore
	public long getId() {
		return id;
	}

	@JsonIgnore
	public void setId(long id) {
		this.id = id;
	}
	
	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
	
	// Matches only the raw number field by exact equality, not the full number or email; a null
	// list or null number gives false.
	public static boolean hasNumber(List<ZangiNumber> numbers,String number) {
		if (numbers == null || number == null) {
			return false;
		}
		for (ZangiNumber n:numbers) {
			if (number.equals(n.getNumber())) {
				return true;
			}
		}
		return false;
	}

	// Returns 0 when both sides have a non-empty value for full number, raw number or email and
	// any one of those pairs is equal, checked in that order; otherwise it orders by getKey.
	// Example: the full numbers differ but both raw numbers are "099123456", so it returns 0.
	@Override
	public int compareTo(ZangiNumber arg0) {
		if (!TextUtils.isEmpty(arg0.fullNumber) && !TextUtils.isEmpty(this.fullNumber)) {
			if (arg0.fullNumber.equals(this.fullNumber)) {
				return 0;
			}
		}
		if (!TextUtils.isEmpty(arg0.number) && !TextUtils.isEmpty(this.number)) {
			if (arg0.number.equals(this.number)) {
				return 0;
			}
		}
		if (!TextUtils.isEmpty(arg0.email) && !TextUtils.isEmpty(this.email)) {
			if (arg0.email.equals(this.email)) {
				return 0;
			}
		}
		return getKey().compareTo(arg0.getKey());
	}

	// Checks full number, then raw number, then email; a pair counts only when both values are
	// non-empty. It matches when the other's value contains this one's: "37499123456" contains
	// "99123456", so that call is true while the reverse call is false.
	@Override
	public boolean equals(Object o) {
		if (o instanceof ZangiNumber) {
			ZangiNumber zn = (ZangiNumber)o;
			if (!TextUtils.isEmpty(zn.fullNumber) && !TextUtils.isEmpty(this.fullNumber)) {
				if (zn.fullNumber.contains(this.fullNumber)) {
					return true;
				}
			}
			if (!TextUtils.isEmpty(zn.number) && !TextUtils.isEmpty(this.number)) {
				if (zn.number.contains(this.number)) {
					return true;
				}
			}
			if (!TextUtils.isEmpty(zn.email) && !TextUtils.isEmpty(this.email)) {
				if (zn.email.contains(this.email)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// equals matches a number, full number or email that holds the other's, so only one hash
		// for every entry agrees with it.
		int result = 200;
		return result;
	}

	@Override
	@JsonIgnore
	public MediaType getType() {
		return MediaType.ZANGI_NUMBER;
	}
	
	@JsonIgnore
	public void setName(String name) {
		this.name = name;
	}

	@JsonIgnore
	public String getName() {
		return name;
	}
	
	@JsonIgnore
	public long getLastActivity() {
		return lastActivity;
	}

	@JsonIgnore
	public void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}

	@JsonIgnore
	public int getStatus() {
		return status;
	}

	@JsonIgnore
	public void setStatus(int status) {
		this.status = status;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@JsonIgnore
	public HashSet<ZangiContact> getContacts() {
		return contacts;
	}

	@JsonIgnore
	public void setContacts(HashSet<ZangiContact> contacts) {
		this.contacts = contacts;
	}
	
	@JsonIgnore
	public void addContact(ZangiContact contact) {
		this.contacts.add(contact);
	}

	// Removes the first contact with an equal ext id and then stops. Breaking right after the
	// removal keeps the for-each loop from going on over a set it has just changed, which would
	// throw ConcurrentModificationException.
	@JsonIgnore
	public void removeContact(ZangiContact contact) {
		for (ZangiContact con : this.contacts) {
			if (con.getExtId().equals(contact.getExtId())) {
				this.contacts.remove(con);
				break;
			}
		}
	}
	
    @JsonIgnore
	public HashSet<Conversation> getConversations() {
		return conversations;
	}

    @JsonIgnore
	public void setConversations(HashSet<Conversation> conversations) {
		this.conversations = conversations;
	}

    @JsonIgnore
	public void addConversation(Conversation conversation) {
		this.conversations.add(conversation);
	}
	
	// Builds a display name for a number. It tries the contact cache first, using first name, a
	// space and last name, or the last name alone when the first name is empty. It then tries the
	// profile's display name, then defaultValue, and finally "+" followed by the number.
	@JsonIgnore
	public static String getNumberName(String number, String defaultValue) {
		
		String name = null;
		
		ZangiContact contact = Engine.getInstance().getServicesI().getContactCache().getContactByNumber(number, defaultValue);
		if (contact != null) {
			name = contact.getFirstName();
			if (name == null || name.equals("")) {
				name = contact.getLastName();
			} else {
				name = name + " " + contact.getLastName();
			}
		}
		if (name == null || name.equals("")) {
			Profile profile = Engine.getInstance().getServicesN().getProfile(number);
			if (profile != null) {
				name = profile.getDisplayName();
			}
		}
		if (name == null || name.equals("")) {
			name = defaultValue;
			if (name == null || name.equals("")) {
				name = "+" + number;
			}
		}
		return name;
	}

	// Rebuilds instances through the Parcel constructor, so fields that readFromParcel skips keep
	// their defaults.
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ZangiNumber createFromParcel(Parcel in) {
            return new ZangiNumber(in);
        }

        @Override
        public ZangiNumber[] newArray(int size) {
            return new ZangiNumber[size];
        }
    };
}
