package com.sysatro.chain;

/**
 * A step of a chain given its value. Declared in Java so that a Kotlin lambda takes the value as
 * a platform type: null flows through a chain (param(null), a step that yields null).
 */
public interface Step<T, R> {
    R invoke(T value);
}
