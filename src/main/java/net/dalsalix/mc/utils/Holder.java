package net.dalsalix.mc.utils;

/**
 * A mutable box for one value, for lambdas that must write a local, or to tell a stored null from
 * no entry.
 */
public class Holder<T> {
    public T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }
}
