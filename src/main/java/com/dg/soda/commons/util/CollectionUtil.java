/*
 * Emptiness checks that count a null collection as empty, so isNotEmpty is true only for a
 * non-null collection that has elements.
 */
package com.dg.soda.commons.util;

import java.util.Collection;

public class CollectionUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
