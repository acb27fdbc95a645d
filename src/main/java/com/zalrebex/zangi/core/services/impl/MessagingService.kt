package com.zalrebex.zangi.core.services.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.endtoend.enums.MessageField
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.core.util.io.FileByteUtils
import java.io.File
import java.net.URL
import java.util.TreeMap

/**
 * The message work ChatMessageService hands on: storing outgoing messages, end-to-end encrypting
 * a message's fields before it goes out, building contact and GIF messages, and keeping GIF files.
 */
object MessagingService {
    private val TAG = MessagingService::class.java.canonicalName

    private val storage
        get() = Engine.getInstance().servicesR

    private val chat: ChatMessageService
        get() = ChatMessageService.getInstance()

    /** Writes the message's current state (status, crypt info, resend count) to its stored row. */
    fun deliverMessage(message: ZangiMessage) {
        storage.updateMessageRead(message)
    }

    /**
     * Records how the message is to be encrypted and stores it as an outgoing message; its
     * conversation is created when missing and its id set on the message.
     */
    fun prepareOutgoing(message: ZangiMessage, cryptType: CryptType) {
        message.cryptInfo = cryptType
        storage.saveIncomingMessage(message)
    }

    /** Where the encrypted copy of a message's file is written before upload. */
    fun buildKey(msgId: String?): String = ChatDataService.hiddenFilesDir + msgId + ".enc"

    /**
     * Encrypts the given fields for the peer; the message then carries them (the file's
     * encrypted bytes go to buildKey) and the callback sends it on. Without encryption the
     * message goes on as it is.
     */
    fun sendEncryptedMessage(message: ZangiMessage, file: File?, text: String?, info: String?, remotePath: String?,
                             thumb: ByteArray?, callback: (ZangiMessage) -> Unit) {
        // A TreeMap keeps the fields in MessageField's declared order, whichever of them are
        // present.
        val fields = TreeMap<MessageField, Any>()
        text?.let { fields[MessageField.A_MSG_TEXT] = it }
        thumb?.let { fields[MessageField.B_MSG_THUMB] = it }
        info?.let { fields[MessageField.C_MSG_INFO] = it }
        remotePath?.let { fields[MessageField.D_FILE_MSG_REMOTE_PATH] = it }
        // A missing or unreadable file adds no E_FILE field, so no .enc copy is written for it.
        if (file != null && file.exists()) {
            FileByteUtils.readBytes(file.path)?.let { fields[MessageField.E_FILE] = it }
        }
        // The peer is the recipient, or the chat when to is null, with its domain stripped.
        val peer = PhoneUtils.stripDomain(message.to ?: message.chat)
        try {
            // If encryption throws, the message still goes on, with cryptInfo left as prepared
            // rather than ENCRYPTED_OK. The callback runs on both paths.
            CryptManager.encrypt(message.isGroup, Identity.username ?: "", peer, fields) { _, _, _, encrypted, _ ->
                (encrypted[MessageField.A_MSG_TEXT] as? String)?.let { message.encryptMessage = it }
                (encrypted[MessageField.B_MSG_THUMB] as? ByteArray)?.let { message.encryptThumbnailData = it }
                (encrypted[MessageField.C_MSG_INFO] as? String)?.let { message.encryptMessageInfo = it }
                (encrypted[MessageField.D_FILE_MSG_REMOTE_PATH] as? String)?.let { message.encryptFileRemotePath = it }
                (encrypted[MessageField.E_FILE] as? ByteArray)?.let { FileByteUtils.writeBytes(buildKey(message.msgId), it) }
                // Marked only after every encrypted field has been copied onto the message.
                message.cryptInfo = CryptType.ENCRYPTED_OK
                callback(message)
            }
        } catch (e: Exception) {
            AppLogger.logError(TAG, "encrypt failed for " + message.msgId + ": " + e)
            callback(message)
        }
    }

