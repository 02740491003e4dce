package io.dalvimex.snappy.util;

/**
 * Receives the result of an asynchronous task, such as a parsed REST response.
 */
public interface AsyncTaskCallback<T> {
    void onCallback(T result);
}
