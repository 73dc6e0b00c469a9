// Stand-in for Google Play services' com.google.android.gms.drive.MetadataBuffer: the results of a query.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.List;

public class MetadataBuffer {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }
}
