/*
 * Resolves phone numbers to device contacts, builds avatar bitmaps for conversation tiles, and
 * stores shared-preference timestamps that throttle contact uploads and fetches. Name lookups go
 * through lookupNativeContact, which answers the built-in Jane number without a query.
 * getSenderTile picks an avatar by trying a group tile, Jane's avatar, the contact photo, an
 * initials tile and finally a person icon, in that order. The group and anonymous tiles share one
 * drawing path: a green circle scaled to the tile width with a shrunken white person icon on top.
 */
package com.elberen.walle.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.TextView;

import com.elberen.walle.R;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.widgets.RoundedImageView;

import java.io.IOException;
import java.io.InputStream;

import org.joda.time.DateTime;

public class AddressBookUtils {
    private static final String TAG = AddressBookUtils.class.getSimpleName();

    /**
     * isJane compares this by exact string equality, so the same number in another format is not
     * treated as Jane.
     */
    public final static String JANE_FROM_WALLE = "+15555550100";

    private AddressBookUtils() {
        // Do nothing
    }

    /**
     * Convert an iterable of phones to a string of "names". If the "name" isn't found, we use the phone instead.
     *
     * @return A string like "Bob, Alice, Edward"
     */
    public static String convertMembersToNames(Context context, String... members) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;

        // A null context returns an empty string before any lookup.
        if (context == null) return "";

        String me = context.getString(R.string.me);
        String meContact = context.getString(R.string.me_contact);

        for (String m : members) {
            String name;
            String fullName = lookupContactName(context, m);
            // Only the first word of a multi-word contact name is kept: "Ann Lee" gives "Ann",
            // while "Cher" stays whole. A number with no contact is shown as the number itself.
            if(fullName != null) {
                String[] names = fullName.split(" ");
                name = names.length > 1 ? names[0] : fullName;
            }else{
                name = m;
            }
            // lookupContactName turns the user's own number into the "me" string, so this check
            // drops the user from the list: the user plus Ann yields just "Ann".
            if (!name.equals(me) && !name.equals(meContact)) {
                if (isFirst) {
                    sb.append(name);
                    isFirst = false;
                } else {
                    sb.append(", ");
                    sb.append(name);
                }
            }
        }