    /**
     * A contact-card message: the shown text plus the contacts as JSON in msgInfo, stored and
     * sent like a text message. A given message is filled in place of a new one.
     */
    fun createContactMessage(contactId: String, message: ZangiMessage?, contacts: List<ContactMessageInfo>?, text: String?,
                             isGroup: Boolean, replyMessage: ZangiMessage?): ZangiMessage {
        val contactMessage = message ?: ZangiMessage()
        val time = System.currentTimeMillis()
        contactMessage.to = contactId
        contactMessage.chat = contactId
        contactMessage.from = Identity.username
        contactMessage.isPersonal = contactId == Identity.username
        contactMessage.msg = text ?: ""
        // Null contacts are written as "[]".
        contactMessage.msgInfo = ObjectMapper().writeValueAsString(contacts ?: emptyList<ContactMessageInfo>())
        contactMessage.isIncoming = false
        contactMessage.isGroup = isGroup
        contactMessage.setMsgTypeByInt(ZangiMessage.MessageType.CONTACT.ordinal)
        contactMessage.time = time
        // An id is made only for a new message: "msgId" plus the time in ms, e.g. "msgId12345".
        if (contactMessage.msgId == null) {
            contactMessage.msgId = "msgId$time"
        }
        attachReply(contactMessage, replyMessage)
        send(contactMessage)
        return contactMessage
    }

    /**
     * A GIF message: the GIF's id is both its remote path and its extra; a GIF not yet kept on the
     * device (isNew) is saved first.
     */
    fun sendGifMessage(gif: GiphyResult?, to: String?, isGroup: Boolean?, isNew: Boolean?, replyMessage: ZangiMessage?) {
        // Nothing is saved or sent without a GIF or a recipient.
        if (gif == null || to == null) return
        if (isNew == true) {
            saveGiphy(gif)
        }
        val message = ZangiMessage()
        val time = System.currentTimeMillis()
        message.to = to
        message.chat = to
        message.from = Identity.username
        message.isPersonal = to == Identity.username
        message.isIncoming = false
        message.isGroup = isGroup == true
        message.setMsgTypeByInt(ZangiMessage.MessageType.IMAGE.ordinal)
        message.ext = "gif"
        message.extra = gif.id
        message.fileRemotePath = gif.id
        message.filePath = Giphy.gifPath(gif.id)
        message.time = time
        // A GIF message always gets a new id, unlike createContactMessage.
        message.msgId = "msgId$time"
        attachReply(message, replyMessage)
        send(message)
    }

    /** Fetches the GIF from its remote path (its id) into the animations folder, off the calling thread. */
    fun downloadGiphy(gif: GiphyResult?) {
        val id = gif?.id ?: return
        MainApplication.getExecutor().execute {
            fetch(id, File(Giphy.gifPath(id)))
        }
    }

    /** Keeps the GIF among the stored ones (used time now) and fetches its files when missing. */
    fun saveGiphy(gif: GiphyResult?) {
        val id = gif?.id ?: return
        val giphy = storage.getGiphy(id) ?: Giphy()
        // A row found without an id, or a fresh Giphy, is inserted; an existing one is updated.
        val isNew = giphy.id == null
        giphy.id = gif.id
        giphy.path = Giphy.gifPath(gif.id)
        giphy.thumbPath = Giphy.gifThumbPath(gif.id)
        giphy.width = gif.width
        giphy.height = gif.height
        giphy.time = System.currentTimeMillis()
        if (isNew) storage.saveGiphy(giphy) else storage.updateGiphy(giphy)
        if (!Giphy.isGifExist(gif.id)) {
            downloadGiphy(gif)
        }
    }

    /** Deletes a GIF's downloaded file, and its preview too when withThumbnail is set. */
    fun deleteGifFiles(gifId: String?, withThumbnail: Boolean) {
        if (gifId == null) return
        File(Giphy.gifPath(gifId)).delete()
        if (withThumbnail) {
            File(Giphy.gifThumbPath(gifId)).delete()
        }
    }

    /**
     * The reply points to a stored copy of the quoted message, never to the original.
     */
    private fun attachReply(message: ZangiMessage, replyMessage: ZangiMessage?) {
        if (replyMessage == null) return
        val copy = chat.copyAsReply(replyMessage)
        storage.updateMessage(copy)
        message.repId = copy.msgId
        message.replyMessage = copy
    }

    /**
     * Every message is marked NEED_TO_ENCRYPT first. A personal message, one to the user's own
     * number, is stored and shown but never sent.
     */
    private fun send(message: ZangiMessage) {
        chat.encryptMessage(message, CryptType.NEED_TO_ENCRYPT)
        if (!message.isPersonal) {
            chat.sendMessage(message)
        }
        chat.onMessageUpdated(message)
    }

    private fun fetch(url: String, target: File) {
        try {
            target.parentFile?.mkdirs()
            URL(url).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            // A failed download removes the partial file, so nothing half-written stays at the
            // GIF's path.
            target.delete()
            AppLogger.logError(TAG, "GIF download failed $url: $e")
        }
    }
}
