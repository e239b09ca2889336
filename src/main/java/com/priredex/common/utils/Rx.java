/*
 * Factories for RxJava 1 Func1 functions used in observable chains: predicates that keep
 * successful or non-null items, a pass-through logger and a mapper to a ComentableBooleanEvent.
 * Each call returns a new function object that holds no state beyond its captured message.
 */
package com.priredex.common.utils;

import com.priredex.common.ComentableBooleanEvent;
import com.priredex.common.Event;

import de.blinkt.openvpn.logging.LogUtil;

import rx.functions.Func1;

public class Rx {
    /**
     * Keeps only events whose isSuccess is true, so failed events are dropped from the stream
     * rather than handled.
     */
    public static Func1<Event, Boolean> skipErrors() {
        return new Func1<Event, Boolean>() {
            @Override
            public Boolean call(Event event) {
                return event.isSuccess();
            }
        };
    }

    /**
     * Logs the value as message:value and returns it unchanged, so it can sit in a map without
     * altering the stream.
     */
    public static <T> Func1<T, T> log(final String message) {
        return new Func1<T, T>() {
            @Override
            public T call(final T val) {
                LogUtil.logDebug(message + ":" + val);
                return val;
            }
        };
    }

    public static <T> Func1<T, Boolean> skipNull() {
        return new Func1<T, Boolean>() {
            @Override
            public Boolean call(T o) {
                return o != null;
            }
        };
    }

    /**
     * Ignores the incoming value and always produces a true event carrying errorHintMessage.
     */
    public static <T> Func1<T, ComentableBooleanEvent> toComentableBoolean(final String errorHintMessage) {
        return new Func1<T, ComentableBooleanEvent>() {
            @Override
            public ComentableBooleanEvent call(T result) {
                return new ComentableBooleanEvent(true, errorHintMessage);
            }
        };
    }
}
