package com.elberen.walle;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.elberen.walle.data.provider.WalleContent.Dbmessages;

/**
 * Counts the unread messages that are not hidden and keeps the count as the launcher badge, in the
 * default preferences under {@link #PREF_BADGE_COUNT}; 0 clears the badge.
 */
public class UpdateBadgeIconCount extends IntentService {

    public static final String PREF_BADGE_COUNT = "badgeCount";

    private static final String TAG = UpdateBadgeIconCount.class.getSimpleName();

    public UpdateBadgeIconCount() {
        super(TAG);
    }

    /**
     * Safe from any thread; a null context does nothing.
     */
    public static void startUpdateBadgeIcon(Context context) {
        if (context != null) {
            context.startService(new Intent(context, UpdateBadgeIconCount.class));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int count = 0;
        Cursor c = getContentResolver().query(Dbmessages.CONTENT_URI, new String[]{Dbmessages.Columns._ID.getName()},
                Dbmessages.Columns.IS_UNREAD.getName() + "=? AND " + Dbmessages.Columns.IS_HIDDEN.getName() + "=?",
                new String[]{"1", "0"}, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(PREF_BADGE_COUNT, count).apply();
    }
}
