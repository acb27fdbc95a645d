package com.zalrebex.zangi.core.model.country;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.services.ThemeService;

/**
 * Turns a country's name, as the rates list gives it ("Armenia"), into its ISO code ("AM") from the
 * country list, and into the code of its flag picture ("am").
 */
public class CountryCodeResolver {
    private static CountryCodeResolver instance;

    /**
     * Created once, on first use; synchronized so two threads cannot create two instances.
     */
    public static synchronized CountryCodeResolver getInstance() {
        if (instance == null) {
            instance = new CountryCodeResolver();
        }
        return instance;
    }

    /** The ISO code of the named country, or "" when the list has no such country. */
    public String getCountryCode(String countryName) {
        ThemeService countries = MainApplication.Companion.getCommonStorageService();
        // No storage service or no name gives null here, and so "" below, rather than an
        // exception.
        Country country = countries == null || countryName == null ? null : countries.getCountryByName(countryName);
        return country == null || country.getIso() == null ? "" : country.getIso();
    }

    public String resolveFlagCode(String countryName) {
        // Lower-cased ISO code, e.g. "AM" gives "am"; an unknown country gives "".
        return getCountryCode(countryName).toLowerCase();
    }
}
