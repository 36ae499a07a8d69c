/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.TaskCompletionSource, written
 * for this project (Play services are not available here; CameraView and the ML Kit stand-in use
 * it). Only the members used are provided. It also holds the working Task implementation.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

public class TaskCompletionSource<TResult> {

    private final TaskImpl<TResult> task = new TaskImpl<>();

    public TaskCompletionSource() {
    }

    public Task<TResult> getTask() {
        return task;
    }

    /** Throws IllegalStateException when the task is already complete. */
    public void setResult(TResult result) {
        if (!task.complete(result, null, false)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetResult(TResult result) {
        return task.complete(result, null, false);
    }

    public boolean trySetException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        return task.complete(null, e, false);
    }

    boolean trySetCanceled() {
        return task.complete(null, null, true);
    }

    /** Runs commands on the calling thread. */
    static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    /** Runs commands on the main thread, as Play services does for listeners given no executor. */
    static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            Looper mainLooper = Looper.getMainLooper();
            // With no main looper the command runs at once on the calling thread; Play services
            // always posts it to the main thread.
            if (mainLooper == null) {
                command.run();
            } else {
                new Handler(mainLooper).post(command);
            }
        }
    };

    static final class TaskImpl<TResult> extends Task<TResult> {
        private final Object lock = new Object();
        private final List<Runnable> pending = new ArrayList<>();
        private boolean complete;
        private boolean canceled;
        private TResult result;
        private Exception exception;

        boolean complete(TResult result, Exception exception, boolean canceled) {
            List<Runnable> callbacks;
            synchronized (lock) {
                if (complete) {
                    return false;
                }
                this.complete = true;
                this.result = result;
                this.exception = exception;
                this.canceled = canceled;
                callbacks = new ArrayList<>(pending);
                pending.clear();
                lock.notifyAll();
            }
            for (Runnable callback : callbacks) {
                callback.run();
            }
            return true;
        }

        /** Hands the command to the executor once the task is complete (at once if it already is). */
        private void whenComplete(final Executor executor, final Runnable command) {
            Runnable dispatch = new Runnable() {
                @Override
                public void run() {
                    executor.execute(command);
                }
            };
            synchronized (lock) {
                if (!complete) {
                    pending.add(dispatch);
                    return;
                }
            }
            dispatch.run();
        }

        @Override
        public boolean isComplete() {
            synchronized (lock) {
                return complete;
            }
        }

        @Override
        public boolean isSuccessful() {
            synchronized (lock) {
                return complete && !canceled && exception == null;
            }
        }

        @Override
        public boolean isCanceled() {
            synchronized (lock) {
                return canceled;
            }
        }

        @Override
        public TResult getResult() {
            synchronized (lock) {
                if (!complete) {
                    throw new IllegalStateException("Task is not yet complete");
                }
                if (canceled) {
                    throw new CancellationException("Task is already canceled.");
                }
                if (exception != null) {
                    // The wrapper here is a plain RuntimeException; Play services throws its own
                    // RuntimeExecutionException subclass, so a catch for that type will not see
                    // this one.
                    throw new RuntimeException(exception);
                }
                return result;
            }
        }

        @Override
        public Exception getException() {
            synchronized (lock) {
                return exception;
            }
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            return addOnCompleteListener(MAIN_THREAD, listener);
        }

        @Override
        public Task<TResult> addOnCompleteListener(Executor executor, final OnCompleteListener<TResult> listener) {
            whenComplete(executor, new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(TaskImpl.this);
                }
            });
            return this;
        }

        @Override
        public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
            whenComplete(MAIN_THREAD, new Runnable() {
                @Override
                public void run() {
                    if (isSuccessful()) {
                        listener.onSuccess(result);
                    }
                }
            });
            return this;
        }

        @Override
        public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
            whenComplete(MAIN_THREAD, new Runnable() {
                @Override
                public void run() {
                    if (!canceled && exception != null) {
                        listener.onFailure(exception);
                    }
                }
            });
            return this;
        }

        @Override
        public <TContinuationResult> Task<TContinuationResult> continueWithTask(Executor executor, final Continuation<TResult, Task<TContinuationResult>> continuation) {
            final TaskCompletionSource<TContinuationResult> source = new TaskCompletionSource<>();
            whenComplete(executor, new Runnable() {
                @Override
                public void run() {
                    try {
                        follow(continuation.then(TaskImpl.this), source);
                    } catch (Exception e) {
                        // An exception from getResult() inside the continuation is stored here
                        // still wrapped in RuntimeException; Play services unwraps it back to the
                        // failed task's own exception.
                        source.trySetException(e);
                    }
                }
            });
            return source.getTask();
        }

        @Override
        public <TContinuationResult> Task<TContinuationResult> onSuccessTask(final SuccessContinuation<TResult, TContinuationResult> successContinuation) {
            final TaskCompletionSource<TContinuationResult> source = new TaskCompletionSource<>();
            whenComplete(MAIN_THREAD, new Runnable() {
                @Override
                public void run() {
                    if (canceled) {
                        source.trySetCanceled();
                    } else if (exception != null) {
                        source.trySetException(exception);
                    } else {
                        try {
                            follow(successContinuation.then(result), source);
                        } catch (Exception e) {
                            source.trySetException(e);
                        }
                    }
                }
            });
            return source.getTask();
        }

        /** Completes source the way next completes; a null next fails it. */
        private static <T> void follow(Task<T> next, final TaskCompletionSource<T> source) {
            if (next == null) {
                source.trySetException(new NullPointerException("Continuation returned null"));
                return;
            }
            next.addOnCompleteListener(DIRECT, new OnCompleteListener<T>() {
                @Override
                public void onComplete(Task<T> completed) {
                    if (next.isCanceled()) {
                        source.trySetCanceled();
                    } else if (next.getException() != null) {
                        source.trySetException(next.getException());
                    } else {
                        source.trySetResult(next.getResult());
                    }
                }
            });
        }
    }
}
