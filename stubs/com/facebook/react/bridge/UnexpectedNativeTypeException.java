/*
 * Stand-in for React Native's bridge (the JS runtime is the host and cannot run on a JVM);
 * only the members this project calls.
 */
package com.facebook.react.bridge;

public class UnexpectedNativeTypeException extends RuntimeException {
    public UnexpectedNativeTypeException(String message) {
        super(message);
    }
}
