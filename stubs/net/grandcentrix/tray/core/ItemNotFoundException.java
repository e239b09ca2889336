/*
 * Stand-in for the Tray library (net.grandcentrix.tray), which no registry here serves: thrown
 * when a key has no value.
 */
package net.grandcentrix.tray.core;

public class ItemNotFoundException extends Exception {
    public ItemNotFoundException(String key) {
        super("no value for key " + key);
    }
}
