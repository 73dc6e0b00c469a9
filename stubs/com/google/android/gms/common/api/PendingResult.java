// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: a result that
// await() computes on the calling thread and setResultCallback() delivers on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R extends Result> {

    public abstract R await();

    public void setResultCallback(final ResultCallback<? super R> callback) {
        final R result = await();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
