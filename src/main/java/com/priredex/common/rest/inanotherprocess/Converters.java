/*
 * Packs each kind of Api argument into an AIDLEvent so Invoker can send it to Executor; a
 * JsonElement travels as its JSON text from toString.
 */
package com.priredex.common.rest.inanotherprocess;

import com.google.gson.JsonElement;
import com.priredex.common.aidlheplers.AIDLEvent;

import java.util.Map;

public class Converters {
    static AIDLEvent toParcelable(JsonElement userDto) {
        return new AIDLEvent(userDto.toString());
    }

    static AIDLEvent toParcelable(Map<String, String> data) {
        return new AIDLEvent(data);
    }

    static AIDLEvent toParcelable(String data) {
        return new AIDLEvent(data);
    }
}
