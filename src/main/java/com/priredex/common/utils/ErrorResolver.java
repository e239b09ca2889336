/*
 * Maps failures from network calls to ErrorType values and builds user messages, recoverability
 * checks and logging on that mapping. resolve is the core: for an HTTP failure it parses the error
 * body as JSON and asks JsonHelper, in a fixed order, whether it signals a bad session, bad
 * credentials, a limited user or a ban; for other throwables it looks at the type and message.
 * isErrorRecoverableByItself and maybeLogError both call resolve and act on its result, while
 * getErrorMessage reads the HTTP error body itself without classifying it. Every method is static
 * and keeps no state.
 */
package com.priredex.common.utils;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.priredex.common.Event;
import com.priredex.common.rest.RetrofitException;

import de.blinkt.openvpn.logging.LogUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.HttpException;

public class ErrorResolver {
    public static ErrorType resolve(Throwable e) {
        // Anything that is neither an HttpException nor one of the timeout or host-lookup cases
        // below, as well as any parse failure, ends as CUSTOM.
        if (HttpException.class.isInstance(e)) {
            Gson gson = new Gson();
            try {
                Throwable throwable = HttpException.class.cast(e);
                // The wrapped form carries the response body as a string; if wrapping does not
                // yield a RetrofitException, no code is checked and the result is CUSTOM.
                throwable = RetrofitException.wrapIfIsRetrofit(throwable);
                if (RetrofitException.class.isInstance(throwable)) {
                    RetrofitException retrofitException = (RetrofitException) throwable;
                    JsonObject res = gson.fromJson(retrofitException.getResponseString(), JsonObject.class);
                    LogUtil.logError("error text on step of resolving exception:" + res.toString());
                    // The order matters because errorCode 502 can satisfy both this and the
                    // credentials check; when validation failures name both session_auth_hash and
                    // password, the session result wins.
                    if (JsonHelper.isSessionAuthHashInvalid(res)) {
                        return ErrorType.INVALID_SESSION_AUTH_HASH;
                    }
                    if (JsonHelper.isInvalidCredentials(res)) {
                        return ErrorType.INVALID_CREDENTIALS;
                    }
                    if (JsonHelper.isLimitedRadius(res)) {
                        return ErrorType.LIMITED_USER;
                    }
                    if (JsonHelper.isUserBanned(res)) {
                        return ErrorType.USER_BANNED;
                    }
                }
            } catch (Throwable exception) {
                exception.printStackTrace();
            }
        } else {
            // A socket timeout gets its own type, separate from a plain "timeout" message, which
            // counts as no internet.
            if (SocketTimeoutException.class.isInstance(e)) {
                return ErrorType.SPECIAL_CASE_BROKEN_CLIENT_ROUTING;
            } else if ("timeout".equals(e.getMessage())) {
                return ErrorType.NO_INTERNET;
            } else if (e != null && e.getMessage() != null && e.getMessage().contains("No address associated with hostname")) {
                return ErrorType.NO_INTERNET;
            }
        }
        return ErrorType.CUSTOM;
    }

    /**
     * Reads the HTTP error body directly through Gson, without the RetrofitException wrapper;
     * non-HTTP throwables and bodies that fail to read with IOException give absent.
     */
    public static Optional<JsonObject> getErrorMessage(Throwable e) {
        if (HttpException.class.isInstance(e)) {
            HttpException err = (HttpException) HttpException.class.cast(e);
            try {
                Gson gson = new Gson();
                JsonReader jsonReader = gson.newJsonReader(err.response().errorBody().charStream());
                TypeAdapter<JsonObject> adapter = gson.getAdapter(TypeToken.get(JsonObject.class));
                JsonObject res = adapter.read(jsonReader);
                return Optional.of(res);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return Optional.absent();
    }

    public static String getMessage(final ErrorType errorType) {
        String s = "Unknown error(Please use error message for better information)";
        // Only three types have fixed text; every other type, including CUSTOM, LIMITED_USER and
        // USER_BANNED, keeps the generic message.
        switch (errorType) {
            case NO_INTERNET:
                s = "No internet";
                break;
            case INVALID_SESSION_AUTH_HASH:
                s = "Invalid session";
                break;
            case INVALID_CREDENTIALS:
                s = "Could not log in with provided credentials";
                break;
        }
        return s;
    }

    /**
     * Lets a Throwable reach methods that take an Exception; an Error is wrapped in a
     * RuntimeException with the original as its cause.
     */
    public static Exception asException(Throwable in) {
        if (Exception.class.isInstance(in)) {
            return (Exception) in;
        } else {
            return new RuntimeException(in);
        }
    }

    /**
     * Returns true when the error should clear up without user action (no internet), false for
     * session, credential and limited-user failures, and true after reporting for every other
     * type, including USER_BANNED and CUSTOM; an event without an error also returns true.
     */
    public static boolean isErrorRecoverableByItself(String debugResourceName, Event event) {
        Throwable error = event.getError();
        if (error == null) {
            // this function usual should not used for event without error as far as
            // this function(isErrorRecoverableByItself) is designed for resolving error
            LogUtil.logDebug("this function usual should not used for event without error as far as this function(isErrorRecoverableByItself) is designed for resolving error");
        } else {
            ErrorType resolved = ErrorResolver.resolve(error);
            LogUtil.logDebug("getting " + debugResourceName + " was with error type: " + resolved);
            switch (resolved) {
                case NO_INTERNET:
                    LogUtil.logDebug("and this is recoverable error");
                    return true;
                case INVALID_SESSION_AUTH_HASH:
                case INVALID_CREDENTIALS:
                case LIMITED_USER:
                    LogUtil.logDebug("and this is NOT recoverable error");
                    return false;
                default:
                    // Unclassified errors are logged and sent to Crashlytics, then leave the
                    // switch and reach the final return true.
                    LogUtil.logException("and this is yet unknown exception(bypassing with report)", asException(error));
                    Crashlytics.logException(error);
            }
        }
        return true;
    }

    /**
     * Logs as an exception only when resolve finds nothing specific; a known type is logged at
     * debug level as the reason for partial data.
     */
    public static void maybeLogError(Throwable e, String debugMessage) {
        ErrorType resolved = resolve(e);
        if (ErrorType.CUSTOM.equals(resolved)) {
            LogUtil.logException(debugMessage + ", but the DTO is partially broken", ErrorResolver.asException(e));
        } else {
            LogUtil.logDebug("partial data, available, reason" + resolved);
        }
    }

    /**
     * An HttpException gives false; otherwise the result is whether the throwable is an
     * IOException, so a SocketTimeoutException gives true. Every call logs the throwable.
     */
    public static boolean isNetworkError(Throwable throwable) {
        boolean result = IOException.class.isInstance(throwable);
        if (HttpException.class.isInstance(throwable)) {
            LogUtil.logException("testing if this is network exception, and it is not(actually another exception)", throwable);
            return false;
        }
        LogUtil.logException("testing if this is network exception, and it is" + (result ? " true!" : "not"), throwable);
        return result;
    }
}
