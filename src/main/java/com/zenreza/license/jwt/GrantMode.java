package com.zenreza.license.jwt;

/** Whether a grant floats across hosts or is bound to listed MAC addresses. */
public enum GrantMode {
    FLOATING,
    BOUND
}
