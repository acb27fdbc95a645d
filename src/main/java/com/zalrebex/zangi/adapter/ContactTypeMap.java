/*
 * Declares an empty final class with no fields or methods.
 */
package com.zalrebex.zangi.adapter;

public final class ContactTypeMap {
}
