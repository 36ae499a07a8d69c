/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.SuccessContinuation, written for
 * this project (Play services are not available here; CameraView implements it). Only the
 * members used are provided.
 */
package com.google.android.gms.tasks;

public interface SuccessContinuation<TResult, TContinuationResult> {
    Task<TContinuationResult> then(TResult result) throws Exception;
}
