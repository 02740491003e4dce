/*
 * Stand-in for the app's backend (both API hosts, https://api.orders.example/v1 and
 * https://dinehost.example/v1), which is not reachable from here. A plain JDK HTTP server
 * (com.sun.net.httpserver) listening on 127.0.0.1 only, answering the /v1/... paths the app calls
 * with JSON built by Gson. Its state (users, orders, reservations, lineups, rewards, ...) lives in
 * memory and starts from seed.json, found next to this class on the class path. It is for running
 * the app and its tests on this machine; it uses no Android classes.
 *
 * Payments and purchases are declined unless test code calls setPaymentsSucceed(true). Sign-in
 * codes are "sent by SMS" by printing them and keeping them for smsSentTo(mobile).
 */
package io.dalvimex.snappy.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static volatile boolean paymentsSucceed = false;
    /** The SMS "network": the last code sent to each mobile number. */
    private static final Map<String, String> SMS_OUTBOX = new ConcurrentHashMap<>();
    /** The e-mail "network": the sign-in hash of the last password-reset e-mail to each address. */
    private static final Map<String, String> EMAIL_OUTBOX = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private int literalRoutes = 0;
    final BackendState state;

    /** Test switch: whether card payments and purchases go through. Default false (declined). */
    public static void setPaymentsSucceed(boolean succeed) {
        paymentsSucceed = succeed;
    }

    static boolean paymentsSucceed() {
        return paymentsSucceed;
    }

    /** The last sign-in / verification code "sent by SMS" to this mobile number, or null. */
    public static String smsSentTo(String mobile) {
        return SMS_OUTBOX.get(mobile);
    }

    /** The sign-in hash of the last password-reset e-mail "sent" to this address, or null. */
    public static String resetHashSentTo(String email) {
        return EMAIL_OUTBOX.get(email.toLowerCase());
    }

    static void sendResetEmail(String email, String hash) {
        EMAIL_OUTBOX.put(email.toLowerCase(), hash);
        System.out.println("backend stand-in: e-mail to " + email + ": reset your password with the link hash " + hash);
    }

    static void sendCode(String mobile, String code) {
        SMS_OUTBOX.put(mobile, code);
        System.out.println("backend stand-in: SMS to " + mobile + ": your code is " + code);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = start(port);
        System.out.println("backend stand-in listening on " + backend.getBaseUrl());
    }

    /** Starts a server with fresh seeded state; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    private BackendServer(int port) throws IOException {
        state = new BackendState();
        StoreApi.register(this);
        OrderApi.register(this);
        CustomerApi.register(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    // ---------------------------------------------------------------------------------------
    // Routing

    interface Handler {
        Object handle(Req req);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    /** path is below /v1; "{x}" matches one path segment. A trailing slash is optional. */
    void route(String method, String path, Handler handler) {
        String regex = path.replaceAll("\\{[a-zA-Z]+\\}", "([^/]+)");
        if (regex.endsWith("/")) {
            regex = regex.substring(0, regex.length() - 1);
        }
        Route route = new Route(method, Pattern.compile("/v1" + regex + "/?"), handler);
        // Paths without parameters are tried first, so /customer/qrcode is not /customer/{id}.
        if (path.contains("{")) {
            routes.add(route);
        } else {
            routes.add(literalRoutes++, route);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String path = exchange.getRequestURI().getRawPath();
        try {
            Req req = new Req(this, exchange);
            reply = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (m.matches()) {
                    pathKnown = true;
                    if (route.method.equals(req.method)) {
                        req.groups = new String[m.groupCount()];
                        for (int i = 0; i < m.groupCount(); i++) {
                            req.groups[i] = URLDecoder.decode(m.group(i + 1), "UTF-8");
                        }
                        Object result;
                        synchronized (state) {
                            result = route.handler.handle(req);
                        }
                        reply = result instanceof Reply ? (Reply) result : Reply.json(200, result);
                        break;
                    }
                }
            }
            if (reply == null) {
                reply = pathKnown ? ApiError.reply(405, "SYS_ERR_0405", "Method not allowed")
                        : ApiError.reply(404, "SYS_ERR_0404", "No such endpoint: " + path);
            }
        } catch (ApiError e) {
            reply = ApiError.reply(e.status, e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = ApiError.reply(500, "SYS_ERR_0500", "Server error: " + e);
        }
        System.out.println("backend stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        byte[] bytes = reply.body;
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (bytes.length == 0 || reply.status == 204) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    // ---------------------------------------------------------------------------------------
    // Request, reply, error

    static final class Req {
        final BackendServer server;
        final String method;
        final Headers headers;
        final Map<String, String> query = new LinkedHashMap<>();
        final String rawBody;
        String[] groups;

        Req(BackendServer server, HttpExchange exchange) throws IOException {
            this.server = server;
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String part : rawQuery.split("&")) {
                    if (part.isEmpty()) continue;
                    int eq = part.indexOf('=');
                    String k = eq < 0 ? part : part.substring(0, eq);
                    String v = eq < 0 ? "" : part.substring(eq + 1);
                    query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) buf.write(b, 0, n);
                rawBody = buf.toString("UTF-8");
            }
        }

        String path(int i) {
            return groups[i];
        }

        String header(String name) {
            String v = headers.getFirst(name);
            return v == null || v.isEmpty() ? null : v;
        }

        String q(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        int qInt(String name, int def) {
            String v = q(name);
            if (v == null) return def;
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new ApiError(400, "SYS_ERR_0400", "Bad number for " + name + ": " + v);
            }
        }

        JsonElement body() {
            if (rawBody == null || rawBody.trim().isEmpty()) return JsonNull.INSTANCE;
            try {
                return JsonParser.parseString(rawBody);
            } catch (RuntimeException e) {
                throw new ApiError(400, "SYS_ERR_0400", "The request body is not JSON");
            }
        }

        JsonObject bodyObject() {
            JsonElement e = body();
            if (!e.isJsonObject()) throw new ApiError(400, "SYS_ERR_0400", "A JSON object body is required");
            return e.getAsJsonObject();
        }

        /** The store named by the storeID header (the app's name for it), or null without one. */
        String storeIdHeader() {
            return header("storeID");
        }

        /** The signed-in user named by the Authorization header, or null when none is sent. */
        JsonObject user() {
            String token = header("Authorization");
            if (token == null) return null;
            JsonObject user = server.state.userForToken(token);
            if (user == null) {
                // The app signs the user out on this code.
                throw new ApiError(401, "USR_ERR_0030", "Your session has expired. Please sign in again.");
            }
            return user;
        }

        JsonObject requireUser() {
            JsonObject user = user();
            if (user == null) throw new ApiError(401, "USR_ERR_0001", "Please sign in first.");
            return user;
        }
    }

    static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        /** null gives an empty body. */
        static Reply json(int status, Object value) {
            if (value == null) return new Reply(status, new byte[0], null);
            String text = value instanceof JsonElement ? GSON.toJson((JsonElement) value) : GSON.toJson(value);
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
        }

        static Reply empty(int status) {
            return new Reply(status, new byte[0], null);
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** An error answered as the ErrorREST JSON the app parses. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        static Reply reply(int status, String code, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("errorCode", code);
            o.addProperty("message", message);
            return Reply.json(status, o);
        }
    }

    static ApiError notFound(String what) {
        return new ApiError(404, "SYS_ERR_0404", what + " not found");
    }

    static ApiError badRequest(String code, String message) {
        return new ApiError(400, code, message);
    }
}
