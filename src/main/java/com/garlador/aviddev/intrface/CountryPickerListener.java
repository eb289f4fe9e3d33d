package com.garlador.aviddev.intrface;

/**
 * Interface to handle the country selection callback.
 * 
 */
public interface CountryPickerListener {


    /**
     * Called when the user selects a country.
     * 
     * @param name
     *            of the country
     * @param code
     *            of the country
     * @param dialCode
     *            of the country
     */
    public void onSelectCountry(String name, String code, String dialCode);
}
