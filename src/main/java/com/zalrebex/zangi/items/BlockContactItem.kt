package com.zalrebex.zangi.items

/** One row of the block list: the contact's name, the blocked number and its label. */
class BlockContactItem(val name: String?, val number: String?, val numberType: String?)
