package com.countrypicker;

/**
 * Stand-in for the country picker library (not served): told the country the user picked.
 */
public interface CountryPickerListener {
    /**
     * @param code the upper-case ISO code, e.g. "US"
     */
    void onSelectCountry(String name, String code);
}
