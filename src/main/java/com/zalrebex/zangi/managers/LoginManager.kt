package com.zalrebex.zangi.managers

import android.content.Context
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.model.registration.RegistrationParams
import com.zalrebex.zangi.core.util.Identity

/**
 * Keeps the account a registration ends with: the credentials the server and the engine are
 * reached with, the user's number, e-mail and country, and the virtual networks joined.
 */
object LoginManager {
    /**
     * These strings are the stored names; renaming one loses the value kept under the old name.
     */
    private const val EMAIL_KEY = "IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b"
    private const val PHONE_NUMBER_KEY = "IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b"
    private const val ZIP_CODE_KEY = "IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b"
    private const val COUNTRY_NAME_KEY = "IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b"
    private const val COUNTRY_ISO_KEY = "ACTIVE_COUNTRY_ISO"
    private const val FIRST_LOGIN_KEY = "IS_FROM_FIRST_LOGIN"

    /**
     * Stores a finished registration. The password sent at login (info's) is the one kept; the
     * stored one (an access token) stays when info carries none.
     */
    fun register(info: RegistrationParams, number: String?, countryCode: String?, countryName: String?, countryIso: String?,
                 isNewUser: Boolean, password: String?, virtualNetworkList: List<VirtualNetwork>?) {
        val settings = Engine.getInstance().servicesH
        settings.putString(RegistrationManager.USERNAME_KEY, info.userId, true)
        // An empty password in info counts as none, so the password argument is stored instead.
        settings.putString(RegistrationManager.PASSWORD_KEY, if (info.userPassword.isNullOrEmpty()) password else info.userPassword, true)
        // A missing e-mail is stored as empty text.
        settings.putString(EMAIL_KEY, info.email ?: "", true)
        settings.putString(PHONE_NUMBER_KEY, number, true)
        settings.putString(ZIP_CODE_KEY, countryCode, true)
        settings.putString(COUNTRY_NAME_KEY, countryName, true)
        settings.putString(COUNTRY_ISO_KEY, countryIso, true)
        settings.putBoolean(FIRST_LOGIN_KEY, true, true)
        MainApplication.getCommonStorageService()?.saveRegistrationParams(info)
        if (!virtualNetworkList.isNullOrEmpty()) {
            Engine.getInstance().servicesR.saveNetworks(virtualNetworkList)
            // The first network becomes the current one. postValue lets this run off the main
            // thread.
            Identity.virtualNetworkLiveData.postValue(virtualNetworkList.first())
        }
        // This is cleared last, so isLoggedIn cannot turn true before the credentials are written.
        RegistrationManager.setLoggedOut(false)
    }

    fun isRegistered(): Boolean = RegistrationManager.isLoggedIn

    /** Forgets the signed-in account: its credentials, e-mail, number and country. */
    fun clearUserData(context: Context) {
        val settings = Engine.getInstance().servicesH
        // The username and the country ISO stay. The empty password alone makes isLoggedIn false.
        for (key in arrayOf(RegistrationManager.PASSWORD_KEY, EMAIL_KEY, PHONE_NUMBER_KEY, ZIP_CODE_KEY, COUNTRY_NAME_KEY)) {
            settings.putString(key, "", true)
        }
        RegistrationManager.setLoggedOut(true)
    }
}
