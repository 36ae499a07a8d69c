/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener, written for
 * this project (Play services are not available here). Only the members used are provided.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
