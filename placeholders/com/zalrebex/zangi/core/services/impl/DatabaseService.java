// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.registration.RegistrationParams;
import com.zalrebex.zangi.core.services.ThemeService;

import java.util.List;

public class DatabaseService implements ThemeService {
    @Override public void init() { }
    public boolean isActive() { throw new UnsupportedOperationException(); }
    public boolean isSuspended() { throw new UnsupportedOperationException(); }
    public void saveRegistrationParams(RegistrationParams params) { throw new UnsupportedOperationException(); }
    public RegistrationParams getRegistrationParams(String phoneNumber) { throw new UnsupportedOperationException(); }
    public Country getCountryByPhone(String phoneNumber) { throw new UnsupportedOperationException(); }
    public Country getCountry(String countryName) { throw new UnsupportedOperationException(); }
    public List<Country> getCountriesByName(String countryName) { throw new UnsupportedOperationException(); }
    public List<Country> getCountries() { throw new UnsupportedOperationException(); }
    public List<Country> getCountries(int countryCode) { throw new UnsupportedOperationException(); }
}
