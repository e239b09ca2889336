/*
 * Holds compile-time constants the app shares: the API server's address and request key, the
 * session type, the default protocol, timing limits and the web pages it opens.
 */
package com.priredex;

/**
 * The app's settings.
 */
public class Config {
    /**
     * The provider's API server; here the stand-in of stubs/ on this machine.
     */
    public static final String API_ENDPOINT = "http://localhost:18080/";
    /**
     * Shared with the API server: a request's client_auth_hash is md5(AUTHORIZATION_KEY + time).
     */
    public static final String AUTHORIZATION_KEY = "priredex-client-key";
    public static final int SESSION_TYPE = 2;
    /**
     * The key of a node's address in the location list, and of the address group in the port map.
     */
    public static final String IP_GROUP = "ip";
    public static final String DEFAULT_PROTOCOL = "UDP";
    /**
     * 15 × 60 × 1000 = 900000 milliseconds, so fifteen minutes.
     */
    public static final long SESSION_UPDATE_INTERVAL = 15 * 60 * 1000;
    /**
     * 30 × 1000 = 30000 milliseconds, so thirty seconds.
     */
    public static final long MAXIMAL_WAIT_TIME_FOR_TURNING_ON = 30 * 1000;
    public static final String URL_FORGOT_PASSWORD = "https://vpnservice.example/forgot-password";
    public static final String URL_UPGRADE = "https://vpnservice.example/upgrade";
}
