package io.dalvimex.snappy.util;

import cz.msebera.android.httpclient.Header;

/**
 * Receives the result of an HTTP call together with the response headers and status code, for
 * callers that read headers such as the paging header "Response-Size".
 */
public interface AsyncHttpTaskCallback<T> {
    void onCallback(T result, Header[] headers, int statusCode);
}
