// Stand-in for Google Play services' com.google.android.gms.drive.query.Filter: a condition on a file's
// metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
    boolean matches(Metadata metadata);
}
