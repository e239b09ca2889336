package com.priredex.service.rx.events;

import com.google.gson.JsonElement;
import com.priredex.common.Event;

/**
 * An event related to login proces.
 */
public class LoginEvent extends Event {
    /**
     * Null for error events.
     */
    private final JsonElement jsonElement;

    /**
     * Constructs event in case of error.
     */
    public LoginEvent(final Throwable throwable) {
        super(throwable);
        this.jsonElement = null;
    }

    /**
     * Constructs when there are no error, and take data as JsonElement
     */
    public LoginEvent(JsonElement jsonElement) {
        // The argument is stored unchecked. A null element is possible and is not marked as error.
        this.jsonElement = jsonElement;
    }

    public JsonElement getJsonElement() {
        return jsonElement;
    }

    @Override
    public String toString() {
        return "LoginEvent{" +
                "jsonElement=" + jsonElement +
                '}';
    }
}
