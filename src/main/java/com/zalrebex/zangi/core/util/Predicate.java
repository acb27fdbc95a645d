/*
 * Generic one-argument test that answers true or false for an element.
 */
package com.zalrebex.zangi.core.util;

public interface Predicate<T> {

    boolean apply(T element);
}
