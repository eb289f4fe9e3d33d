package com.garlador.aviddev.model.bo;

/**
 * A row of the country picker: name, dial code and ISO-2 code (for the flag).
 */
public class Country {

    private final String name;
    private final String phoneCode;
    private final String code;

    public Country(String name, String phoneCode, String code) {
        this.name = name;
        this.phoneCode = phoneCode;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getCode() {
        return code;
    }
}
