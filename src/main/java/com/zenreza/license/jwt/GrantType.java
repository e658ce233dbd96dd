package com.zenreza.license.jwt;

/** Whether a grant is renewed by check-in ({@code ONLINE}) or not ({@code OFFLINE}). */
public enum GrantType {
    ONLINE,
    OFFLINE
}
