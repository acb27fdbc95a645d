package com.zalrebex.zangi.items

import com.zalrebex.zangi.core.model.contact.ZangiContact

/** A contact chosen in multi-select mode, shown by its avatar in the horizontal list. */
class SelectedContactItem(val contact: ZangiContact?)
