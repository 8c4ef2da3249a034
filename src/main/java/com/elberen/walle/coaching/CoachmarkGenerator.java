/*
 * Adds a CoachMarkFragment over a host fragment and records in default SharedPreferences that it
 * was read. Each add stores the preference key, then adds only if the host is set, the key's flag
 * is not true, and no fragment with this class's tag is already in the host's FragmentManager. The
 * fragment's quit callback marks the key read and removes the fragment, so the key from the latest
 * add is the one marked. mHasAddedFragment lets remove act only after this same instance has added
 * a fragment.
 */
package com.elberen.walle.coaching;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elberen.walle.R;

/**
 * Use this class to generate a coaching tool mark. It is a great way to teach users actions that
 * they can take or give them hints at UI details.
 */
public class CoachmarkGenerator {
    private static final String TAG = CoachmarkGenerator.class.getSimpleName();
    private String mSharedPrefKey;
    /**
     * Per instance: set by addFragment and cleared by remove, so a generator that never added
     * anything never removes one.
     */
    private boolean mHasAddedFragment = false;

    /**
     * Marks read before removing, so the flag is stored even when remove finds nothing to take
     * out.
     */
    private CoachMarkFragment.CoachCallback mCallback = new CoachMarkFragment.CoachCallback() {
        @Override
        public void quit() {
            markAsRead();
            remove();
        }
    };
    protected Fragment mHostFragment;
    private int mFragmentContainerId;

    public CoachmarkGenerator(Fragment hostFragment, int fragmentContainerId) {
        mHostFragment = hostFragment;
        mFragmentContainerId = fragmentContainerId;
    }

    /**
     * Missing keys read as false, so a mark counts as unread until markAsRead stores true.
     */
    public static boolean isRead(Context c, final String key) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(key, false);
    }

    private boolean isRead() {
        Context context = mHostFragment.getActivity();
        return isRead(context, mSharedPrefKey);
    }

    private boolean isAlreadyShowing(FragmentManager fm) {
        // The tag is shared by all coach marks, so any mark already added to this FragmentManager
        // blocks a new one, whatever its key.
        Fragment coachmark = fm.findFragmentByTag(TAG);
        return coachmark != null;
    }

    public void markAsRead() {
        if (mHostFragment != null) {
            Context context = mHostFragment.getActivity();
            markAsRead(context, mSharedPrefKey);
        }
    }

    public static void markAsRead(final Context context, final String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, true);
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so an isRead right after sees true.
        editor.apply();
    }

    /**
     * This controls showing the coaching tool mark.
     *
     * @param layout The layout to show.
     * @param imageResId The AndroidResource
     * @param title Will display beneath the drawable.
     * @param subtitle This text shows beneath the Title.
     * @param sharedPrefKey For example, "keyEditProfName". Marks whether this coach mark was read.
     */
    public boolean add(@LayoutRes int layout, @DrawableRes int imageResId, String title,
                       String subtitle, String extra1, String extra2, String extra3,
                       String sharedPrefKey) {
        boolean added = false;
        // Stored before the checks because isRead() reads it.
        mSharedPrefKey = sharedPrefKey;
        if (mHostFragment != null && !isRead()
                && !isAlreadyShowing(mHostFragment.getFragmentManager())) {

            CoachMarkFragment coachmarkFragment = CoachMarkFragment.newInstance(layout, title,
                    subtitle, extra1, extra2, extra3);
            // Passes the id even when it is -1; the fragment treats -1 as no drawable.
            coachmarkFragment.setImage(imageResId);
            coachmarkFragment.setCoachCallback(mCallback);
            added = addFragment(coachmarkFragment);
        }

        return added;
    }

    public boolean add(@LayoutRes int layout, Bitmap bitmap, String title, String subtitle,
                       String extra1, String extra2, String extra3, String sharedPrefKey) {
        boolean added = false;
        mSharedPrefKey = sharedPrefKey;
        if (mHostFragment != null && !isRead()
                && !isAlreadyShowing(mHostFragment.getFragmentManager())) {

            CoachMarkFragment coachmarkFragment = CoachMarkFragment.newInstance(layout, title,
                    subtitle, extra1, extra2, extra3);
            coachmarkFragment.setImage(bitmap);
            coachmarkFragment.setCoachCallback(mCallback);
            added = addFragment(coachmarkFragment);
        }

        return added;
    }

    private boolean addFragment(CoachMarkFragment coachmarkFragment) {
        // Reports success once the transaction is committed, not once the fragment is attached;
        // commitAllowingStateLoss does not throw after state is saved, but then the addition can
        // be lost on restore.
        boolean added = true;

        Activity activity = mHostFragment.getActivity();
        if (activity != null &&
                !activity.isFinishing()) { // No NPEs for this fella!
            // Will exist over root fragment
            FragmentManager fm = mHostFragment.getFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // Added under TAG into the host's container, so isAlreadyShowing and remove can find
            // it by tag.
            fragmentTransaction.add(mFragmentContainerId, coachmarkFragment, TAG);
            fragmentTransaction.commitAllowingStateLoss();
            mHasAddedFragment = true;
        } else {
            added = false;
        }
        return added;
    }

    /**
     * Fades the mark out with the custom animations; the flag is cleared even when the tag lookup
     * finds nothing.
     */
    public void remove() {
        if (mHostFragment != null && mHasAddedFragment) {
            FragmentManager fm = mHostFragment.getFragmentManager();
            Fragment fragment = fm.findFragmentByTag(TAG);
            if (fragment != null) {
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out_long)
                        .remove(fragment)
                        .commitAllowingStateLoss();
            }
            mHasAddedFragment = false;
        }
    }
}
