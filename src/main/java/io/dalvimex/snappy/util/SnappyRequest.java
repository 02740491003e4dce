package io.dalvimex.snappy.util;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;

import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.user.UserREST;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One REST call as SnappyRESTClient sends it: the URL, the optional JSON body or query
 * parameters, the user whose token goes into the Authorization header, the store and language
 * headers, and any extra headers.
 */
public class SnappyRequest {

    /**
     * JVM system property that points the app at another backend, e.g. "http://127.0.0.1:8080".
     */
    public static final String SERVER_PROPERTY = "snappy.server";

    /**
     * Scheme and host of the two backends written in the code: the literals in SnappyRESTClient
     * and AppConstants.BASE_URL / IMAGE_BASE_URL.
     */
    private static final Pattern BACKEND_HOST = Pattern.compile("^https?://(api\\.orders\\.example|dinehost\\.example)(?=[/?#]|$)");

    final String url;
    final String requestBody;
    final RequestParams requestParams;
    final Map<String, String> headers;
    final UserREST user;
    final String storeId;
    final String languageCode;

    private SnappyRequest(Builder builder) {
        this.url = builder.url;
        this.requestBody = builder.requestBody;
        this.requestParams = builder.requestParams;
        this.headers = builder.headers;
        this.user = builder.user;
        this.storeId = builder.storeId;
        this.languageCode = builder.languageCode;
    }

    /**
     * Every backend URL, for API calls and images alike, passes through here. When the system
     * property snappy.server is set, its value replaces the scheme and host of a backend URL, so
     * "https://api.orders.example/v1/order/" becomes "http://127.0.0.1:8080/v1/order/". Other
     * URLs, and all URLs while the property is unset, are returned as written.
     */
    static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (url == null || TextUtils.isEmpty(server)) {
            return url;
        }

        Matcher matcher = BACKEND_HOST.matcher(url);
        if (!matcher.find()) {
            return url;
        }

        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(matcher.end());
    }

    public static class Builder {
        private final String url;
        private String requestBody;
        private RequestParams requestParams;
        private final Map<String, String> headers = new LinkedHashMap<>();
        // The signed-in user is attached by default, so every call carries its token; user()
        // replaces it, e.g. with a temporary user holding another token.
        private UserREST user = SnappySingleton.getUser();
        private String storeId;
        private String languageCode;

        public Builder(String url) {
            this.url = serverUrl(url);
        }

        public Builder storeId(String storeId) {
            this.storeId = storeId;
            return this;
        }

        public Builder languageCode(String languageCode) {
            this.languageCode = languageCode;
            return this;
        }

        public Builder params(RequestParams params) {
            this.requestParams = params;
            return this;
        }

        public Builder body(String json) {
            this.requestBody = json;
            return this;
        }

        public Builder user(UserREST user) {
            this.user = user;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public SnappyRequest build() {
            return new SnappyRequest(this);
        }
    }
}
