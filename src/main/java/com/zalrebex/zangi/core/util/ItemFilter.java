package com.zalrebex.zangi.core.util;

/**
 * Decides one element of a scan (CollectionUtils.filterWhile): a positive result keeps it, zero
 * skips it, a negative result stops the scan.
 */
public interface ItemFilter<T> {

    /**
     * Only the sign of the result counts, not its size.
     */
    int evaluate(T element);
}
