package com.zenreza.license.jwt;

import java.util.Locale;

/** The product edition a grant licenses. */
public enum Edition {
    DEVELOPMENT,
    PRODUCTION;

    /** The lower-case name, as carried in the JWT and stored in {@code grants.edition}. */
    public String toWireValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
