// Stand-in for Play Core's Task: a result that arrives later, on the main looper, as the store's answers do.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<T>> listeners = new ArrayList<OnCompleteListener<T>>();
    private boolean complete;
    private T result;
    private Exception exception;

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    /** Ends the task on the main looper with a result (the store's side). */
    public void setResult(T value) {
        finishOnMainLooper(value, null);
    }

    /** Ends the task on the main looper with a failure (the store's side). */
    public void setException(Exception e) {
        finishOnMainLooper(null, e);
    }

    private void finishOnMainLooper(final T value, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<OnCompleteListener<T>> toCall;
                synchronized (Task.this) {
                    complete = true;
                    result = value;
                    exception = e;
                    toCall = new ArrayList<OnCompleteListener<T>>(listeners);
                    listeners.clear();
                }
                for (OnCompleteListener<T> listener : toCall) {
                    listener.onComplete(Task.this);
                }
            }
        });
    }
}
