/*
 * Carries a payment verification result: the server's JSON response, or the error passed to the
 * Event base, in which case jsonElement is null.
 */
package com.priredex.ui.rx.events;

import com.google.gson.JsonElement;
import com.priredex.common.Event;

public class VerificationEvent extends Event {
    private final JsonElement jsonElement;

    public VerificationEvent(Throwable e) {
        super(e);
        jsonElement = null;
    }

    public VerificationEvent(JsonElement jsonElement) {
        this.jsonElement = jsonElement;
    }

    public JsonElement getJsonElement() {
        return jsonElement;
    }

    @Override
    public String toString() {
        return "VerificationEvent{" +
                "jsonElement=" + jsonElement +
                '}';
    }
}
