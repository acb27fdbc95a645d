package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.dataaccess.DatabaseManager;
import com.zalrebex.zangi.core.dataaccess.dao.CountryDao;
import com.zalrebex.zangi.core.dataaccess.dao.UserDao;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.registration.RegistrationParams;
import com.zalrebex.zangi.core.services.ThemeService;

import java.util.List;

/**
 * The store that does not depend on the signed-in user (links.db, DatabaseManager): the saved
 * sign-ins and the country list. MainApplication creates it before it has a context and opens it
 * in onCreate (init).
 */
public class DatabaseService implements ThemeService {

    private UserDao userDao;
    private CountryDao countryDao;

    @Override
    public void init() {
        // init must run before anything else here. Until then the DAOs are null and every query
        // throws NullPointerException.
        userDao = new UserDao(MainApplication.Companion.getContext());
        countryDao = new CountryDao(MainApplication.Companion.getContext());
        // Opens the database now, at start-up, rather than on the first query.
        DatabaseManager.getInstance(MainApplication.Companion.getContext()).getWritableDatabase();
    }

    @Override
    public boolean isActive() {
        // Active once init has run. isSuspended is the exact reverse.
        return userDao != null;
    }

    @Override
    public boolean isSuspended() {
        return userDao == null;
    }

    /** A user already saved is updated, a new one inserted. */
    @Override
    public void saveRegistrationParams(RegistrationParams params) {
        // Looked up by user id, so saving the same user twice updates one row instead of adding a
        // second.
        if (userDao.findByUserId(params.getUserId()) != null) {
            userDao.update(params);
        } else {
            userDao.insert(params);
        }
    }

    @Override
    public RegistrationParams getRegistrationParams(String phoneNumber) {
        return userDao.findByUserId(phoneNumber);
    }

    @Override
    public Country getCountryByCode(String iso) {
        return countryDao.getByIso(iso);
    }

    @Override
    public Country getCountryByName(String name) {
        return countryDao.getByTitle(name);
    }

    @Override
    public List<Country> searchCountries(String text) {
        return countryDao.search(text);
    }

    @Override
    public List<Country> getCountries() {
        return countryDao.getAll();
    }

    @Override
    public List<Country> getCountriesByCode(int countryCode) {
        return countryDao.getByCode(countryCode);
    }
}
