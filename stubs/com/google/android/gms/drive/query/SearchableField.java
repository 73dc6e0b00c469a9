// Stand-in for Google Play services' com.google.android.gms.drive.query.SearchableField: the metadata
// fields a query can filter on (only the title here).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableField {

    public static final SearchableField TITLE = new SearchableField() {
        @Override
        String valueOf(Metadata metadata) {
            return metadata.getTitle();
        }
    };

    private SearchableField() {
    }

    abstract String valueOf(Metadata metadata);
}
