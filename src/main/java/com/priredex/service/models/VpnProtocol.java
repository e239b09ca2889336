/*
 * Two transport protocols; fromString gives UDP only for a case-insensitive match of "udp" and
 * gives TCP for any other string, null included.
 */
package com.priredex.service.models;

public enum VpnProtocol {
    TCP,
    UDP;

    public boolean isUdp() {
        return this == UDP;
    }

    public boolean isSame(String protocol) {
        return name().equalsIgnoreCase(protocol);
    }

    public static VpnProtocol fromString(String protoStr) {
        return UDP.isSame(protoStr) ? UDP : TCP;
    }
}
