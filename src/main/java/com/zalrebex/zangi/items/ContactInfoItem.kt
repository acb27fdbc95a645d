/*
 * Holds a contact's editable details in a mutable data class where every field is optional.
 */
package com.zalrebex.zangi.items

import android.graphics.Bitmap
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.core.model.contact.ZangiNumber

/**
 * Every property is a var, so equals and hashCode change if a field is reassigned after
 * construction.
 */
data class ContactInfoItem(var firstName:String? = null, var lastName:String? = null, var numbers: List<String>? = null, var extId:Long? = null
                           ,var id:Long? = null,var zNumbers: ArrayList<ZangiNumber>? = null,var emails: ArrayList<ContactEmail>? = null,var bitmap: Bitmap? = null,var isEdit: Boolean? = false)
