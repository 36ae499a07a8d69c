/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Continuation, written for this
 * project (Play services are not available here; CameraView implements it). Only the members
 * used are provided.
 */
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
