/*
 * Base type of the app's result events. Success simply means no error is stored, and subclasses
 * turn a result into a failure through markThisAsError.
 */
package com.priredex.common;

/**
 * Outcome of a step of the app's data flow: a success, or an error carrying its cause.
 */
public class Event {
    /**
     * Null means success. The field is not final because markThisAsError may set it after
     * construction.
     */
    private Throwable error;

    public Event() {
        this(null);
    }

    public Event(Throwable error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Throwable getError() {
        return error;
    }

    protected void markThisAsError(Throwable error) {
        this.error = error;
    }

    protected void markThisAsError(String message) {
        // A bare message becomes a RuntimeException, so getError never returns a plain String.
        markThisAsError(new RuntimeException(message));
    }

    @Override
    public String toString() {
        return "Event{" + (isSuccess() ? "success" : "error=" + error) + '}';
    }
}
