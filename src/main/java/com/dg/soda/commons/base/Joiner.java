/*
 * Builds delimited text. on fixes the separator, and appendTo writes the first part and then a
 * separator before each further part, so no separator leads or trails. Parts a, b, c with ", "
 * append "a, b, c", and no parts append nothing.
 */
package com.dg.soda.commons.base;

import java.util.Iterator;

/**
 * Joins the string forms of the parts with a separator.
 */
public final class Joiner {
    private final String separator;

    private Joiner(String separator) {
        this.separator = separator;
    }

    public static Joiner on(String separator) {
        return new Joiner(separator);
    }

    public StringBuilder appendTo(StringBuilder builder, Iterable<?> parts) {
        Iterator<?> it = parts.iterator();
        if (it.hasNext()) {
            builder.append(it.next());
            while (it.hasNext()) {
                builder.append(separator);
                builder.append(it.next());
            }
        }
        return builder;
    }
}
