package com.zalrebex.zangi.core.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import android.text.TextUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.VirtualNetwork

/**
 * Every getter reads the engine's services on each access, so values always reflect current
 * storage rather than a cached copy.
 */
object Identity {

    val username: String?
        get() = Engine.getInstance().servicesH.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")

    val email: String
        get() = Engine.getInstance().servicesH.getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "")

    fun hasEmail(): Boolean {
        // A stored empty string counts as no email.
        return !email.isNullOrEmpty()
    }

    val profile: Profile?
        get() = Engine.getInstance().servicesN.currentProfile

    /**
     * True only when a profile exists and both first and last name are non-empty; a missing
     * profile gives false.
     */
    fun hasProfileName(): Boolean {

        profile?.let {
            return !TextUtils.isEmpty(it.firstName)
                    && !TextUtils.isEmpty(it.lastName)
        }
        return false
    }


    val virtualNetworkLiveData = MutableLiveData<VirtualNetwork>()
    /**
     * A null network maps to an empty call name, so observers never receive null here.
     */
    val callNameLiveData: LiveData<String> = Transformations.map<VirtualNetwork, String>(virtualNetworkLiveData) { it?.callName ?: "" }

    init {
        val virtualNetworks = Engine.getInstance().servicesR.getNetworks()
        // postValue is used so this works from any thread; only the first stored network is
        // published, and null when there are none.
        virtualNetworkLiveData.postValue(virtualNetworks?.firstOrNull())
    }
}
