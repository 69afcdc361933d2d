package com.sysatro.chain;

/** A step of a chain given its flow and its value; in Java for the reason {@link Step} gives. */
public interface FlowStep<F, T, R> {
    R invoke(F flow, T value);
}
