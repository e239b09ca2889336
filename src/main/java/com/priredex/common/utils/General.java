/*
 * Builds request parameter maps: first the stored session hash when one exists, then the caller's
 * key/value pairs.
 */
package com.priredex.common.utils;

import java.util.HashMap;
import java.util.Map;

public class General {
    /**
     * The stored session's request parameters followed by the given key/value pairs.
     */
    public static Map<String, String> createSessionMap(String... keyValues) {
        Map<String, String> res = new HashMap<>();
        if (Storage.session_auth_hash.isPresent()) {
            res.put("session_auth_hash", Storage.session_auth_hash.get());
        }
        // Reads the pairs two at a time: ("a","1","b") gives {a=1}, with the odd trailing key
        // ignored. A later duplicate key overwrites an earlier one, session_auth_hash included.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            res.put(keyValues[i], keyValues[i + 1]);
        }
        return res;
    }
}
