package com.zalrebex.zangi.core.endtoend.services

import com.zalrebex.zangi.core.endtoend.SendKeysJson
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus
import com.zalrebex.zangi.core.endtoend.enums.MessageField
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo
import java.util.TreeMap

/**
 * Contract for per-user end-to-end state: subscription status, message encryption and decryption,
 * and this device's keys on the server.
 */
interface ICryptManager {

    fun getCryptSubscription(userId: String): CryptSubscriptionStatus
    fun setCryptSubscription(userId: String, status: CryptSubscriptionStatus)

    /**
     * Result arrives through the callback; sendKeysJson may be null.
     */
    fun encrypt(isGroup: Boolean, sendersId: String, receiversId: String, messageBody: TreeMap<MessageField, Any>,
                callback: (messageId: String, receiverE2EInfo: UserE2EInfo, senderDeviceId: String, messageFieldsMap: TreeMap<MessageField, Any>, sendKeysJson: SendKeysJson?) -> Unit)

    /**
     * Takes the key index and group flag along with the sender, receiver and field map, and
     * returns a map keyed by the same MessageField type, or null when the fields cannot be opened.
     */
    fun decrypt(senderId: String, receiverId: String, messageBody: TreeMap<MessageField, Any>, keyIndex: Int, isGroup: Boolean): TreeMap<MessageField, Any>?

    fun deleteMyKeys()
    fun addKeysToServer()

    fun deleteSecurityKey(userId: String)

    fun requestUserSubscriptionStatusFromServer(userIdList: List<String>)
}
