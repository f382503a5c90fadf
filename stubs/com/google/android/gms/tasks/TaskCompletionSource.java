// Stand-in for Google Play services' TaskCompletionSource: lets a local stand-in (such as the
// Firebase Auth one) create a Task and complete it (the real tasks are completed by the Play
// services app, which isn't on this machine).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * getTask hands out the task; setResult or setException completes it once. Listeners are called on
 * the main looper.
 */
public class TaskCompletionSource<TResult> {

    private final LocalTask<TResult> task = new LocalTask<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    /**
     * A null exception is not rejected in this stub, so the task completes as a success with a
     * null result; the Play services class requires a non-null exception.
     */
    public void setException(Exception exception) {
        task.complete(null, exception);
    }

    private static final class LocalTask<TResult> extends Task<TResult> {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
        private boolean complete = false;
        private TResult result = null;
        private Exception exception = null;

        void complete(TResult result, Exception exception) {
            List<OnCompleteListener<TResult>> toCall;
            synchronized (this) {
                if (complete) {
                    throw new IllegalStateException("Task is already complete");
                }
                this.complete = true;
                this.result = result;
                this.exception = exception;
                toCall = new ArrayList<>(listeners);
                listeners.clear();
            }
            for (OnCompleteListener<TResult> listener : toCall) {
                post(listener);
            }
        }

        private void post(final OnCompleteListener<TResult> listener) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(LocalTask.this);
                }
            });
        }

        @Override
        public synchronized boolean isComplete() {
            return complete;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public synchronized TResult getResult() {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                // A failure comes back wrapped in IllegalStateException here, whereas the Play
                // services task throws RuntimeExecutionException.
                throw new IllegalStateException(exception);
            }
            return result;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            synchronized (this) {
                if (!complete) {
                    listeners.add(listener);
                    return this;
                }
            }
            post(listener);
            return this;
        }
    }
}
