package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.registration.RegistrationParams;

import java.util.List;

/**
 * Despite the name, this holds registration parameters and country lookups.
 */
public interface ThemeService extends BaseService {
    void saveRegistrationParams(RegistrationParams params);
    /**
     * Registration parameters are looked up by phone number.
     */
    RegistrationParams getRegistrationParams(String phoneNumber);

    /** The country with this ISO code ("AM"), or null. */
    Country getCountryByCode(String iso);
    /** The country with this name ("Armenia"), or null. */
    Country getCountryByName(String name);
    /** Countries whose name or calling code starts with the text. */
    List<Country> searchCountries(String text);
    List<Country> getCountries();
    /**
     * Looks up countries by numeric code; more than one country can come back.
     */
    List<Country> getCountriesByCode(int countryCode);

    /** Opens the store; MainApplication calls it once in onCreate. */
    void init();
}
