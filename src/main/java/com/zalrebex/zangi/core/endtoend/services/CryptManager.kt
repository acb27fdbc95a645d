/*
 * Keeps three EC key pairs and a registration id for this device, creating each on first use, and
 * caches each peer's server record in memory once its signature checks out. encrypt and decrypt
 * derive one AES key per peer from this device's session private key and the peer's session public
 * key, so both ends of a chat reach the same key. Each String or byte-array field is sealed on its
 * own with a fresh IV. addKeysToServer and the subscription refresh start their own threads, while
 * encrypt and decrypt may call the server on the caller's thread when a peer is not cached.
 */
package com.zalrebex.zangi.core.endtoend.services

import android.content.Context
import android.util.Base64
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.endtoend.SendKeysJson
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus
import com.zalrebex.zangi.core.endtoend.enums.MessageField
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo
import com.zalrebex.zangi.core.services.impl.ZangiHttpService
import com.zalrebex.zangi.core.util.AppLogger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end keys in plain Java security (the native engine's key functions are not used): this
 * device's EC identity, signed pre-key and session keys, kept in private preferences and published
 * through ADD_CRYPT_KEY; a peer's public keys come from GET_CRYPT_KEY. Message fields are sealed
 * with AES-GCM under the SHA-256 of the ECDH secret of the two session keys.
 */
object CryptManager : ICryptManager {
    private const val TAG = "CryptManager"
    private const val PREFS = "e2e_keys"
    private const val SUBSCRIPTIONS = "e2e_subscriptions"
    /**
     * Shared by key generation, IV creation and the registration id.
     */
    private val random = SecureRandom()
    /**
     * Peer records by user id that passed verified(); entries leave only through
     * deleteSecurityKey, deleteMyKeys or a subscription refresh.
     */
    private val peerKeys = ConcurrentHashMap<String, SendKeysJson>()
    /**
     * In memory only, so every flag reads false again after the process restarts.
     */
    private val resets = ConcurrentHashMap<String, Boolean>()

    private fun prefs(name: String) = MainApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * A user never set reads OFF; setCryptSubscription stores the constant's name, so valueOf maps
     * it back.
     */
    override fun getCryptSubscription(userId: String): CryptSubscriptionStatus =
        CryptSubscriptionStatus.valueOf(prefs(SUBSCRIPTIONS).getString(userId, CryptSubscriptionStatus.OFF.name)!!)

    override fun setCryptSubscription(userId: String, status: CryptSubscriptionStatus) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        prefs(SUBSCRIPTIONS).edit().putString(userId, status.name).apply()
    }

    fun setReset(reset: Boolean, userId: String) {
        resets[userId] = reset
    }

    /**
     * Users never set read false.
     */
    fun getResset(userId: String): Boolean = resets[userId] ?: false

    override fun encrypt(isGroup: Boolean, sendersId: String, receiversId: String, messageBody: TreeMap<MessageField, Any>,
                         callback: (messageId: String, receiverE2EInfo: UserE2EInfo, senderDeviceId: String, messageFieldsMap: TreeMap<MessageField, Any>, sendKeysJson: SendKeysJson?) -> Unit) {
        val messageId = "msgId" + System.currentTimeMillis()
        // The sender device id is this device's registration id, created on first use.
        val deviceId = registrationId().toString()
        // Calls the server when the receiver is not cached, so encrypt can wait on the network on
        // the calling thread.
        val keys = peerKeys(receiversId)
        if (keys == null) {
            // Without a verified record the original body goes back unsealed, with a null record.
            callback(messageId, UserE2EInfo.NO_KEYS, deviceId, messageBody, null)
            return
        }
        val secret = sharedKey(keys)
        val sealed = TreeMap<MessageField, Any>()
        for ((field, value) in messageBody) {
            // Strings become Base64 of IV plus ciphertext so they stay text, byte arrays stay
            // binary, and any other value passes through untouched. Example: 5 bytes of UTF-8 text
            // seal to 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            sealed[field] = when (value) {
                is String -> Base64.encodeToString(seal(secret, value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
                is ByteArray -> seal(secret, value)
                else -> value
            }
        }
        callback(messageId, UserE2EInfo.KEYS_FOUND, deviceId, sealed, keys)
    }

    /**
     * Callers pass the message id first and the sending peer second, then the message's isExistKey: a body its sender
     * sealed (1) is opened; one the sender had no keys to seal (absent, -1) is read as it came. Null when the peer's
     * keys are unknown or a field does not open.
     */
    override fun decrypt(senderId: String, receiverId: String, messageBody: TreeMap<MessageField, Any>, keyIndex: Int, isGroup: Boolean): TreeMap<MessageField, Any>? {
        // 0 counts as sealed too; the same map object is returned, not a copy.
        if (keyIndex < 0) return messageBody
        // A cache miss calls the server on this thread.
        val keys = peerKeys(receiverId) ?: return null
        return try {
            // ECDH is symmetric, so this device's session private key with the peer's session
            // public key gives the secret the peer derived.
            val secret = sharedKey(keys)
            val opened = TreeMap<MessageField, Any>()
            for ((field, value) in messageBody) {
                opened[field] = when (value) {
                    // a field the sender did not have (no caption) travels empty, unsealed
                    is String -> if (value.isEmpty()) value else String(open(secret, Base64.decode(value, Base64.NO_WRAP)), Charsets.UTF_8)
                    is ByteArray -> open(secret, value)
                    else -> value
                }
            }
            opened
        } catch (e: Exception) {
            AppLogger.logError(TAG, "decrypt from $receiverId failed: $e")
            null
        }
    }

    override fun deleteMyKeys() {
        // commit clears synchronously, so the next keyPair or registrationId call creates fresh
        // values; the server keeps the old public keys until addKeysToServer runs again.
        prefs(PREFS).edit().clear().commit()
        // Peer records are fetched again on next use.
        peerKeys.clear()
    }

    override fun addKeysToServer() {
        // The result is only logged, so a failed upload is not retried here.
        Thread({
            try {
                val identity = keyPair("identity")
                val signed = keyPair("signed")
                val session = keyPair("session")
                val signer = Signature.getInstance("SHA256withECDSA")
                signer.initSign(identity.private)
                // Signs the same X.509 bytes that encode() sends as signedKeyPublic, so a peer's
                // verified() can check them after Base64 decoding.
                signer.update(signed.public.encoded)
                // Both pre-key ids go as 1, and the registration id matches the device id that
                // encrypt reports.
                val result = ZangiHttpService.getInstance().addCryptKeys(encode(identity.public), encode(signed.public),
                    Base64.encodeToString(signer.sign(), Base64.NO_WRAP), encode(session.public), 1, 1, registrationId())
                AppLogger.logInfo(TAG, "addKeysToServer ok = " + (result != null && result.isOk))
            } catch (e: Exception) {
                AppLogger.logError(TAG, "addKeysToServer failed: $e")
            }
        }, "AddCryptKeys").start()
    }

    override fun deleteSecurityKey(userId: String) {
        // The next use asks the server again.
        peerKeys.remove(userId)
    }

    override fun requestUserSubscriptionStatusFromServer(userIdList: List<String>) {
        Thread({
            for (userId in userIdList) {
                // Dropping the cached record first forces a fresh fetch, so changed or removed
                // keys are seen.
                peerKeys.remove(userId)
                // ON only when the server returns a record with a session key whose signature
                // verifies.
                setCryptSubscription(userId, if (peerKeys(userId) != null) CryptSubscriptionStatus.ON else CryptSubscriptionStatus.OFF)
            }
        }, "CryptSubscriptions").start()
    }

    private fun peerKeys(userId: String): SendKeysJson? {
        // A cached record is returned with no server call and is not checked again.
        peerKeys[userId]?.let { return it }
        val result = ZangiHttpService.getInstance().getCryptKey(userId)
        val keys = if (result != null && result.isOk) result.body else null
        // Failed or unverified answers are not cached, so each later call asks the server again.
        if (keys?.sessionKeyPublic == null || !verified(keys)) return null
        peerKeys[userId] = keys
        return keys
    }

    /**
     * Any exception, such as bad Base64 or a key that does not parse, counts as not verified.
     */
    private fun verified(keys: SendKeysJson): Boolean = try {
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(publicKey(keys.identityKeyPublic))
        verifier.update(Base64.decode(keys.signedKeyPublic, Base64.NO_WRAP))
        verifier.verify(Base64.decode(keys.signedPreKeySignature, Base64.NO_WRAP))
    } catch (e: Exception) {
        false
    }

    private fun sharedKey(keys: SendKeysJson): SecretKeySpec {
        val agreement = KeyAgreement.getInstance("ECDH")
        // The same session pair addKeysToServer publishes, created here if still absent.
        agreement.init(keyPair("session").private)
        agreement.doPhase(publicKey(keys.sessionKeyPublic), true)
        // The 32-byte digest makes an AES-256 key.
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES")
    }

    private fun seal(key: SecretKeySpec, plain: ByteArray): ByteArray {
        // A fresh random IV on each call, so two equal fields seal to different bytes.
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // With a 128-bit tag the output is IV (12 bytes), then ciphertext of the plain length,
        // then tag (16 bytes).
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(plain)
    }

    private fun open(key: SecretKeySpec, sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Input shorter than 28 bytes can't hold an IV and a tag, so it throws.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12))
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }

    @Synchronized
    private fun keyPair(name: String): KeyPair {
        val prefs = prefs(PREFS)
        val factory = KeyFactory.getInstance("EC")
        val pub = prefs.getString("$name.public", null)
        val priv = prefs.getString("$name.private", null)
        // Both halves must be stored; if only one is, a new pair replaces it.
        if (pub != null && priv != null) {
            return KeyPair(factory.generatePublic(X509EncodedKeySpec(Base64.decode(pub, Base64.NO_WRAP))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(priv, Base64.NO_WRAP))))
        }
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"), random)
        val pair = generator.generateKeyPair()
        // commit stores the pair before it is returned, so the key sent to the server is the one
        // kept.
        prefs.edit().putString("$name.public", encode(pair.public))
            .putString("$name.private", Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP)).commit()
        return pair
    }

    @Synchronized
    private fun registrationId(): Int {
        val prefs = prefs(PREFS)
        // 1 + nextInt(16380) gives 1 to 16380, so a stored id is never 0; it changes only after
        // deleteMyKeys.
        if (!prefs.contains("registrationId")) prefs.edit().putInt("registrationId", 1 + random.nextInt(16380)).commit()
        return prefs.getInt("registrationId", 0)
    }

    private fun encode(key: PublicKey): String = Base64.encodeToString(key.encoded, Base64.NO_WRAP)

    private fun publicKey(text: String?): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(text, Base64.NO_WRAP)))
}
