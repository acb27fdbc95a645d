package com.zalrebex.zangi.addcontact

import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.text.TextUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.ContactNumberItem
import com.pcglobalco.bingotelapp.R

/**
 * The labels of contact numbers and e-mails (the phone book's type codes, the stored label names
 * and the shown texts), and writing a contact into the phone's contacts.
 */
object ContactLabels {
    private const val TAG = "ContactLabels"

    /** Each label: its stored name (ContactsHelper's), its text, its phone type and its e-mail type (0: none). */
    enum class LabelType(val key: String, val textRes: Int, val phoneType: Int, val emailType: Int) {
        MOBILE("mobile", R.string.title_mobile, Phone.TYPE_MOBILE, Email.TYPE_MOBILE),
        HOME("home", R.string.title_home, Phone.TYPE_HOME, Email.TYPE_HOME),
        WORK("work", R.string.title_work, Phone.TYPE_WORK, Email.TYPE_WORK),
        /**
         * 0 marks labels with no e-mail type: getEmailLabels leaves them out and createContact
         * stores such e-mails as other.
         */
        MAIN("main", R.string.title_main, Phone.TYPE_MAIN, 0),
        WORK_FAX("fax_work", R.string.title_work_fax, Phone.TYPE_FAX_WORK, 0),
        HOME_FAX("fax_home", R.string.title_home_fax, Phone.TYPE_FAX_HOME, 0),
        PAGER("pager", R.string.title_pager, Phone.TYPE_PAGER, 0),
        OTHER("other", R.string.title_other, Phone.TYPE_OTHER, Email.TYPE_OTHER);

        /** The shown text of a label. */
        object LabelTypeMapper {
            /**
             * The text follows the app's current language, so it is not a stable key for storing.
             */
            fun toLabel(type: LabelType): String = MainApplication.getMainContext().getString(type.textRes)

            fun mapa(type: LabelType): String = toLabel(type)
        }

        companion object {
            /** The label a shown text or stored name stands for; mobile for any other. */
            fun getLabelType(label: String?): LabelType {
                val context = MainApplication.getMainContext()
                // A stored name matches ignoring case, a shown text only exactly; null and unknown
                // labels fall back to MOBILE.
                return values().firstOrNull { it.key.equals(label, true) || context.getString(it.textRes) == label } ?: MOBILE
            }
        }
    }

    fun getNumberLabels(): Array<String> = LabelType.values().map { LabelType.LabelTypeMapper.toLabel(it) }.toTypedArray()

    fun getEmailLabels(): Array<String> =
            LabelType.values().filter { it.emailType != 0 && it != LabelType.MOBILE }.map { LabelType.LabelTypeMapper.toLabel(it) }.toTypedArray()

    /** The shown text of a stored label name ("mobile", "work" ...). */
    fun getLabelText(label: String?, context: Context): String? = context.getString(LabelType.getLabelType(label).textRes)

    /** Deletes the phone-book contact with this id; false when there is none. */
    fun deleteContactById(context: Context, contactId: Long): Boolean {
        // A negative id stands for no phone-book contact, so nothing is deleted.
        if (contactId < 0) {
            return false
        }
        // Deletes every raw contact under this contact id; the count is of raw contacts removed.
        val deleted = context.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.CONTACT_ID + "=?", arrayOf(contactId.toString()))
        return deleted > 0
    }

    /**
     * Writes a contact into the phone's contacts: mode 2 adds the numbers, e-mails and photo to the
     * existing raw contact of that name (rawIds), mode 1 (or no such contact) inserts a new one.
     * Rows with nothing typed are skipped. False when the contacts provider refuses the write.
     */
    fun createContact(context: Context, name: String, numbers: ArrayList<ContactNumberItem>, emails: ArrayList<ContactEmail>,
                      photo: ByteArray?, rawIds: ArrayList<Int>, mode: Int): Boolean {
        val ops = ArrayList<ContentProviderOperation>()
        // Only mode 2 with a known raw contact adds to an existing one; only the first raw id is
        // used.
        val existing = if (mode == 2 && rawIds.isNotEmpty()) rawIds[0] else null
        fun data(mime: String): ContentProviderOperation.Builder {
            val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.MIMETYPE, mime)
            // Rows of an existing contact name its raw id; rows of a new one refer back to the
            // result of operation 0, so the raw-contact insert must stay first in ops.
            return if (existing != null) builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, existing)
            else builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
        }
        if (existing == null) {
            // No account type or name: the contact is kept on the device, outside any account.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build())
            // The name is written only for a new contact; mode 2 keeps the existing name.
            ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build())
        }
        for (item in numbers) {
            // Blank or whitespace-only numbers are skipped; the number is stored untrimmed.
            if (TextUtils.isEmpty(item.number.trim())) continue
            ops.add(data(Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, item.number)
                    .withValue(Phone.TYPE, LabelType.getLabelType(item.type).phoneType)
                    .build())
        }
        for (item in emails) {
            if (TextUtils.isEmpty(item.email.trim())) continue
            val type = LabelType.getLabelType(item.label).emailType
            ops.add(data(Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, item.email)
                    .withValue(Email.TYPE, if (type != 0) type else Email.TYPE_OTHER)
                    .build())
        }
        if (photo != null) {
            ops.add(data(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build())
        }
        return try {
            // All rows go in one batch; any exception is logged and reported as false.
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            true
        } catch (e: Exception) {
            AppLogger.logError(TAG, "contact not written", e)
            false
        }
    }
}
