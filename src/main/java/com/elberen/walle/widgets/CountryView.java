/*
 * A horizontal row that shows a country's flag and name for an ISO country code. Each constructor
 * inflates the row layout into this view. setCountry then loads the flag through a resource name
 * built from the code, and looks up the display name in the full country list.
 */
package com.elberen.walle.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.countrypicker.Country;
import com.squareup.picasso.Picasso;
import com.elberen.walle.R;
import com.elberen.walle.utils.CountryUtils;

import java.util.List;
import java.util.Locale;

public class CountryView extends LinearLayout {
    public CountryView(Context context) {
        super(context);
        init(context);
    }

    public CountryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CountryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.country_preview, this, true);
    }

    /**
     * isoCountryCode must not be null, because it is case-converted at once.
     */
    public void setCountry(String isoCountryCode) {
        ImageView countryImage = ButterKnife.findById(this, R.id.row_icon);
        TextView countryName = ButterKnife.findById(this, R.id.row_title);
        // The flag resource name is "flag_" plus the lower-cased code, so "US" resolves to
        // flag_us. Locale.US keeps the case mapping independent of the device locale.
        Picasso.with(getContext()).load(CountryUtils.getResId("flag_" + isoCountryCode.toLowerCase(Locale.US)))
                .into(countryImage);

        // Codes in the list are compared upper-cased, so "us" matches "US". When no country
        // matches, the name text is left as it was.
        String isoCountryCode1 = isoCountryCode.toUpperCase(Locale.US);
        List<Country> countries = CountryUtils.getAllCountries(getContext());

        for (Country c : countries) {
            if (c.getCode().equals(isoCountryCode1)) {
                countryName.setText(c.getName());
                break;
            }
        }
    }
}
