/*
 * Small helpers that scan a collection in iteration order with a caller-supplied test, treating a
 * null collection as empty.
 */
package com.zalrebex.zangi.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {
    /**
     * Returns null both when nothing matches and when the collection is null.
     */
    public static <T> T findFirst(Collection<T> collection, Predicate<T> predicate) {
        if (collection == null)
            return null;
        for (T item : collection) {
            if (predicate.apply(item))
                return item;
        }
        return null;
    }

    /**
     * A positive result keeps the item, zero skips it and a negative result stops the scan. For
     * results 1, 0, -1, 1 only the first item is returned.
     */
    public static <T> List<T> filterWhile(Collection<T> collection, ItemFilter<T> predicate) {
        List<T> result = new ArrayList<T>();
        if (collection == null)
            return result;
        for (T item : collection) {
            int res = predicate.evaluate(item);
            if (res > 0) result.add(item);
            else if (res < 0) break;
        }
        return result;
    }
}
