package com.zenreza.license.jwt;

/** What a grant's quota counts. */
public enum MeteringType {
    CORES,
    USERS
}
