/*
 * Three plan kinds; fromInteger maps 0 and 1 to the first two and every other value, negative
 * included, to UNLIMITED.
 */
package com.priredex.ui;

public enum RegistrationType {
    FIRST_PLAN, SECOND_PLAN, UNLIMITED;

    public static RegistrationType fromInteger(int input) {
        if (input == 0) {
            return FIRST_PLAN;
        } else if (input == 1) {
            return SECOND_PLAN;
        } else if (input == 2) {
            return UNLIMITED;
        } else {
            return UNLIMITED;
        }
    }
}
