// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks.Continuation): the next
// step that Task.continueWithTask runs once the task before it is complete.
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {

    TContinuationResult then(Task<TResult> task) throws Exception;
}
