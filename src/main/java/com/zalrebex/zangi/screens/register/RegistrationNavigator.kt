/*
 * Declares the contract that registration fragments use to move between steps and to share the
 * data gathered along the way, such as phone number, country, password and virtual networks.
 * RegistrationActivity implements it, and GettingStartedFragment and
 * RegistrationPermissionFragment reach it by casting their host activity.
 */
package com.zalrebex.zangi.screens.register

import com.zalrebex.zangi.core.model.http.VirtualNetwork

interface RegistrationNavigator {
    /**
     * Shows the given step; RegistrationPermissionFragment passes the next StackEnum after each
     * permission prompt.
     */
    fun show(screen: RegistrationActivity.StackEnum)
    fun setTitle(title: Int)
    fun setToolbarVisibility(isVisible: Boolean)
    fun setBackIconVisibility(isBackBtnVisible: Boolean?)
    /**
     * Called when Next is tapped on the last intro page.
     */
    fun gettingStartedEnded()
    fun setIsAutoPinSuccessful(isAutoPinSuccess: Boolean?)
    fun forgotBtnClickToBack(isForgotBtnClick: Boolean?)

    fun getIsForgetPassword(): Boolean
    fun setIsForgetPassword(isForgetPassword: Boolean)
    fun isPasswordManuallyMode(): Boolean
    fun isNewUser(): Boolean
    fun getPassword(): String?
    fun setPassword(password: String?)
    fun getUserID(): String?
    fun getUserNumber(): String?
    fun setUserNumber(userNumber: String?)
    fun getUserEmail(): String
    fun setUserEmail(userEmail: String?)
    fun getCountryIso(): String?
    fun setCountryIso(countryIso: String?)
    fun getCountryCode(): String?
    fun setCountryCode(countryCode: String?)
    fun getCountryName(): String?
    fun setCountryName(countryName: String?)
    fun getSignInWithPassword(): Boolean?
    fun getForgotBtnClickToBack(): Boolean
    fun getVirtualNetworkList(): List<VirtualNetwork>?

    fun setSignInWithPassword(signInWithPassword: Boolean)

    fun setIsNewUser(isNewUser: Boolean?)

    fun setVirtualNetworkList(virutalNetworkList: List<VirtualNetwork>?)

    fun goBackTo(screen: RegistrationActivity.StackEnum): Boolean

    fun setIsGeneratedPassword(isGeneratedPassword: Boolean)
}
