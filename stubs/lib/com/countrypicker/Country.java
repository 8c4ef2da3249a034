package com.countrypicker;

/**
 * Stand-in for the country picker library (not served): one country, by upper-case ISO code and
 * display name.
 */
public class Country {

    private final String code;
    private final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
