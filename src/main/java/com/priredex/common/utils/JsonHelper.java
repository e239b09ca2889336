/*
 * Reads error and user fields from server JSON responses. The error checks all start from the
 * numeric errorCode field, read through getErrorCode, which yields absent when the field is
 * missing or cannot be read as an int. Code 502 additionally needs a named field inside the
 * validationFailuresArray object to decide between a bad session and bad credentials. getUserData
 * builds a UserData from the nested data object when it carries a session hash or a username.
 */
package com.priredex.common.utils;

import com.google.common.base.Optional;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.priredex.common.parcels.UserData;

import java.util.Map;

public class JsonHelper {
    /**
     * True for code 701, or for 502 when a validation failure names session_auth_hash; any other
     * code gives false.
     */
    public static boolean isSessionAuthHashInvalid(JsonObject res) {
        Optional<Integer> errorCodeOpt = getErrorCode(res);
        if (errorCodeOpt.isPresent()) {
            int errorCode = errorCodeOpt.get();
            if (errorCode == 502) {
                if (invalidFieldInValidationFailuresArray(res, "session_auth_hash")) {
                    return true;
                }
            } else if (errorCode == 701) {
                return true;
            }
        }
        return false;
    }

    private static boolean invalidFieldInValidationFailuresArray(JsonObject res, String fieldName) {
        // The member is read as a JSON object, and each of its values that is itself an object is
        // checked for a key named fieldName; for example {"validationFailuresArray": {"x":
        // {"password": ...}}} matches password.
        if (res.has("validationFailuresArray")) {
            JsonObject validationFailuresArray = res.getAsJsonObject("validationFailuresArray");
            for (Map.Entry<String, JsonElement> e : validationFailuresArray.entrySet()) {
                JsonElement currentValue = e.getValue();
                if (currentValue.isJsonObject() && currentValue.getAsJsonObject().has(fieldName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Optional<Integer> getErrorCode(JsonObject res) {
        try {
            if (res.has("errorCode")) {
                // getAsInt also accepts a numeric string such as "702"; a non-primitive or
                // non-numeric value throws and is swallowed below, giving absent.
                int errorCode = res.getAsJsonPrimitive("errorCode").getAsInt();
                return Optional.fromNullable(errorCode);
            }
        } catch (Throwable ignore) {
        }
        return Optional.absent();
    }

    public static boolean isLimitedRadius(JsonObject res) {
        Optional<Integer> errorCode = getErrorCode(res);
        // Only code 1701 counts, with no validation failures consulted; isUserBanned below works
        // the same way for 706.
        return errorCode.isPresent() && Integer.valueOf(1701).equals(errorCode.get());
    }

    public static boolean isUserBanned(JsonObject res) {
        Optional<Integer> errorCode = getErrorCode(res);
        return errorCode.isPresent() && Integer.valueOf(706).equals(errorCode.get());
    }

    public static boolean isInvalidCredentials(JsonObject res) {
        Optional<Integer> errorCodeOptional = getErrorCode(res);
        if (errorCodeOptional.isPresent()) {
            int errorCode = errorCodeOptional.get();
            // Code 702 alone means bad credentials; 502 also needs a validation failure naming
            // password or username.
            if (errorCode == 702) {
                return true;
            } else if (errorCode == 502) {
                if (invalidFieldInValidationFailuresArray(res, "password")) {
                    return true;
                }
                if (invalidFieldInValidationFailuresArray(res, "username")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Expects {"data": {...}} with session_auth_hash or username inside; any other shape,
     * including a data value that is not an object, gives absent.
     */
    public static Optional<UserData> getUserData(JsonElement input) {
        if (input.isJsonObject()) {
            JsonObject data = input.getAsJsonObject();
            if (data.has("data")) {
                JsonElement actualDataPrimitive = data.get("data");
                if (actualDataPrimitive.isJsonObject()) {
                    JsonObject actualData = actualDataPrimitive.getAsJsonObject();
                    if (actualData.has("session_auth_hash") || actualData.has("username")) {
                        UserData res = new UserData(actualData);
                        return Optional.fromNullable(res);
                    }
                }
            }
        }
        return Optional.absent();
    }
}
