/*
 * Persists contact profiles in the user_profile table of the group database, keyed by a numeric id
 * that callers pass as a string. fromCursor turns rows into Profile objects, which cursorToList or
 * cursorToMap then collect. Single writes build ContentValues, while batches use a compiled
 * INSERT. insertAll checks each profile with findById and routes existing ones to update, so it
 * works as an upsert. Errors are logged and swallowed; the read methods then return null, the same
 * value they give when no row matches.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProfileDao {

    private final String orderBy = "id ASC";
    private final String tag = ProfileDao.class.getSimpleName();
    private Context context;

    /**
     * Projection shared by every query; fromCursor looks up each of these columns by name, so
     * every query must select them all.
     */
    public final String[] columns = { 
	    "id", "first_name", "last_name", "photo_hash","profile_state","cont_extid",
	};

    public ProfileDao(Context context) {
		this.context = context;
	}

    private Profile fromCursor(Cursor cursor) {
	final int illId = cursor.getColumnIndex("id");
	final int firstName = cursor.getColumnIndex("first_name");
	final int lastName = cursor.getColumnIndex("last_name");
	final int imgUrl = cursor.getColumnIndex("photo_hash");
	final int profState = cursor.getColumnIndex("profile_state");
	final int contExtId = cursor.getColumnIndex("cont_extid");

		Profile profArg = new Profile(cursor.getString(illId));
		profArg.setFirstName(cursor.getString(firstName));
		profArg.setLastName(cursor.getString(lastName));
		profArg.setImg(cursor.getString(imgUrl));
		profArg.setState(cursor.getInt(profState));
		profArg.setContExtId(cursor.getLong(contExtId));
	return profArg;
    }


    /**
     * Inserts one row whose id comes from idd rather than from pro. If idd does not parse as a
     * long, Long.valueOf throws inside toContentValues and the insert is dropped with only a log
     * entry.
     */
    public void insert3(Profile pro, String idd) {
		try {
			final SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
			db.insert("user_profile", null, toContentValues(pro,idd));

		} catch (Exception e) {
			AppLogger.logError(tag,"PROF_ILE " +e.getMessage());
		}
	}

		/**
		 * Batch upsert: new profiles go through one compiled statement inside one transaction. An
		 * exception thrown while binding or inserting skips setTransactionSuccessful, so
		 * endTransaction rolls back every insert of the batch. A null or empty collection is only
		 * logged.
		 */
		public void insertAll(Collection<Profile> profiles) {
			if (profiles == null || profiles.isEmpty()) {
				AppLogger.logError(tag,"PROF_ILE multiInsert on empty list");
				return;
			}
				SQLiteStatement statement = null;
				final SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
					try {
						String sql="INSERT INTO user_profile (id,first_name,last_name,photo_hash,profile_state,cont_extid) VALUES (?,?,?,?,?,?)";
						statement = db.compileStatement(sql);
						if (db.isOpen()) {
							db.beginTransaction();
							try {

							for (Profile profile : profiles) {
									// Profiles without a key are skipped, so the key checks below
									// always see a non-null key.
									if(profile == null || profile.getKey() == null) {
										continue;
									}
						// findById normalizes the key before matching, while the insert below
						// binds the raw key parsed as a long.
						Profile profile1 = findById(profile.getKey());
						if(profile1 != null) {
							update(profile,profile.getKey());
							continue;
						}

					statement.clearBindings();
					if (profile.getKey() != null) {
						// A key that is not a decimal long throws NumberFormatException, which
						// leaves the loop before the transaction is marked successful.
						statement.bindLong(1, Long.parseLong(profile.getKey()));
					} else statement.bindNull(1);
					if (profile.getFirstName() != null) {
						statement.bindString(2, profile.getFirstName());
					} else statement.bindNull(2);
					if (profile.getLastName() != null) {
						statement.bindString(3, profile.getLastName());
					} else statement.bindNull(3);
					if (profile.getImg() != null) {
						statement.bindString(4, profile.getImg());
					} else statement.bindNull(4);
					statement.bindLong(5, profile.getState());
					if (profile.getContExtId() != null) {
						statement.bindLong(6, profile.getContExtId());
					} else statement.bindNull(6);

					statement.executeInsert();
							}
							db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}
						}

					} catch (Exception e) {
						AppLogger.logError(tag,"PROF_ILE " + e.getMessage(), e);

					} finally {
						if (statement != null) {
							statement.close();
						}
					}
				}
    /**
     * Maps a profile to all six columns but takes the id from the separate argument; Long.valueOf
     * throws on null or non-numeric text.
     */
    private ContentValues toContentValues(Profile data, String id) {
	ContentValues values = new ContentValues();
		values.put("id", Long.valueOf(id));
		values.put("first_name", data.getFirstName());
		values.put("last_name", data.getLastName());
		values.put("photo_hash", data.getImg());
		values.put("profile_state", data.getState());
		values.put("cont_extid", data.getContExtId());
	return values;
    }

    /**
     * Overwrites every column except id for the row matching id, which is bound as a selection
     * argument. A missing row is left absent; nothing is inserted.
     */
    public void update(Profile data, String id) {
		try {
			final SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);

			ContentValues cv = new ContentValues();
			cv.put("first_name", data.getFirstName());
			cv.put("last_name", data.getLastName());
			cv.put("photo_hash", data.getImg());
			cv.put("profile_state", data.getState());
			cv.put("cont_extid", data.getContExtId());

			db.update("user_profile", cv, "id=?", new String[]{id});
		} catch (Exception e) {
			AppLogger.logError(tag,"PROF_ILE " +e.getMessage());
		}
	}

	/**
	 * Looks up one profile after passing the key through PhoneUtils.normalizeNumber. Only the
	 * first matching row is read, and null means no row, no database or an error.
	 */
	public Profile findById(String number) {
		String _number = PhoneUtils.normalizeNumber(number);
		String where = "(id = ?)";
		Profile profile = null;
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
			if (db == null) {
				return profile;
			}
			cursor = db.query("user_profile", columns, where, new String[]{_number}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					profile = fromCursor(cursor);
				}
			}
		} catch (Exception e) {
			AppLogger.logError(tag, e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return profile;
	}

	/**
	 * Returns the number of deleted rows, or 0 when the database is unavailable, nothing matched
	 * or the delete failed. The id is matched as given, without normalization.
	 */
	public int delete(String id) {
		int affected = 0;
		try {
			final SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);

			if (db != null) {
				affected = db.delete("user_profile", "(id = ?)", new String[]{id});
			}

		} catch (Exception e) {
			AppLogger.logError(tag,"PROF_ILE " + e.getMessage());
		}

		return affected;
	}

	/**
	 * Returns the rows that pass the filter, or null when there is no database, no row or an
	 * error, so callers must check for null rather than for an empty list.
	 */
	public List<Profile> getAll() {
		List<Profile> list = null;
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
			if (db == null) {
				return null;
			}

			cursor = db.query("user_profile", columns, "(profile_state <>  + 2 OR profile_state <>  + 2)", null, null, null, null);
			list = cursorToList(cursor);
			return list;
		} catch (Exception e) {
			AppLogger.logError(tag, "filed to get all profiles" + e.getMessage());
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * Prefix search: name gets a trailing %, so "Jo" matches a first name John, a last name Jones,
	 * or combined "first last" text starting with Jo. When contain is set, the id is also matched
	 * against the same prefix.
	 */
	public Map<Long, Profile> searchByName(String name, boolean contain) {
		Map<Long, Profile> list = null;
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
			if (db == null) {
				return null;
			}
			String pattern = name + "%";
			String where = "";
			String[] args;
			if(contain) {
				where = "(first_name|| ' ' ||last_name like ?  or id like ?  or first_name like ?  or last_name like ? )";
				args = new String[]{pattern, pattern, pattern, pattern};
			} else {
				where = "(first_name|| ' ' ||last_name like ?  or first_name like ?  or last_name like ? )";
				args = new String[]{pattern, pattern, pattern};
			}
			cursor = db.query("user_profile", columns, where, args, null, null, null);
			// Results are keyed by cont_extid in ascending order, so profiles that share a
			// cont_extid collapse to the last one read.
			list = cursorToMap(cursor);
			return list;
		} catch (Exception e) {
			AppLogger.logError(tag, "filed to get all profiles by extId" + e.getMessage());
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}



	/**
	 * Exact match on id using the number as given, without normalization; returns every matching
	 * row, or null when none match.
	 */
	public List<Profile> searchByNumber(String _number) {
	List<Profile> list = null;
	Cursor cursor = null;
	try {

	    final SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);

	    if (db == null) {
		return null;
	    }

	    String where = "(id = ? )";
	    cursor = db.query("user_profile", columns, where, new String[]{_number}, null, null, null);

	    list = cursorToList(cursor);
	    return list;
	} catch (Exception e) {
	    AppLogger.logError(tag, "searchProfileByNumber _number = " + _number + " Exception = " + e.toString());
	    return null;
	} finally {
	    if (cursor != null) {
			cursor.close();
	    }
	}
    }

	/**
	 * Walks the cursor from its first row; a null or empty cursor gives null, not an empty list.
	 */
	private List<Profile> cursorToList(Cursor myCursor) {
		List<Profile> list = null;
		if (myCursor != null && myCursor.moveToFirst()) {
			list = new ArrayList<Profile>();

			while (!myCursor.isAfterLast()) {
				Profile item = fromCursor(myCursor);
				list.add(item);
				myCursor.moveToNext();
			}
		}
		return list;
	}
	private Map<Long, Profile> cursorToMap(Cursor myCursor) {
		Map<Long, Profile> list = null;
		if (myCursor != null && myCursor.moveToFirst()) {
			list = new TreeMap<Long, Profile>();

			while (!myCursor.isAfterLast()) {
				Profile item = fromCursor(myCursor);
				list.put(item.getContExtId(), item);
				myCursor.moveToNext();
			}
		}
		return list;
	}


}
