/*
 * Part of the backend stand-in (see BackendServer): the in-memory state, seeded from seed.json,
 * and the helpers the endpoint classes share (store and menu look-ups, prices, users, rewards).
 */
package io.dalvimex.snappy.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BackendState {

    final SecureRandom random = new SecureRandom();

    /** storeId -> seed entry: {"store": StoreREST JSON, "menus": {code: StoreMenuREST JSON}, ...}. */
    final Map<String, JsonObject> stores = new LinkedHashMap<>();
    final Map<String, JsonObject> groups = new LinkedHashMap<>();
    /** The self-service gift card and deposit customizations that apply across stores. */
    final JsonObject acrossStores;

    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> loginCodes = new HashMap<>();
    /** mobile -> refer code given with its pending sign-in. */
    final Map<String, String> referCodes = new HashMap<>();
    /** userId -> {mobile, code} of a pending mobile-number change. */
    final Map<String, String[]> pendingMobiles = new HashMap<>();
    final Map<String, String> passwords = new HashMap<>();
    final Map<String, String> birthdays = new HashMap<>();
    final Map<String, byte[]> profileImages = new HashMap<>();
    final Map<String, List<JsonObject>> paymentMethods = new HashMap<>();
    final Map<String, JsonObject> qrCodes = new HashMap<>();
    /** "FACEBOOK|token" or "GOOGLE|token" -> userId of the account it was linked to. */
    final Map<String, String> externalAccounts = new HashMap<>();
    /** One-time sign-in hash of a password-reset e-mail -> {userId, expiry millis}. */
    final Map<String, String[]> resetHashes = new HashMap<>();

    final Map<String, JsonObject> orders = new LinkedHashMap<>();
    final Map<String, JsonObject> transactions = new HashMap<>();
    final Map<String, JsonObject> serviceRequests = new HashMap<>();
    final List<JsonObject> orderRatings = new ArrayList<>();
    final List<JsonObject> storeFeedback = new ArrayList<>();

    /** key userId|storeId. */
    final Map<String, Integer> points = new HashMap<>();
    final Map<String, Double> balances = new HashMap<>();
    final Map<String, Double> spending = new HashMap<>();
    final List<JsonObject> rewardTransactions = new ArrayList<>();
    /** key userId|storeId|punch card code -> punches earned and not yet redeemed. */
    final Map<String, Integer> punches = new HashMap<>();
    final Set<String> usedCoupons = new HashSet<>();
    /** Gift cards bought for a mobile number with no account yet: mobile -> [storeId, amount]. */
    final List<String[]> pendingGiftCards = new ArrayList<>();

    final List<JsonObject> reservations = new ArrayList<>();
    final List<JsonObject> lineups = new ArrayList<>();

    int orderCounter = 1000;
    int lineupCounter = 0;

    BackendState() {
        InputStream in = BackendServer.class.getResourceAsStream("seed.json");
        if (in == null) throw new IllegalStateException("seed.json is not on the class path next to BackendServer");
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("stores")) {
            JsonObject entry = e.getAsJsonObject();
            stores.put(str(entry.getAsJsonObject("store"), "storeId"), entry);
        }
        for (JsonElement e : seed.getAsJsonArray("groups")) {
            groups.put(str(e.getAsJsonObject(), "groupId"), e.getAsJsonObject());
        }
        acrossStores = seed.getAsJsonObject("selfcare");
    }

    // ---------------------------------------------------------------------------------------
    // JSON helpers

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double num(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static JsonArray arr(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }

    static JsonObject obj(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || !e.isJsonObject() ? null : e.getAsJsonObject();
    }

    static JsonObject json(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.add((String) keyValues[i], BackendServer.GSON.toJsonTree(keyValues[i + 1]));
        }
        return o;
    }

    static JsonArray list(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o);
        return a;
    }

    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    static boolean contains(String text, String query) {
        return text != null && text.toLowerCase().contains(query.toLowerCase());
    }

    String newId(String prefix) {
        return prefix + Long.toString(Math.abs(random.nextLong()), 36);
    }

    // ---------------------------------------------------------------------------------------
    // Stores and menus

    JsonObject entry(String storeId) {
        JsonObject entry = storeId == null ? null : stores.get(storeId);
        if (entry == null) throw BackendServer.notFound("Store " + storeId);
        return entry;
    }

    /** The StoreREST JSON of a store, with its rating kept up to date. */
    JsonObject storeJson(String storeId) {
        JsonObject entry = entry(storeId);
        JsonObject store = entry.getAsJsonObject("store").deepCopy();
        double sum = num(store, "userRating") * 10;
        int n = 10;
        for (JsonObject r : orderRatings) {
            if (storeId.equals(str(r, "storeId"))) {
                sum += num(r, "rating");
                n++;
            }
        }
        store.addProperty("userRating", round2(sum / n));
        return store;
    }

    static String name(JsonObject entry) {
        return str(entry.getAsJsonObject("store"), "name");
    }

    static boolean feature(JsonObject entry, String flag) {
        return bool(obj(entry.getAsJsonObject("store"), "features"), flag);
    }

    static String logo(JsonObject entry) {
        JsonObject images = obj(entry.getAsJsonObject("store"), "images");
        for (String kind : new String[]{"LOGO", "MAIN"}) {
            JsonArray a = arr(images, kind);
            if (a.size() > 0) return str(a.get(0).getAsJsonObject(), "url");
        }
        return null;
    }

    ZoneId zone(JsonObject entry) {
        String tz = str(entry.getAsJsonObject("store"), "timeZone");
        return tz == null ? ZoneId.systemDefault() : ZoneId.of(tz);
    }

    ZonedDateTime now(JsonObject entry) {
        return ZonedDateTime.now(zone(entry));
    }

    static String iso(ZonedDateTime t) {
        return t.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** Opening hours of a day (Calendar numbering, 1 = Sunday): {open, close} in hours, or null. */
    static double[] hoursOn(JsonObject entry, int calendarDay) {
        for (JsonElement e : arr(entry.getAsJsonObject("store"), "hours")) {
            JsonObject h = e.getAsJsonObject();
            if ((int) num(h, "day") == calendarDay) return new double[]{num(h, "open"), num(h, "close")};
        }
        return null;
    }

    static int calendarDay(ZonedDateTime t) {
        return t.getDayOfWeek().getValue() % 7 + 1;
    }

    boolean isOpenNow(JsonObject entry) {
        ZonedDateTime now = now(entry);
        double[] h = hoursOn(entry, calendarDay(now));
        double hour = now.getHour() + now.getMinute() / 60.0;
        return h != null && hour >= h[0] && hour < h[1];
    }

    /** Every menu item of a store by code, groups searched in order. */
    static JsonObject menuItem(JsonObject entry, String code) {
        if (code == null) return null;
        for (JsonObject item : menuItems(entry)) {
            if (code.equals(str(item, "code"))) return item;
        }
        return null;
    }

    static List<JsonObject> menuItems(JsonObject entry) {
        List<JsonObject> result = new ArrayList<>();
        JsonObject menus = obj(entry, "menus");
        if (menus == null) return result;
        for (Map.Entry<String, JsonElement> m : menus.entrySet()) {
            for (JsonElement g : arr(m.getValue().getAsJsonObject(), "menuGroups")) {
                for (JsonElement i : arr(g.getAsJsonObject(), "menuItems")) result.add(i.getAsJsonObject());
            }
        }
        return result;
    }

    /**
     * The price the app shows for a list of charges: of the charges that apply (member charges
     * only for members, order-type charges only for that type), the one of highest priority
     * (order type 1000, member 100, promotional 10), earlier charges winning ties.
     */
    static double price(JsonArray charges, String orderType, boolean member) {
        JsonObject best = null;
        int bestScore = -1;
        for (JsonElement e : charges) {
            JsonObject c = e.getAsJsonObject();
            if (bool(c, "forMembership") && !member) continue;
            JsonArray types = arr(c, "orderTypes");
            boolean applies = types.size() == 0;
            for (JsonElement t : types) applies |= t.getAsString().equals(orderType);
            if (!applies) continue;
            int score = (types.size() > 0 ? 1000 : 0) + (bool(c, "forMembership") ? 100 : 0) + (bool(c, "promotional") ? 10 : 0);
            if (score > bestScore) {
                best = c;
                bestScore = score;
            }
        }
        return best == null ? 0 : num(best, "price");
    }

    // ---------------------------------------------------------------------------------------
    // Users

    JsonObject userForToken(String token) {
        String id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    JsonObject userByMobile(String mobile) {
        for (JsonObject u : users.values()) {
            if (mobile.equals(str(u, "telephone"))) return u;
        }
        return null;
    }

    String newToken(JsonObject user) {
        String token = "tok-" + newId("") + newId("");
        tokens.put(token, str(user, "id"));
        return token;
    }

    String code(int digits) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < digits; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    static String key(JsonObject user, String storeId) {
        return str(user, "id") + "|" + storeId;
    }

    /** Members of a store's rewards: every signed-in user of a store that offers rewards. */
    static boolean isMember(JsonObject user, JsonObject entry) {
        return user != null && (feature(entry, "guestRewardsSupported") || feature(entry, "membershipSupported"));
    }

    void addPoints(JsonObject user, JsonObject entry, int pointAmount, double amount, String what) {
        String storeId = str(entry.getAsJsonObject("store"), "storeId");
        points.merge(key(user, storeId), pointAmount, Integer::sum);
        rewardTransactions.add(json("customerId", str(user, "id"), "storeId", storeId,
                "transactionDate", System.currentTimeMillis(), "amount", round2(amount),
                "pointAmount", pointAmount, "name", what, "storeName", name(entry)));
    }

    /** Coupons of a store (all stores for null) that this user has not used yet. */
    List<JsonObject> couponsFor(JsonObject user, String storeId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject entry : stores.values()) {
            String id = str(entry.getAsJsonObject("store"), "storeId");
            if (storeId != null && !storeId.equals(id)) continue;
            for (JsonElement e : arr(entry, "coupons")) {
                JsonObject c = e.getAsJsonObject();
                if (usedBy(user, str(c, "code"))) continue;
                result.add(c);
            }
        }
        return result;
    }

    /** Whether this user (null: a guest) has used the coupon of that code already. */
    boolean usedBy(JsonObject user, String code) {
        return user != null && usedCoupons.contains(key(user, code));
    }

    /** A store's punch card definition by code, or null. */
    static JsonObject punchCard(JsonObject entry, String code) {
        for (JsonElement e : arr(entry, "punchCards")) {
            if (e.getAsJsonObject().get("definitionCode").getAsString().equals(code)) return e.getAsJsonObject();
        }
        return null;
    }

    static String punchKey(JsonObject user, String storeId, String code) {
        return key(user, storeId) + "|" + code;
    }

    JsonObject coupon(JsonObject entry, String code) {
        for (JsonElement e : arr(entry, "coupons")) {
            if (e.getAsJsonObject().get("code").getAsString().equals(code)) return e.getAsJsonObject();
        }
        return null;
    }
}
