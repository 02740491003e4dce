package io.dalvimex.snappy.util;

/**
 * Generic one-value callback for UI flows, such as a dialog closing or a list finishing to load.
 */
public interface Callback<T> {
    void onCallback(T result);
}
