/*
 * Holds two values fixed at construction; neither is checked, so either may be null, and the types
 * are independent.
 */
package com.zallevo.mobile.utils;

/**
 * An immutable pair of values.
 */
public class Tuple<A, B> {
    private final A value1;
    private final B value2;

    public Tuple(A value1, B value2) {
        this.value1 = value1;
        this.value2 = value2;
    }

    public A getValue1() {
        return value1;
    }

    public B getValue2() {
        return value2;
    }
}
