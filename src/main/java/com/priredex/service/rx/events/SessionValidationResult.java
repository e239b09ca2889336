/*
 * Records the outcome of a session validation with two flags: whether it ran at app start and
 * whether an invalid result should be ignored. The public constructors differ only in carrying
 * either the JSON response or the throwable passed to Event.
 */
package com.priredex.service.rx.events;

import com.google.gson.JsonElement;
import com.priredex.common.Event;

/**
 * An event containing state of successful or erroneous session validation.
 */

public class SessionValidationResult extends Event {
    /**
     * Whether the validation was made while opening application.
     */
    private final boolean onAppStart;
    /**
     * Whether an invalid session result should be ignored.
     */
    private final boolean needIgnore;
    /**
     * Null when the result was built from a throwable.
     */
    public final JsonElement jsonElement;

    public SessionValidationResult(boolean needIgnore, boolean onAppStart, JsonElement jsonElement) {
        this(true, needIgnore, onAppStart, jsonElement, null);
    }

    public SessionValidationResult(boolean needIgnore, boolean onAppStart, Throwable throwable) {
        this(false, needIgnore, onAppStart, null, throwable);
    }

    /**
     * The success or error state comes from the throwable given to super, null for the JSON
     * constructor; returnsGood is not stored.
     */
    private SessionValidationResult(boolean returnsGood, boolean needIgnore, boolean onAppStart, JsonElement jsonElement, Throwable throwable) {
        super(throwable);
        this.needIgnore = needIgnore;
        this.onAppStart = onAppStart;
        this.jsonElement = jsonElement;
    }

    @Override
    public String toString() {
        return "SessionValidationResult{" +
                "onAppStart=" + onAppStart +
                ", needIgnore=" + needIgnore +
                ", super is:" + super.toString() +
                '}';
    }

    public boolean needIgnore() {
        return needIgnore;
    }

    public boolean isOnAppStart() {
        return onAppStart;
    }
}
