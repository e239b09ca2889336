/*
 * Holds a VPN username and password, or the error met while fetching them. The JSON constructor
 * expects an object whose "data" object holds Base64-encoded "username" and "password" strings,
 * decoded into strings in the platform default charset. Missing keys or wrong types throw from
 * that constructor instead of producing an error event; in ServerCredentials that throw happens
 * inside map and is turned into an error event by onErrorReturn.
 */
package com.priredex.service.rx.events;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.priredex.common.Event;

/**
 * An event containing server credentials or the error fetching them from server.
 */

public class ServerCredential extends Event {
    private final String username;
    private final String password;

    /**
     * The two-argument and error constructors both delegate here, passing null for whichever part
     * is absent.
     */
    public ServerCredential(String vpnUsername, String vpnPassword, Throwable throwable) {
        super(throwable);
        this.username = vpnUsername;
        this.password = vpnPassword;
    }

    public ServerCredential(String vpnUsername, String vpnPassword) {
        this(vpnUsername, vpnPassword, null);
    }

    /**
     * Constructs event in case of error.
     */
    public ServerCredential(Throwable throwable) {
        this(null, null, throwable);
    }

    /**
     * Constructs event based on json response
     */
    public ServerCredential(JsonElement jsonElement) {
        JsonObject data = jsonElement.getAsJsonObject().get("data").getAsJsonObject();
        this.username = new String(Base64.decode(data.get("username").getAsString(), Base64.DEFAULT));
        this.password = new String(Base64.decode(data.get("password").getAsString(), Base64.DEFAULT));
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "ServerCredential{" +
                "username='" + username + '\'' +
                ", password='" + password + '\'' +
                '}';
    }
}