        return sb.toString();
    }

    /**
     * lookup up a NativeContact by phone number
     */
    public static NativeContact lookupNativeContact(Context c, String phoneNumber) {
        NativeContact contact = null;
        // Jane is answered without a query, using id -1, an empty lookup key and a resource URI
        // for the bundled avatar.
        if (AddressBookUtils.isJane(phoneNumber)) {
            return new NativeContact(-1, "", c.getString(R.string.contact_name_jane),
                MediaUtils.getResourceUriForDrawable(c, R.drawable.avatar_jane));
        }

        try {
            // define the columns I want the query to return
            final String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_URI
            };
            // encode the phone number and build the filter URI
            Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
            // PhoneLookup's filter URI matches the number against stored phone numbers. Only the
            // first row is used, and its four columns are read by position in projection order.
            Cursor contacts = c.getContentResolver().query(
                lookupUri, // filter condition
                projection, // id, lookup key, name and photo URI
                null, // no "where clause" is needed
                null, // no "where clause" is needed
                null); // no need to sort
            if (contacts != null) {
                if (contacts.moveToFirst()) {
                    contact = new NativeContact(contacts.getLong(0),
                        contacts.getString(1), contacts.getString(2),
                        contacts.getString(3));
                }
                contacts.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "phoneNumber: " + phoneNumber, e);
        }
        return contact;
    }

    public static boolean isJane(String phoneNumber) {
        return JANE_FROM_WALLE.equals(phoneNumber);
    }

    public static String lookupContactName(Context c, String phoneNumber) {
        return lookupContactName(c, phoneNumber, null);
    }

    public static String lookupContactName(Context c, String phoneNumber, NativeContact contact) {
        String name = null;

        // phoneNumber must not be null here. The user's own number yields the "me" string without
        // a query. A contact passed in by the caller is used instead of a fresh lookup.
        if (phoneNumber.equals(OperationUtils.getPhoneNumber(c))) {
            name = c.getString(R.string.me);
        } else {
            if (contact == null) {
                contact = lookupNativeContact(c, phoneNumber);
            }
            if (contact != null) {
                name = contact.getDisplayName();
            }
        }
        return name;
    }

    /**
     * Each fallback runs only while pic is still null, so the earliest source that yields a bitmap
     * wins. For a group conversation the count tile is always built and used.
     */
    public static Bitmap getSenderTile(Context c, String phoneNumber, String name,
                                       int convMembers, boolean isRound, int width, int height) {
        Bitmap pic = null;

        //if multiple users case
        if (convMembers > 1) {
            pic = getImageForMultipleUsersCase(c, convMembers, width, height);
        }

        //special case for jane
        if (pic == null && AddressBookUtils.isJane(phoneNumber)) {
            pic = getJaneAvatar(c);
        }

        //get the profile pic from the phone's address book
        if (pic == null && c != null && phoneNumber != null && !phoneNumber.isEmpty()) {
            pic = getProfilePic(c, phoneNumber);
        }

        //create an image with the initials of the contact
        if (pic == null && name != null) {
            pic = getInitialsTile(c, name, width, height);
        }

        //if all else fails - have a green tile with a person icon
        if (pic == null) {
            pic = getAnonymousIcon(c, width, height);
        }

        if (pic != null && isRound) {
            // The crop size comes from the bitmap's own width. For the initials tile, that is the
            // circle drawable's size rather than the requested width.
            pic = RoundedImageView.getCroppedBitmap(pic, pic.getWidth());
        }

        return pic;
    }

    private static Bitmap getJaneAvatar(Context c) {
        return BitmapFactory.decodeResource(c.getResources(),
            R.drawable.avatar_jane);
    }

    public static Bitmap getAnonymousIcon(@NonNull Context c, int width, int height) {
        Paint paint = new Paint();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The green circle is scaled to width on both sides, so if height is larger than width,
        // the lower strip stays transparent.
        addBackground(canvas, c.getResources(), width, paint);

        Bitmap greenBmScaled = getPersonIcon(c);

        // The icon is centred using integer division: in a 100-pixel tile, an 18-pixel icon is
        // placed at 41.
        canvas.drawBitmap(greenBmScaled, width / 2 - greenBmScaled.getWidth() / 2, height / 2 - greenBmScaled.getHeight() / 2, paint);
        // The scaled icon is a new bitmap owned here, so it is recycled once it has been drawn.
        greenBmScaled.recycle();
        return bitmap;
    }

    private static Bitmap getPersonIcon(@NonNull Context c) {
        Bitmap personIcon = BitmapFactory.decodeResource(c.getResources(),
            R.drawable.ic_person_white);

        // Shrinks the person drawable to 18% of its decoded size: 96 pixels becomes 17 after the
        // int cast.
        int piWidthScaled = (int) (personIcon.getWidth() * 0.18);
        int piHeightScaled = (int) (personIcon.getHeight() * 0.18);

        Bitmap personIconScaled = Bitmap.createScaledBitmap(personIcon,
            piWidthScaled, piHeightScaled, true);

        personIcon.recycle();
        return personIconScaled;
    }

    private static Bitmap getProfilePic(@NonNull Context c, String phoneNumber) {
        String contact_id = getContactId(c, phoneNumber);

        if (contact_id == null) {
            return null;
        } else {
            // The id string comes from the PhoneLookup _ID column and is parsed as a long for the
            // photo lookup.
            return getContactBitmapFromURI(c, Long.parseLong(contact_id));
        }
    }
    private static Bitmap getImageForMultipleUsersCase(Context c, int convMembers,
                                                       int width, int height) {
        Resources res = c.getResources();

        Bitmap tile = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        Paint paint = new Paint();

        addBackground(canvas, res, width, paint);

        Bitmap personIconScaled = getPersonIcon(c);

        // The icon is shifted left by about 5.3% of the width to leave room for the count, for
        // example about 8 pixels in a 150-pixel tile.
        float offsetLeft = (float) (width * 0.0533);

        // The halving is done in int arithmetic before the result is widened to float.
        float left = width / 2 - personIconScaled.getWidth() / 2 - offsetLeft; //default values
        float top = height / 2 - personIconScaled.getHeight() / 2;

        Log.v(TAG, "left: " + left + ", top: " + top);

        canvas.drawBitmap(personIconScaled, left, top, paint);
        personIconScaled.recycle();

        paint.setColor(Color.WHITE);
        paint.setTextSize(res.getDimension(R.dimen.multiple_members_tile_number_text_size));

        String number = String.valueOf(convMembers);

        // The count's baseline sits 58.3% across and 37% down, for example at 69.96 and 44.4 in a
        // 120-pixel tile.
        float textX = (float) (width * 0.583);
        float textY = (float) (height * 0.37);

        // Counts above nine show "9+", moved left by 7.5% of its x so the extra character fits:
        // 69.96 becomes about 64.71.
        if (convMembers > 9) {
            number = "9+";
            textX -= (textX * 0.075);
        }

        canvas.drawText(number, textX, textY, paint);
        return tile;
    }

    /**
     * radius is used for both sides of the scaled circle. Both intermediate bitmaps are recycled
     * after drawing.
     */
    private static void addBackground(Canvas canvas, Resources res, int radius, Paint paint) {
        Drawable greenBgDrawable = res.getDrawable(R.drawable.green_circle);

        Bitmap greenBitmap = drawableToBitmap(greenBgDrawable);
        Bitmap greenBmScaled = Bitmap.createScaledBitmap(greenBitmap,
            radius, radius, true);

        canvas.drawBitmap(greenBmScaled, 0, 0, paint);

        greenBitmap.recycle();
        greenBmScaled.recycle();
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        // A BitmapDrawable returns its own backing bitmap. Any other drawable is rendered into a
        // new bitmap at its intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;

    }

    public static Bitmap getContactBitmapFromURI(Context context, long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        Bitmap bitmap = null;
        if (uri != null) {
            // The platform returns null when the contact has no photo, which leaves the result
            // null. The stream is closed in finally, and a failure to close is only logged.
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
            if (inputStream != null) {
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.d(TAG, "contact id: " + id, e);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Looks up the contact id according to the given phone number.
     * Returns the id of the last matching contact,
     * or NULL if none is found
     *
     * @param phoneNumber - phone number
     * @return contact id as String
     */

    private static String getContactId(Context c, String phoneNumber) {
        ContentResolver contentResolver = c.getContentResolver();

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phoneNumber));

        // define the columns I want the query to return
        String[] projection = new String[]{
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data._ID
        };

        String contactID = null;
        // query time
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                contactID = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID));
            }
            cursor.close();
        }
        return contactID;
    }

    /**
     * The tile is drawn straight onto the bitmap taken from the circle drawable, so its size is
     * the drawable's intrinsic size, not width by height.
     */
    public static Bitmap getInitialsTile(Context c, String name, int width, int height) {
        Drawable greenBgDrawable = c.getResources().getDrawable(R.drawable.green_circle);
        Bitmap bitmap = drawableToBitmap(greenBgDrawable);

        Rect textBounds = new Rect();
        Canvas canvas = new Canvas(bitmap);

        String initials = getInitials(name);
        int initialsCount = initials.length();

        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);

        int textSize;
        // getInitials returns at most three letters, so the default size of 24 is reached only
        // when the result is empty.
        switch (initialsCount) {
            case 1:
                textSize = 48;
                break;
            case 2:
                textSize = 42;
                break;
            case 3:
                textSize = 30;
                break;
            default:
                textSize = 24;
                break;
        }

        paint.setTextSize(textSize);
        paint.getTextBounds(initials, 0, initials.length(), textBounds);
        paint.setColor(Color.WHITE);

        float x = canvas.getWidth() / 2;
        float y = canvas.getHeight() / 2;
        // Placing the baseline at half the canvas height plus half the text height centres the
        // glyphs vertically: a 96-pixel canvas with 30-pixel text gives 48 + 15 = 63.
        float text_y_coordinate = y + textBounds.height() / 2;
        canvas.drawText(initials, x, text_y_coordinate, paint);

        return bitmap;

    }

    /**
     * Draws on the given bitmap in place and returns the same object, so the bitmap must be
     * mutable for Canvas to accept it. The label is centred horizontally with its baseline at 91%
     * of the height, which is 182 in a 200-pixel bitmap.
     */
    public static Bitmap setMmsStamp(@NonNull Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTextSize(12f);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextAlign(Paint.Align.CENTER);

        String text = "MMS";

        int x = bitmap.getWidth() / 2;
        int y = (int) (bitmap.getHeight() * 0.91f);
        canvas.drawText(text, x, y, paint);

        return bitmap;
    }

    private static String getInitials(String name) {
        String initials;

        if ((name != null) && !name.isEmpty()) {
            String[] splitStringArray = name.split(" ");
            StringBuilder builder = new StringBuilder(splitStringArray.length);
            for (String item : splitStringArray) {
                // One-letter words and the empty pieces left by repeated spaces add nothing: "Ann
                // B Lee" gives "AL".
                if (item.length() > 1)
                    builder.append(item.substring(0, 1));
            }

            initials = builder.toString();

            // Four or more letters collapse to the first and last: "Mary Ann Jo Smith" gives
            // "MAJS" and then "MS".
            if (initials.length() > 3) {
                String first = initials.substring(0, 1);
                int lastPosition = initials.length() - 1;

                String last = initials.substring(lastPosition, lastPosition + 1);

                initials = first + last;
            }

        } else {
            Log.e("getInitials", "name is null or empty");
            initials = "";
        }
        return initials;
    }

    /**
     * Lays the view out at exactly width by height and renders it into a new bitmap of that size.
     */
    private static Bitmap loadBitmapFromView(TextView tv, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (b == null)
            return null;
        Canvas c = new Canvas(b);

        tv.layout(0, 0, width, height);
        tv.draw(c);

        return b;
    }

    /**
     * True when no upload time is stored, or when the stored time plus one day has already passed.
     * An upload at 9:00 allows the next one after 9:00 the following day.
     */
    public static boolean needsToUploadContacts(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String dateString = preferences.getString("userContactsTime", null);

        boolean needsToUploadContacts;

        if (dateString == null) { //first contact upload
            needsToUploadContacts = true;
        } else {
            DateTime nextDate = DateUtils.fromIso8601String(dateString).plusDays(1);
            needsToUploadContacts = nextDate.isBeforeNow();
        }
        return needsToUploadContacts;
    }

    public static void setLastUploadContactsTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the key that needsToUploadContacts reads, which restarts its one-day wait.
        editor.putString("userContactsTime", DateUtils.toIso8601String(DateTime.now()));
        editor.apply();
    }

    public static void setLastContactsFetchedTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the key that needsToFetchContacts and hasEverFetchedContacts read.
        editor.putString("userContactsFetchedTime", DateUtils.toIso8601String(DateTime.now()));
        editor.apply();
    }

    public static boolean needsToFetchContacts(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String dateString = preferences.getString("userContactsFetchedTime", null);
        boolean needsToUploadContacts;

        if (dateString == null) { //first contact fetch
            needsToUploadContacts = true;
        } else {
            // Limits fetches to one per ten minutes: a fetch recorded at 9:00 allows the next one
            // after 9:10.
            DateTime nextDate = DateUtils.fromIso8601String(dateString).plusMinutes(10);
            needsToUploadContacts = nextDate.isBeforeNow();
        }
        return needsToUploadContacts;
    }

    public static boolean hasEverFetchedContacts(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String dateString = preferences.getString("userContactsFetchedTime", null);
        return dateString != null;
    }

    /**
     * Immutable copy of one contact row. Jane's entry uses id -1 and an empty lookup key.
     */
    public static class NativeContact {
        private final long id;
        private final String lookupKey;
        private final String displayName;
        private final String avatarUri;

        public NativeContact(long id, String lookupKey, String displayName, String avatarUri) {
            this.id = id;
            this.lookupKey = lookupKey;
            this.displayName = displayName;
            this.avatarUri = avatarUri;
        }

        public long getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getLookupKey() {
            return lookupKey;
        }

        public String getAvatarUri() {
            return avatarUri;
        }
    }
}
