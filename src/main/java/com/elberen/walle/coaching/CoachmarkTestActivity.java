/*
 * A screen for trying coach marks by hand: the activity places one CoachmarkTestFragment in its
 * container, and that fragment's buttons show the selected coach mark or clear stored read flags.
 * Showing goes through Coach.show with the fragment as host, so the mark is added to the container
 * holding the fragment's view. Resetting writes false under the key from Coach.getKey, which makes
 * the mark eligible to show again.
 */
package com.elberen.walle.coaching;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elberen.walle.R;

/**
 * Test screen for showing coach marks and resetting their read state.
 */
public class CoachmarkTestActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coachmark_test);

        FragmentManager fragmentManager = getSupportFragmentManager();

        CoachmarkTestFragment testFragment = new CoachmarkTestFragment();

        // replace swaps out any fragment already in the container, including one restored on
        // recreation, so the container ends up with this new test fragment.
        fragmentManager.beginTransaction()
                .replace(R.id.coachmark_test_fragment_container, testFragment)
                .commitAllowingStateLoss();
    }

    public static class CoachmarkTestFragment extends Fragment {

        private static final String TAG = CoachmarkTestFragment.class.getSimpleName();
        /**
         * Fixed choice; every button acts on this coach mark alone.
         */
        private Coach mCoach = Coach.SWIPE_DOWN_FOR_OLDER_PICS;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_coachmark_test, container, false);

            // Attaches the three click handlers to the inflated view.
            ButterKnife.bind(this, view);

            return view;
        }

        @OnClick(R.id.coachmark_test_frag_button2)
        protected void onClickTestButton() {
            Log.v(TAG, "onClick Test Button");
            // Shows nothing when the mark is already read or a mark is already showing.
            Coach.show(CoachmarkTestFragment.this, mCoach);
        }

        @OnClick(R.id.coach_test_lpn_swipe_btn)
        protected void onClickResetLpnSwipe() {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor edit = prefs.edit();
            // Clears a flag under a fixed key of its own rather than one taken from Coach.
            edit.putBoolean("LpnSwipeDemo", false);
            edit.apply();
        }

        @OnClick(R.id.coachmark_test_frag_button91)
        protected void onClickResetButton() {
            Log.v(TAG, "onClick Reset Button");
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            // Writes false rather than removing the key; isRead treats both as unread.
            editor.putBoolean(Coach.getKey(getActivity(), mCoach), false);
            editor.apply();
        }

    }

}
