/*
 * Stand-in for Firebase Cloud Messaging, whose push server needs Google's servers: a push
 * message, its data as a map.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
