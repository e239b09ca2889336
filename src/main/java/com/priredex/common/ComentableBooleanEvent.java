/*
 * An Event that carries a boolean and a text comment. It starts as a success, because the implicit
 * super call leaves its error null.
 */
package com.priredex.common;

/**
 * A yes/no answer with a comment saying where it came from.
 */
public class ComentableBooleanEvent extends Event {
    private final boolean value;
    private final String comment;

    public ComentableBooleanEvent(boolean value, String comment) {
        this.value = value;
        this.comment = comment;
    }

    public boolean isTrue() {
        return value;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public String toString() {
        return "ComentableBooleanEvent{" + value + ", " + comment + '}';
    }
}
