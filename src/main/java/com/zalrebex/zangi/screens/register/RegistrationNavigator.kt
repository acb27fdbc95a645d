package com.zalrebex.zangi.screens.register

import com.zalrebex.zangi.core.model.http.VirtualNetwork

/**
 * Interface the registration screens use to drive RegistrationActivity: they switch screens and
 * share entered user data across steps.
 */
interface RegistrationNavigator {
    fun show(screen: RegistrationActivity.StackEnum)
    fun setTitle(title: Int)
    fun setToolbarVisibility(isVisible: Boolean)
    fun setBackIconVisibility(isBackBtnVisible: Boolean?)
    fun gettingStartedEnded()
    fun setIsAutoPinSuccessful(isAutoPinSuccess: Boolean?)
    fun forgotBtnClickToBack(isForgotBtnClick: Boolean?)

    /**
     * Exposed as explicit getter and setter functions rather than a property, unlike the
     * neighbouring fields.
     */
    fun getIsForgetPassword(): Boolean
    fun setIsForgetPassword(isForgetPassword: Boolean)
    val isPasswordManuallyMode: Boolean
    val isNewUser: Boolean
    var password: String
    val userID: String?
    var userNumber: String
    var userEmail: String
    var countryIso: String
    var countryCode: String
    var countryName: String
    val signInWithPassword: Boolean?
    val forgotBtnClickToBack: Boolean

    fun setSignInWithPassword(signInWithPassword: Boolean)

    fun setIsNewUser(isNewUser: Boolean?)

    fun setVirtualNetworkList(virutalNetworkList: List<VirtualNetwork>?)

    /**
     * The Boolean result reports the outcome of moving back to the given screen.
     */
    fun goBackTo(screen: RegistrationActivity.StackEnum): Boolean

    fun setIsGeneratedPassword(isGeneratedPassword: Boolean)
}
