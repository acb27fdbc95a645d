/*
 * Immutable entry for one number, with its display fields, flags and an untyped source object.
 */
package com.zalrebex.zangi.items

data class InfoNumberItemSource(val number: String?,val displayName :String?, val type :String?, val status : String?,val isInternal: Boolean, val isFavorite: Boolean, val source :Any?,val isHighlight:Boolean);
