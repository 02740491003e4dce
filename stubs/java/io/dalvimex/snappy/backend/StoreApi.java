/*
 * Part of the backend stand-in (see BackendServer): stores, search, menus, news, ratings,
 * lineups and reservations.
 */
package io.dalvimex.snappy.backend;

import static io.dalvimex.snappy.backend.BackendState.arr;
import static io.dalvimex.snappy.backend.BackendState.contains;
import static io.dalvimex.snappy.backend.BackendState.feature;
import static io.dalvimex.snappy.backend.BackendState.json;
import static io.dalvimex.snappy.backend.BackendState.list;
import static io.dalvimex.snappy.backend.BackendState.num;
import static io.dalvimex.snappy.backend.BackendState.obj;
import static io.dalvimex.snappy.backend.BackendState.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.dalvimex.snappy.backend.BackendServer.Reply;
import io.dalvimex.snappy.backend.BackendServer.Req;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class StoreApi {

    private StoreApi() {
    }

    static void register(BackendServer s) {
        BackendState st = s.state;
        s.route("GET", "/rt/store/dynamicinfo", r -> dynamicInfo(st, r.q("storeId")));
        s.route("GET", "/rt/store/query", r -> menuSearch(st, r));
        s.route("GET", "/rt/store/searchhints/", r -> searchHints(st, r));
        s.route("GET", "/rt/store/news", r -> news(st, r));
        s.route("GET", "/rt/store/{id}", r -> st.storeJson(r.path(0)));
        s.route("GET", "/rt/store/{id}/menu/{code}", r -> localized(menu(st, r.path(0), r.path(1)), r.header("Accept-Language")));
        s.route("GET", "/rt/store/{id}/menu/{code}/ischanged/", r -> {
            JsonObject menu = menu(st, r.path(0), r.path(1));
            // 200 = changed since the app's copy, 204 = unchanged.
            return Reply.empty(menu.get("lastUpdateDate").getAsLong() > Long.parseLong(r.q("lastUpdateDate") == null ? "0" : r.q("lastUpdateDate")) ? 200 : 204);
        });
        s.route("POST", "/cp/store/search", r -> search(st, r));
        s.route("POST", "/cp/store/list_stores", r -> {
            JsonArray result = new JsonArray();
            for (JsonElement id : arr(r.bodyObject(), "storeIds")) {
                if (st.stores.containsKey(id.getAsString())) result.add(st.storeJson(id.getAsString()));
            }
            return result;
        });
        s.route("GET", "/cp/store/group/{id}", r -> {
            JsonObject group = st.groups.get(r.path(0));
            if (group == null) throw BackendServer.notFound("Store group " + r.path(0));
            return group;
        });
        s.route("GET", "/cp/store/ratingtypes/", r -> ratingTypes(st, r.storeIdHeader()));
        s.route("POST", "/cp/store/rating", r -> storeFeedback(st, r));
        s.route("GET", "/cp/store/guest_tags/", r -> arr(st.entry(r.storeIdHeader()), "guestTags"));

        s.route("POST", "/waitinglist/", r -> addToLine(st, r));
        s.route("GET", "/waitinglist/", r -> lineupJson(st, findLineup(st, r.q("myUuId"), r.q("myLineupCode"))));
        s.route("DELETE", "/waitinglist/", r -> {
            JsonObject lineup = findLineup(st, r.q("myUuId"), null);
            lineup.addProperty("status", "CANCELLED");
            return Reply.empty(200);
        });
        s.route("POST", "/waitinglist/join", r -> {
            JsonObject user = r.requireUser();
            JsonObject lineup = findLineup(st, null, str(r.bodyObject(), "lineupCode"));
            if (!lineup.get("storeId").getAsString().equals(str(r.bodyObject(), "storeId"))) {
                throw BackendServer.notFound("Lineup " + str(r.bodyObject(), "lineupCode"));
            }
            lineup.addProperty("customerId", str(user, "id"));
            return Reply.empty(200);
        });
        s.route("GET", "/cp/lineup", r -> {
            JsonObject user = r.requireUser();
            JsonArray result = new JsonArray();
            for (JsonObject l : st.lineups) {
                if (str(user, "id").equals(str(l, "customerId")) && "WAITING".equals(str(l, "status"))
                        && matchesStore(l, r.storeIdHeader())) {
                    result.add(lineupJson(st, l));
                }
            }
            return result;
        });

        s.route("GET", "/reservation/timeslots", r -> timeSlots(st, r));
        s.route("POST", "/reservation/", r -> addReservation(st, r));
        s.route("POST", "/cp/reservation/update", r -> updateReservation(st, r));
        s.route("DELETE", "/reservation/", r -> {
            JsonObject res = findReservation(st, r.requireUser(), r.q("uuId"));
            st.reservations.remove(res);
            return Reply.empty(200);
        });
        s.route("GET", "/cp/reservation", r -> {
            JsonObject user = r.requireUser();
            JsonArray result = new JsonArray();
            LocalDateTime now = LocalDateTime.now();
            for (JsonObject res : st.reservations) {
                if (str(user, "id").equals(str(res, "customerId")) && matchesStore(res, r.storeIdHeader())
                        && LocalDateTime.parse(str(res, "reservedTime").substring(0, 19)).isAfter(now.minusHours(2))) {
                    result.add(res);
                }
            }
            return result;
        });
    }

    private static boolean matchesStore(JsonObject o, String storeId) {
        return storeId == null || storeId.equals(str(o, "storeId"));
    }

    // ---------------------------------------------------------------------------------------
    // Stores

    private static JsonObject menu(BackendState st, String storeId, String code) {
        JsonObject menu = obj(obj(st.entry(storeId), "menus"), code);
        if (menu == null) throw BackendServer.notFound("Menu " + code);
        return menu;
    }

    /**
     * The menu in the asked language: a menu, group or item whose "i18n" holds that language
     * shows the name given there; the rest keep their own names.
     */
    private static JsonObject localized(JsonObject menu, String language) {
        JsonObject copy = menu.deepCopy();
        if (language == null) return copy;
        translate(copy, language);
        for (JsonElement g : arr(copy, "menuGroups")) {
            translate(g.getAsJsonObject(), language);
            for (JsonElement i : arr(g.getAsJsonObject(), "menuItems")) translate(i.getAsJsonObject(), language);
        }
        return copy;
    }

    private static void translate(JsonObject o, String language) {
        String name = str(obj(o, "i18n"), language);
        if (name != null) o.addProperty("name", name);
    }

    /** Distance in km between two coordinates (haversine). */
    static double distance(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(num(a, "latitude")), lat2 = Math.toRadians(num(b, "latitude"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(num(b, "longitude") - num(a, "longitude"));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private static boolean matchesText(JsonObject entry, String query) {
        JsonObject store = entry.getAsJsonObject("store");
        if (contains(str(store, "name"), query) || contains(str(store, "address"), query)) return true;
        for (JsonElement tag : arr(store, "tags")) {
            if (contains(tag.getAsString(), query)) return true;
        }
        return false;
    }

    private static Object search(BackendState st, Req r) {
        JsonObject search = r.bodyObject();
        String query = str(search, "queryString");
        JsonObject filter = obj(search, "filter");
        JsonObject at = obj(search, "coordinate");
        String groupId = str(search, "whiteLabelGroupId");
        JsonObject group = groupId == null ? null : st.groups.get(groupId);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject entry : st.stores.values()) {
            String id = str(entry.getAsJsonObject("store"), "storeId");
            if (group != null && !arr(group, "storeIds").contains(new com.google.gson.JsonPrimitive(id))) continue;
            if (query != null && !query.trim().isEmpty() && !matchesText(entry, query.trim())) continue;
            boolean ok = true;
            if (filter != null) {
                // Every flag the filter asks for must be a feature of the store.
                for (Map.Entry<String, JsonElement> f : filter.entrySet()) {
                    if (f.getValue().getAsBoolean() && !feature(entry, f.getKey())) ok = false;
                }
            }
            if (ok) found.add(entry);
        }
        if (at != null) {
            found.sort(Comparator.comparingDouble(e -> distance(at, obj(e.getAsJsonObject("store"), "gpsCoordinate"))));
        } else {
            found.sort(Comparator.comparing(BackendState::name));
        }
        // from and to are 1-based and inclusive.
        int from = Math.max(1, (int) num(search, "from"));
        int to = search.has("to") && num(search, "to") > 0 ? (int) num(search, "to") : found.size();
        JsonArray page = new JsonArray();
        for (int i = from - 1; i < Math.min(to, found.size()); i++) {
            page.add(st.storeJson(str(found.get(i).getAsJsonObject("store"), "storeId")));
        }
        return Reply.json(200, page).header("Response-Size", Integer.toString(found.size()));
    }

    private static Object searchHints(BackendState st, Req r) {
        String query = r.q("queryString");
        int max = r.qInt("topK", 10);
        List<String> hints = new ArrayList<>();
        for (JsonObject entry : st.stores.values()) {
            List<String> words = new ArrayList<>();
            words.add(BackendState.name(entry));
            for (JsonElement tag : arr(entry.getAsJsonObject("store"), "tags")) words.add(tag.getAsString());
            for (String w : words) {
                if (hints.size() < max && (query == null || contains(w, query)) && !hints.contains(w)) hints.add(w);
            }
        }
        return hints;
    }

    /** Codes of the menu items whose name, description or tags hold the query. */
    private static Object menuSearch(BackendState st, Req r) {
        String query = r.q("queryString");
        String storeId = r.q("storeId") != null ? r.q("storeId") : r.storeIdHeader();
        int max = r.qInt("maxRecords", 20);
        List<String> codes = new ArrayList<>();
        if (query == null) return codes;
        for (JsonObject item : BackendState.menuItems(st.entry(storeId))) {
            boolean hit = contains(str(item, "name"), query) || contains(str(item, "description"), query);
            for (JsonElement tag : arr(item, "tags")) hit |= contains(tag.getAsString(), query);
            if (hit && codes.size() < max) codes.add(str(item, "code"));
        }
        return codes;
    }

    private static Object news(BackendState st, Req r) {
        String storeId = r.storeIdHeader();
        String groupId = r.q("groupId");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject entry : st.stores.values()) {
            for (JsonElement e : arr(entry, "news")) {
                JsonObject n = e.getAsJsonObject();
                if ((storeId == null || storeId.equals(str(n, "storeId"))) && (groupId == null || groupId.equals(str(n, "groupId")))) {
                    found.add(n);
                }
            }
        }
        // from and to are 1-based and inclusive, as in the store search.
        int from = Math.max(1, r.qInt("from", 1));
        int to = Math.min(found.size(), r.qInt("to", found.size()));
        List<JsonObject> page = from <= to ? found.subList(from - 1, to) : new ArrayList<>();
        return Reply.json(200, list(page)).header("Response-Size", Integer.toString(found.size()));
    }

    private static Object dynamicInfo(BackendState st, String storeId) {
        JsonObject entry = st.entry(storeId);
        JsonObject tableLineup = new JsonObject();
        int waiting = 0;
        for (JsonObject l : st.lineups) {
            if (storeId.equals(str(l, "storeId")) && "WAITING".equals(str(l, "status"))) {
                waiting++;
                String category = str(l, "tableCategoryCode");
                if (category != null) tableLineup.addProperty(category, (tableLineup.has(category) ? tableLineup.get(category).getAsInt() : 0) + 1);
            }
        }
        int perParty = (int) num(entry, "minutesPerParty");
        return json("storeId", storeId, "estimatedMinWaitingTime", waiting * perParty,
                "estimatedMaxWaitingTime", waiting * (perParty + perParty / 2), "currentLineup", waiting,
                "tableLineup", tableLineup, "userRanking", num(st.storeJson(storeId), "userRating"));
    }

    // ---------------------------------------------------------------------------------------
    // Ratings

    private static JsonObject ratingTypes(BackendState st, String storeId) {
        JsonObject entry = st.entry(storeId);
        if (!feature(entry, "storeFeedbackSupported") || obj(entry, "ratingTypes") == null) {
            throw BackendServer.notFound("Rating types of store " + storeId);
        }
        return obj(entry, "ratingTypes");
    }

    /**
     * Store feedback: a list of {code (or ratingTypeId), rating} answers, or an object holding
     * them in "ratings" with an optional "comment". Each answer must name a rating type of the
     * store and stay within its range.
     */
    private static Object storeFeedback(BackendState st, Req r) {
        String storeId = r.storeIdHeader();
        JsonObject types = ratingTypes(st, storeId);
        JsonElement body = r.body();
        JsonArray answers = body.isJsonArray() ? body.getAsJsonArray() : arr(body.isJsonObject() ? body.getAsJsonObject() : null, "ratings");
        if (answers.size() == 0) throw BackendServer.badRequest("RTG_ERR_0001", "No rating was given");
        JsonObject user = r.user();
        for (JsonElement e : answers) {
            JsonObject a = e.getAsJsonObject();
            String code = str(a, "code") != null ? str(a, "code") : str(a, "ratingTypeId");
            JsonObject type = null;
            for (JsonElement t : arr(types, "codes")) {
                if (t.getAsJsonObject().get("code").getAsString().equals(code)) type = t.getAsJsonObject();
            }
            if (type == null) throw BackendServer.badRequest("RTG_ERR_0002", "Unknown rating type: " + code);
            JsonObject props = obj(type, "properties");
            double min = props == null ? 1 : Double.parseDouble(str(props, "min"));
            double max = props == null ? 5 : Double.parseDouble(str(props, "max"));
            double rating = num(a, "rating");
            if (rating < min || rating > max) {
                throw BackendServer.badRequest("RTG_ERR_0003", "A rating for " + code + " must be from " + (int) min + " to " + (int) max);
            }
        }
        st.storeFeedback.add(json("storeId", storeId, "customerId", user == null ? null : str(user, "id"),
                "answers", answers, "comment", body.isJsonObject() ? str(body.getAsJsonObject(), "comment") : null,
                "time", System.currentTimeMillis()));
        return Reply.empty(200);
    }

    // ---------------------------------------------------------------------------------------
    // Lineups

    private static Object addToLine(BackendState st, Req r) {
        JsonObject body = r.bodyObject();
        String storeId = str(body, "storeId") != null ? str(body, "storeId") : r.storeIdHeader();
        JsonObject entry = st.entry(storeId);
        if (!feature(entry, "cpLineupSupported")) throw BackendServer.badRequest("WT_ERR_0001", "This store takes no lineups");
        int size = (int) num(body, "size");
        if (size < 1) throw BackendServer.badRequest("WT_ERR_0002", "Please give the size of your party");
        String category = str(body, "tableCategoryCode");
        if (category == null) {
            for (JsonElement c : arr(entry.getAsJsonObject("store"), "tableCategorySetting")) {
                JsonObject cat = c.getAsJsonObject();
                if (size >= num(cat, "minPartySize") && size <= num(cat, "maxPartySize")) category = str(cat, "code");
            }
        }
        JsonObject user = r.user();
        JsonObject lineup = json("id", st.newId("L"), "code", String.format("%s-%03d", storeId.toUpperCase(), ++st.lineupCounter),
                "storeId", storeId, "storeName", BackendState.name(entry), "name", str(body, "name"),
                "telephone", str(body, "telephone"), "cpAdditionalRequest", str(body, "cpAdditionalRequest"),
                "size", size, "tableCategoryCode", category, "status", "WAITING",
                "customerId", user == null ? null : str(user, "id"));
        st.lineups.add(lineup);
        return lineupJson(st, lineup);
    }

    private static JsonObject findLineup(BackendState st, String uuid, String code) {
        for (JsonObject l : st.lineups) {
            if ((uuid != null && uuid.equals(str(l, "id"))) || (code != null && code.equalsIgnoreCase(str(l, "code")))) {
                if ("WAITING".equals(str(l, "status"))) return l;
            }
        }
        throw BackendServer.notFound("Lineup " + (uuid != null ? uuid : code));
    }

    /** The LineupResultREST JSON: position 1 = first in line, wait = parties ahead x minutes. */
    private static JsonObject lineupJson(BackendState st, JsonObject lineup) {
        int position = 1;
        for (JsonObject l : st.lineups) {
            if (l == lineup) break;
            if (str(lineup, "storeId").equals(str(l, "storeId")) && "WAITING".equals(str(l, "status"))) position++;
        }
        JsonObject result = lineup.deepCopy();
        result.addProperty("position", position);
        result.addProperty("waitTime", (position - 1) * (int) num(st.entry(str(lineup, "storeId")), "minutesPerParty"));
        result.addProperty("allowCancel", true);
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Reservations

    private static JsonObject reservationStore(BackendState st, String storeId) {
        JsonObject entry = st.entry(storeId);
        if (!feature(entry, "cpReservationSupported")) throw BackendServer.badRequest("WT_ERR_0010", "This store takes no reservations");
        return entry;
    }

    private static void checkPartySize(JsonObject entry, int guests) {
        if (guests < 1) throw BackendServer.badRequest("WT_ERR_0011", "Please give the number of guests");
        int max = (int) num(entry, "maxOnlinePartySize");
        if (guests > max) {
            throw BackendServer.badRequest("WT_ERR_0019", "For parties larger than " + max + ", please call the store.");
        }
    }

    /**
     * Free start times (fractional hours) of a day: every slot within the store's hours that
     * starts late enough ahead and has a table left (an existing booking, uuId, is not counted).
     */
    private static List<Double> freeSlots(BackendState st, JsonObject entry, LocalDate date, String exceptUuId) {
        List<Double> slots = new ArrayList<>();
        double[] hours = BackendState.hoursOn(entry, date.getDayOfWeek().getValue() % 7 + 1);
        if (hours == null) return slots;
        String storeId = str(entry.getAsJsonObject("store"), "storeId");
        int step = (int) num(entry, "reservationSlotMinutes");
        int aheadMinutes = (int) num(obj(entry.getAsJsonObject("store"), "partySettings"), "minimumMinutesAheadForReservation");
        ZonedDateTime earliest = st.now(entry).plusMinutes(aheadMinutes);
        for (int minute = (int) (hours[0] * 60); minute + 60 <= hours[1] * 60; minute += step) {
            LocalDateTime start = date.atStartOfDay().plusMinutes(minute);
            if (start.atZone(st.zone(entry)).isBefore(earliest)) continue;
            int taken = 0;
            for (JsonObject res : st.reservations) {
                if (storeId.equals(str(res, "storeId")) && !str(res, "uuId").equals(exceptUuId)
                        && LocalDateTime.parse(str(res, "reservedTime").substring(0, 19)).equals(start)) taken++;
            }
            if (taken < num(entry, "reservationTablesPerSlot")) slots.add(minute / 60.0);
        }
        return slots;
    }

    private static Object timeSlots(BackendState st, Req r) {
        JsonObject entry = reservationStore(st, r.storeIdHeader());
        checkPartySize(entry, r.qInt("numberOfGuests", 0));
        String date = r.q("reservedDate");
        if (date == null) throw BackendServer.badRequest("WT_ERR_0012", "Please choose a date");
        return json("availableSlots", freeSlots(st, entry, LocalDate.parse(date.substring(0, 10)), r.q("uuId")));
    }

    /** Checks and books the reservation fields of body into res. */
    private static void book(BackendState st, JsonObject entry, JsonObject res, JsonObject body) {
        int guests = (int) num(body, "numberOfGuests");
        checkPartySize(entry, guests);
        String time = str(body, "reservedTime");
        if (time == null || time.length() < 16) throw BackendServer.badRequest("WT_ERR_0012", "Please choose a time");
        LocalDateTime start = LocalDateTime.parse(time.substring(0, 16));
        double hour = start.getHour() + start.getMinute() / 60.0;
        if (!freeSlots(st, entry, start.toLocalDate(), str(res, "uuId")).contains(hour)) {
            throw BackendServer.badRequest("WT_ERR_0013", "This time is no longer available. Please choose another one.");
        }
        if (str(body, "customerName") == null || str(body, "telephone") == null) {
            throw BackendServer.badRequest("WT_ERR_0014", "Please give your name and phone number");
        }
        for (String field : new String[]{"telephone", "customerName", "cpAdditionalRequest"}) res.add(field, body.get(field));
        res.addProperty("numberOfGuests", guests);
        res.addProperty("reservedTime", start.withSecond(0) + ":00" + time.substring(Math.min(time.length(), 19)));
        res.add("tagList", body.has("tagList") ? body.get("tagList") : new JsonArray());
    }

    private static Object addReservation(BackendState st, Req r) {
        JsonObject body = r.bodyObject();
        String storeId = str(body, "storeId") != null ? str(body, "storeId") : r.storeIdHeader();
        JsonObject entry = reservationStore(st, storeId);
        JsonObject user = r.requireUser();
        JsonObject res = json("uuId", st.newId("R"), "storeId", storeId, "storeName", BackendState.name(entry),
                "storeLogoUrl", BackendState.logo(entry), "customerId", str(user, "id"));
        book(st, entry, res, body);
        st.reservations.add(res);
        return res;
    }

    private static JsonObject findReservation(BackendState st, JsonObject user, String uuId) {
        for (JsonObject res : st.reservations) {
            if (res.get("uuId").getAsString().equals(uuId) && str(user, "id").equals(str(res, "customerId"))) return res;
        }
        throw BackendServer.notFound("Reservation " + uuId);
    }

    private static Object updateReservation(BackendState st, Req r) {
        JsonObject body = r.bodyObject();
        JsonObject res = findReservation(st, r.requireUser(), str(body, "uuId"));
        book(st, reservationStore(st, str(res, "storeId")), res, body);
        return Reply.empty(200);
    }
}
