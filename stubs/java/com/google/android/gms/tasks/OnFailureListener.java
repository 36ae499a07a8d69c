/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnFailureListener, written for
 * this project (Play services are not available here). Only the members used are provided.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
