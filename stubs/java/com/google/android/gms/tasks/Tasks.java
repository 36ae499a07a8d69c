/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Tasks, written for this project
 * (Play services are not available here; CameraView calls it). Only the members used are
 * provided. As in Play services, call() runs the callable on the main thread and await() must
 * not be called on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        source.trySetException(e);
        return source.getTask();
    }

    public static <TResult> Task<TResult> forCanceled() {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        source.trySetCanceled();
        return source.getTask();
    }

    public static <TResult> Task<TResult> call(final Callable<TResult> callable) {
        if (callable == null) {
            throw new NullPointerException("Callback must not be null");
        }
        final TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        TaskCompletionSource.MAIN_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(callable.call());
                } catch (Exception e) {
                    source.trySetException(e);
                } catch (Throwable t) {
                    source.trySetException(new RuntimeException(t));
                }
            }
        });
        return source.getTask();
    }

    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        // Play services compares Looper.getMainLooper() with Looper.myLooper() directly, so it
        // also throws when both are null. This stub skips the check when there is no main looper,
        // so await() then goes on to wait on whatever thread calls it.
        if (Looper.getMainLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        if (task == null) {
            throw new NullPointerException("Task must not be null");
        }
        final CountDownLatch latch = new CountDownLatch(1);
        task.addOnCompleteListener(TaskCompletionSource.DIRECT, new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> completed) {
                latch.countDown();
            }
        });
        latch.await();
        if (task.isSuccessful()) {
            return task.getResult();
        }
        if (task.isCanceled()) {
            throw new CancellationException("Task is already canceled");
        }
        throw new ExecutionException(task.getException());
    }
}
