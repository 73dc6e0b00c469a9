// Stand-in for Google Play services' com.google.android.gms.drive.query.Filters: builds query filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/**
 * Builds filters that are checked on the device against each Metadata, where Play services hands
 * them to the Drive service.
 */
public final class Filters {

    private Filters() {
    }

    public static Filter contains(final SearchableField field, final String value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                String fieldValue = field.valueOf(metadata);
                return fieldValue != null && fieldValue.contains(value);
            }
        };
    }

    public static Filter and(final Filter... filters) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                for (Filter filter : filters) {
                    if (!filter.matches(metadata)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
