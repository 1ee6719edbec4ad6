/*
 * Stand-in for React Native's bridge (the JS runtime is the host and cannot run on a JVM);
 * only the members this project calls.
 */
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableType getType(int index);

    String getString(int index);

    ReadableMap getMap(int index);
}
