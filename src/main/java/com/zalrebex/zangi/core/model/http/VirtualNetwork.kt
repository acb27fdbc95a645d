package com.zalrebex.zangi.core.model.http

import java.io.Serializable

/**
 * A virtual network the user belongs to (JSON from the server, table t_virtual_network): its id,
 * the user's nickname in it, its label, and the name calls through it show.
 */
data class VirtualNetwork(
        var networkId: Long? = null,
        var nickname: String? = null,
        var label: String? = null,
        var callName: String? = null
) : Serializable
