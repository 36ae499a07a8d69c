/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener, written for
 * this project (Play services are not available here). Only the members used are provided.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
