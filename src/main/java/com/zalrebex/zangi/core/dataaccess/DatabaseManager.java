package com.zalrebex.zangi.core.dataaccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;
import java.util.TreeSet;

/**
 * The app-wide database that does not depend on the signed-in user: the stored sign-ins (users)
 * and the country list (countries), which is filled on creation with every region the phone
 * number library knows, its English name and its calling code.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static DatabaseManager instance;

    private DatabaseManager(Context context) {
        // onCreate runs only when the file is first made; an existing install never runs it again.
        super(context, "links.db", null, 1);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity.
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, user_password TEXT, is_generated_password INT, user_country TEXT);");
        db.execSQL("CREATE TABLE countries (id INTEGER PRIMARY KEY AUTOINCREMENT, iso TEXT, title TEXT, code INT);");
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // All inserts in one transaction: one commit instead of one for each row, and on an
        // exception none are kept.
        db.beginTransaction();
        try {
            // TreeSet sorts the region codes, so ids follow ISO code order.
            for (String iso : new TreeSet<>(util.getSupportedRegions())) {
                ContentValues values = new ContentValues();
                values.put("iso", iso);
                // English names whatever the device language; a code with no known name gives the
                // code back.
                values.put("title", new Locale("", iso).getDisplayCountry(Locale.ENGLISH));
                // The calling code without a plus: 44 for GB.
                values.put("code", util.getCountryCodeForRegion(iso));
                db.insert("countries", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
