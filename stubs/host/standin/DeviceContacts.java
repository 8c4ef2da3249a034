package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone's address book, the system contacts provider (authority
 * {@code com.android.contacts}), which Robolectric lacks: contacts and their phone numbers in an
 * in-memory SQLite database, answering the queries the app makes, with the platform's column
 * names. It serves Contacts (with their photo), Data, Data/phones and PhoneLookup, whose filter
 * matches numbers loosely as a phone does: "+15551234567" finds "(555) 123-4567".
 * <p>
 * The device registers it at boot ({@link Device#contacts}); the start fills it from a file
 * ({@link #load}), tests with {@link #add}.
 */
public class DeviceContacts extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final int DATA = 4;
    private static final int PHONES = 5;
    private static final int PHONE_LOOKUP = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    /** A phone number's digits match another's when equal, or when the longer ends with the shorter of 7 or more. */
    private static final String LOOSE_MATCH = "(digits = ? OR (length(digits) >= 7 AND length(?) >= 7"
            + " AND (digits LIKE '%' || ? OR ? LIKE '%' || digits)))";

    private SQLiteDatabase db;

    /** Registers an empty address book on this device, as the system's contacts provider. */
    static DeviceContacts install() {
        return Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                        + " display_name TEXT, display_name_alt TEXT, sort_key TEXT,"
                        + " starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, photo BLOB)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " mimetype TEXT, is_primary INTEGER DEFAULT 0, data1 TEXT, data2 INTEGER,"
                        + " data3 TEXT, data4 TEXT, digits TEXT)");
                db.execSQL("CREATE VIEW contacts AS SELECT c._id AS _id, lookup, display_name,"
                        + " display_name_alt, sort_key, starred, times_contacted,"
                        + " EXISTS (SELECT 1 FROM data d WHERE d.contact_id = c._id AND d.mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
                        + " CASE WHEN photo IS NULL THEN NULL ELSE '" + ContactsContract.Contacts.CONTENT_URI
                        + "/' || c._id || '/photo' END AS photo_uri,"
                        + " CASE WHEN photo IS NULL THEN NULL ELSE '" + ContactsContract.Contacts.CONTENT_URI
                        + "/' || c._id || '/photo' END AS photo_thumb_uri FROM raw c");
                db.execSQL("CREATE VIEW data_view AS SELECT d._id AS _id, contact_id, mimetype, is_primary,"
                        + " data1, data2, data3, data4, digits, lookup, display_name, display_name_alt,"
                        + " sort_key, starred, times_contacted, has_phone_number, photo_uri, photo_thumb_uri"
                        + " FROM data d JOIN contacts c ON c._id = d.contact_id");
                // PhoneLookup's _id is the contact's; its number columns are the matched phone's.
                db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, lookup, display_name,"
                        + " starred, times_contacted, has_phone_number, photo_uri, photo_thumb_uri,"
                        + " data1 AS number, data2 AS type, data3 AS label, data4 AS normalized_number, digits"
                        + " FROM data_view WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /**
     * Adds a contact with its phone numbers, each "number" (mobile) or "number type" with type
     * mobile, home, work or other, e.g. "(201) 555-0101 work". Returns the contact's id.
     */
    public long add(String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        int space = name.lastIndexOf(' ');
        contact.put("display_name_alt", space < 0 ? name : name.substring(space + 1) + ", " + name.substring(0, space));
        contact.put("sort_key", name);
        long id = db.insert("raw", null, contact);
        contact.clear();
        contact.put("lookup", "lookup" + id);
        db.update("raw", contact, "_id = ?", new String[]{String.valueOf(id)});
        Pattern typed = Pattern.compile("(.*?)\\s+(mobile|home|work|other)");
        for (String number : numbers) {
            Matcher m = typed.matcher(number.trim());
            String type = m.matches() ? m.group(2) : "mobile";
            String raw = m.matches() ? m.group(1) : number.trim();
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            phone.put("data1", raw);
            phone.put("data2", type.equals("home") ? Phone.TYPE_HOME : type.equals("work") ? Phone.TYPE_WORK
                    : type.equals("other") ? Phone.TYPE_OTHER : Phone.TYPE_MOBILE);
            phone.put("data4", e164(raw));
            phone.put("digits", raw.replaceAll("\\D", ""));
            db.insert("data", null, phone);
        }
        changed();
        return id;
    }

    /** Marks a contact as a favourite, and how often the user has contacted it. */
    public void setUsage(long id, boolean starred, int timesContacted) {
        ContentValues values = new ContentValues();
        values.put("starred", starred ? 1 : 0);
        values.put("times_contacted", timesContacted);
        db.update("raw", values, "_id = ?", new String[]{String.valueOf(id)});
        changed();
    }

    /** Gives a contact a photo (encoded image bytes). */
    public void setPhoto(long id, byte[] image) {
        ContentValues values = new ContentValues();
        values.put("photo", image);
        db.update("raw", values, "_id = ?", new String[]{String.valueOf(id)});
        changed();
    }

    /**
     * Adds the contacts of a file, one a line: {@code name | numbers, comma-separated | times
     * contacted | starred}, the last two optional; blank lines and lines starting with # are skipped.
     */
    public void load(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|");
            long id = add(fields[0].trim(), fields.length > 1 ? fields[1].split(",") : new String[0]);
            int times = fields.length > 2 && !fields[2].trim().isEmpty() ? Integer.parseInt(fields[2].trim()) : 0;
            boolean starred = fields.length > 3 && fields[3].trim().equals("starred");
            setUsage(id, starred, times);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where = null;
        String[] whereArgs = new String[0];
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT:
                table = "contacts";
                where = "_id = ?";
                whereArgs = new String[]{uri.getLastPathSegment()};
                break;
            case CONTACT_PHOTO:
                table = "(SELECT _id, photo AS data15 FROM raw WHERE photo IS NOT NULL)";
                where = "_id = ?";
                whereArgs = new String[]{uri.getPathSegments().get(1)};
                break;
            case DATA:
                table = "data_view";
                break;
            case PHONES:
                table = "data_view";
                where = "mimetype = ?";
                whereArgs = new String[]{Phone.CONTENT_ITEM_TYPE};
                break;
            case PHONE_LOOKUP:
                table = "phone_lookup";
                String digits = uri.getLastPathSegment().replaceAll("\\D", "");
                where = LOOSE_MATCH;
                whereArgs = new String[]{digits, digits, digits, digits};
                break;
            default:
                return null;
        }
        if (selection != null && !selection.isEmpty()) {
            where = where == null ? selection : where + " AND (" + selection + ")";
        }
        String[] args = whereArgs;
        if (selectionArgs != null) {
            args = new String[whereArgs.length + selectionArgs.length];
            System.arraycopy(whereArgs, 0, args, 0, whereArgs.length);
            System.arraycopy(selectionArgs, 0, args, whereArgs.length, selectionArgs.length);
        }
        Cursor cursor = db.query(table, projection, where, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    /** The number in E.164 form for the device's country, as the platform's normalized number. */
    private static String e164(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(number, Locale.getDefault().getCountry()), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The app only reads the address book");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app only reads the address book");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app only reads the address book");
    }
}
