package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task, part of the Firebase stand-in: a task that has
 * already completed with its result.
 */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
