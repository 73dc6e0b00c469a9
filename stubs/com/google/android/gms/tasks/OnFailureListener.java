// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks): the failure listener of a Task.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
