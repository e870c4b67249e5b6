package com.zallevo.mobile.concurrent;

/**
 * Result of one body run of {@link Async#loopAsync} and {@link Async#foreachAsync}.
 */
public enum LoopResult {
    Continue,
    Break
}
