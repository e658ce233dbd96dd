package com.zenreza.license.jwt;

/** The cores a bound grant allocates to one MAC address. */
public record BoundAllocation(int cores) {}
