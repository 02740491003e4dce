package io.dalvimex.snappy.util;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.client.model.ErrorREST;

/**
 * Outcome of a request sent by SnappyRESTClient: exactly one of the two methods is called, on the
 * caller's Looper.
 */
public interface SnappyRequestCallback<T> {
    void onSuccess(T result, Header[] headers, int statusCode);

    void onError(ErrorREST error);
}
