/*
 * Shows one coach mark as a fragment whose layout, texts and drawable id come from its argument
 * Bundle, with an in-memory Bitmap as the other image source. newInstance stores the layout and
 * texts; the caller then sets the image and the CoachCallback before the fragment is attached,
 * because onCreateView hands the callback to the wrapping InterceptingFrameLayout and
 * onActivityCreated reads the image choice. onCreateView wraps and binds the inflated layout, then
 * onActivityCreated fills the bound views, applying letter spacing per text view.
 */
package com.elberen.walle.coaching;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.elberen.walle.ButterFragment;
import com.elberen.walle.R;
import com.elberen.walle.utils.UiUtils;
import com.elberen.walle.widgets.InterceptingFrameLayout;

/**
 * Allows developers to provide coaching information to users.
 */
public class CoachMarkFragment extends ButterFragment {
    private static final String TAG = CoachMarkFragment.class.getSimpleName();
    /**
     * Keys into the arguments Bundle; KEY_DRAWABLE_ID is written later by setImage(int) rather
     * than by newInstance.
     */
    private static final String KEY_LAYOUT_ID = "keyLayoutId";
    private static final String KEY_TITLE = "keyTitle";
    private static final String KEY_SUBTITLE = "keySubtitle";
    private static final String KEY_DRAWABLE_ID = "keyDrawableId";
    private static final String KEY_EXTRA_1 = "keyExtra1";
    private static final String KEY_EXTRA_2 = "keyExtra2";
    private static final String KEY_EXTRA_3 = "keyExtra3";

    @BindView(R.id.coachmark_imageView)
    protected ImageView mImageView;
    @BindView(R.id.coachmark_title)
    protected TextView mTitleTextView;
    @BindView(R.id.coachmark_subtitle)
    protected TextView mSubtitleTextView;
    /**
     * Nullable because the optional binding leaves it null in layouts without that id.
     */
    @Nullable @BindView(R.id.extra1)
    TextView mExtra1;

    private CoachCallback mCoachCallback;
    /**
     * Not kept in the arguments, so it lives only on this instance and is lost if the fragment is
     * recreated from its arguments.
     */
    private Bitmap mBitmap;

    /**
     * Use this method to instantiate a fragment for swipe coaching.
     *
     * @param layoutResId The layout to inflate
     * @param title Will display beneath the drawable.
     * @param subtitle This text shows beneath the Title.
     * @return A Fragment to display.
     */
    public static CoachMarkFragment newInstance(@LayoutRes int layoutResId, String title,
                                                String subtitle, String extra1, String extra2,
                                                String extra3) {
        // Null texts are allowed; the getters read them back as "" because getString with a
        // default also covers a stored null.
        CoachMarkFragment frag = new CoachMarkFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_LAYOUT_ID, layoutResId);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_SUBTITLE, subtitle);
        args.putString(KEY_EXTRA_1, extra1);
        args.putString(KEY_EXTRA_2, extra2);
        args.putString(KEY_EXTRA_3, extra3);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The wrapper, not the inflated layout, is what goes into the container and receives the
        // callback.
        InterceptingFrameLayout wrapper = new InterceptingFrameLayout(container.getContext());

        // Inflated with a null parent, so the layout's root is not given layout params from
        // container.
        View view = inflater.inflate(getLayoutId(), null);

        wrapper.addView(view);

        // The callback must already be set at this point; setting it after the view exists does
        // not reach the wrapper.
        wrapper.setCoachCallback(getCoachCallback());

        // Keeps the overlay's children from taking focus.
        wrapper.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Binds against the wrapper, which contains the inflated layout, and hands the Unbinder to
        // setUnbinder.
        setUnbinder(ButterKnife.bind(this, wrapper));

        return wrapper;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A drawable id wins over a bitmap; -1, the default when setImage(int) was never called,
        // means none, and with neither source the image view keeps its space but is invisible.
        if (getDrawableResId() > -1) {
            Picasso.with(getActivity())
                    .load(getDrawableResId())
                    .into(mImageView);
        } else if (getBitmap() != null) {
            mImageView.setImageBitmap(getBitmap());
        } else {
            mImageView.setVisibility(View.INVISIBLE);
        }

        // Spacing is in ems: 0.044 for the title, none for the subtitle, 0.075 for extra1.
        setTextWithKerning(mTitleTextView, getTitle(), 0.044f);
        setTextWithKerning(mSubtitleTextView, getSubtitle(), 0f);

        if (mExtra1 != null) {
            setTextWithKerning(mExtra1, getExtra1(), 0.075f);
        }
    }

    private void setTextWithKerning(TextView tv, String text, float kerning) {
        // setLetterSpacing exists from API 21; below it the spacing is built into the text by
        // UiUtils.applyKerning.
        if (Build.VERSION.SDK_INT >= 21) {
            tv.setText(text);
            tv.setLetterSpacing(kerning);
        } else {
            // Values within 0.00001 of zero count as no spacing, so 0f passes the text through
            // unchanged.
            if (kerning > 0.00001f || kerning < -0.00001f) {
                tv.setText(UiUtils.applyKerning(text, kerning));
            } else {
                tv.setText(text);
            }
        }
    }

    /**
     * Must be called before the view is created; see onCreateView.
     */
    public void setCoachCallback(CoachCallback callback) {
        mCoachCallback = callback;
    }

    public CoachCallback getCoachCallback() {
        return mCoachCallback;
    }

    public void setImage(final Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setImage(@DrawableRes int drawableResId) {
        // Writes into the existing arguments, so it needs newInstance or setArguments first, since
        // getArguments() is null until then.
        getArguments().putInt(KEY_DRAWABLE_ID, drawableResId);
    }

    private String getTitle() {
        return getArguments().getString(KEY_TITLE, "");
    }

    private String getSubtitle() {
        return getArguments().getString(KEY_SUBTITLE, "");
    }

    private Bitmap getBitmap() {
        return mBitmap;
    }

    @DrawableRes
    private int getDrawableResId() {
        return getArguments().getInt(KEY_DRAWABLE_ID, -1);
    }

    @LayoutRes
    private int getLayoutId() {
        // Falls back to the same template layout that CoachContentModel uses by default.
        return getArguments().getInt(KEY_LAYOUT_ID, R.layout.fragment_coachmark_template);
    }

    private String getExtra1() {
        return getArguments().getString(KEY_EXTRA_1, "");
    }

    private String getExtra2() {
        return getArguments().getString(KEY_EXTRA_2, "");
    }

    private String getExtra3() {
        return getArguments().getString(KEY_EXTRA_3, "");
    }

    public interface CoachCallback {
        void quit();
    }
}
