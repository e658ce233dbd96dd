package com.zenreza.license.hardware;

import java.util.Locale;

/**
 * A network interface's MAC address, kept in one normal form: lower case,
 * {@code :} separated.
 */
public final class MacAddress {

    private final String address;

    public MacAddress(String address) {
        this.address = address.trim().toLowerCase(Locale.ROOT).replace('-', ':');
    }

    public String getAddress() {
        return address;
    }
}
