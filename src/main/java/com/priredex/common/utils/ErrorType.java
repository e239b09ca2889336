/*
 * Categories that ErrorResolver.resolve assigns to failures, with CUSTOM as its fallback.
 */
package com.priredex.common.utils;

public enum ErrorType {
    SPECIAL_CASE_BROKEN_CLIENT_ROUTING,
    NO_INTERNET,
    INVALID_SESSION_AUTH_HASH,
    INVALID_CREDENTIALS,
    LIMITED_USER,
    CUSTOM,
    USER_BANNED
}
