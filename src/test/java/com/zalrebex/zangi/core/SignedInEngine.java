package com.zalrebex.zangi.core;

import android.content.Context;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.dataaccess.ZangiDatabaseHelper;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseConnections;
import com.zalrebex.zangi.core.contact.cache.ContactCache;
import com.zalrebex.zangi.core.dataaccess.dao.VirtualNetworkDao;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.PreferencesService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Test fixture: an Engine whose settings are an in-memory map holding a signed-in user (number
 * 37491000001, zip 374), so the user's database opens as it does after sign-in, and whose contact
 * service hands out the contact cache and whose storage reads virtual networks from their table.
 */
public final class SignedInEngine {

    public static final String ME = "37491000001";

    public static final Map<String, Object> settings = new HashMap<>();

    private SignedInEngine() {
    }

    public static Context install() {
        settings.clear();
        settings.put("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ME);
        settings.put("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "374");
        PreferencesService prefs = (PreferencesService) Proxy.newProxyInstance(
                PreferencesService.class.getClassLoader(), new Class<?>[]{PreferencesService.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.startsWith("put")) {
                        settings.put((String) args[0], args[1]);
                        return true;
                    }
                    if (args != null && args.length == 2 && args[0] instanceof String) {
                        Object v = settings.get(args[0]);
                        return v != null ? v : args[1];
                    }
                    throw new UnsupportedOperationException(name);
                });
        ContactService contacts = (ContactService) Proxy.newProxyInstance(
                ContactService.class.getClassLoader(), new Class<?>[]{ContactService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getContactCache")) {
                        return ContactCache.INSTANCE;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        Context context = RuntimeEnvironment.getApplication();
        DatabaseService storage = (DatabaseService) Proxy.newProxyInstance(
                DatabaseService.class.getClassLoader(), new Class<?>[]{DatabaseService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getNetworks")) {
                        return new VirtualNetworkDao(context).getAllVirtualNetworks();
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        Engine.setInstance(new Engine() {
            @Override
            public DatabaseService getServicesR() {
                return storage;
            }

            @Override
            public PreferencesService getServicesH() {
                return prefs;
            }

            @Override
            public ContactService getServicesI() {
                return contacts;
            }
        });
        MainApplication.Companion.setMainContext(context);
        return context;
    }

    /** Closes the user's database so the next test opens a fresh one. */
    public static void uninstall() {
        ZangiDatabaseHelper helper = ZangiDatabaseHelper.DatabaseHolder.getInstance(RuntimeEnvironment.getApplication());
        if (helper != null) {
            helper.close();
        }
        DatabaseConnections.closeGroupDbs();
        Engine.setInstance(null);
    }
}
