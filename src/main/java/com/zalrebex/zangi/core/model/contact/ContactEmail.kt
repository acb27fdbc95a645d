package com.zalrebex.zangi.core.model.contact

/** One e-mail row of a contact being added or edited: the address, its shown label, and whether it is an app user's. */
class ContactEmail(var email: String, var label: String, val isZangi: Boolean)
