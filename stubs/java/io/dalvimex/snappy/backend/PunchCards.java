/*
 * Part of the backend stand-in (see BackendServer): punch cards. A store's cards (seed "punchCards")
 * each list the menu items that earn a punch; a paid order punches the cards once per paid unit of
 * those items. A card with redeemCount punches can be redeemed on an order (the sub-order's
 * "punchCards"), which makes one of its items in that sub-order free and uses up the punches once
 * the order is paid.
 */
package io.dalvimex.snappy.backend;

import static io.dalvimex.snappy.backend.BackendState.arr;
import static io.dalvimex.snappy.backend.BackendState.feature;
import static io.dalvimex.snappy.backend.BackendState.num;
import static io.dalvimex.snappy.backend.BackendState.round2;
import static io.dalvimex.snappy.backend.BackendState.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PunchCards {

    private PunchCards() {
    }

    /**
     * Applies the sub-order's redeemed cards (name, description, appliedItemUuids, error) after its
     * items are priced; returns the amount taken off the items. Problems go into problems.
     */
    static double apply(BackendState st, JsonObject entry, JsonObject sub, JsonObject user, List<String> problems) {
        String storeId = str(entry.getAsJsonObject("store"), "storeId");
        Map<String, Integer> needed = new HashMap<>();
        Map<String, Integer> freeUnits = new HashMap<>();
        double off = 0;
        for (JsonElement p : arr(sub, "punchCards")) {
            JsonObject card = p.getAsJsonObject();
            JsonObject def = feature(entry, "rewardsPunchCardSupported") ? BackendState.punchCard(entry, str(card, "code")) : null;
            JsonArray applied = new JsonArray();
            card.add("appliedItemUuids", applied);
            int qty = card.has("qty") ? card.get("qty").getAsInt() : 1;
            String error = null;
            if (def == null) {
                error = "This punch card cannot be used here";
            } else {
                String code = str(def, "definitionCode");
                card.addProperty("name", str(def, "name"));
                card.addProperty("description", str(def, "description"));
                int need = needed.merge(code, (int) num(def, "redeemCount") * qty, Integer::sum);
                if (user == null || st.punches.getOrDefault(BackendState.punchKey(user, storeId, code), 0) < need) {
                    error = "Not enough punches on your " + str(def, "name");
                } else {
                    for (JsonElement i : arr(sub, "orderItemList")) {
                        JsonObject item = i.getAsJsonObject();
                        int itemQty = item.has("qty") ? item.get("qty").getAsInt() : 1;
                        String uuid = str(item, "uuid");
                        if ("CANCELLED".equals(str(item, "status")) || !earns(def, str(item, "code"))) continue;
                        while (applied.size() < qty && freeUnits.getOrDefault(uuid, 0) < itemQty) {
                            freeUnits.merge(uuid, 1, Integer::sum);
                            applied.add(uuid);
                            off += num(item, "itemPrice");
                            item.addProperty("price", round2(num(item, "price") - num(item, "itemPrice")));
                        }
                    }
                    if (applied.size() < qty) error = "Add a " + str(def, "unitString") + " to your order to use your " + str(def, "name");
                }
            }
            card.addProperty("error", error);
            if (error != null) problems.add(error);
        }
        return off;
    }

    /** After payment: redeemed cards use up their punches, and paid units of card items punch the cards. */
    static void paid(BackendState st, JsonObject entry, JsonObject sub, JsonObject user) {
        if (user == null || !feature(entry, "rewardsPunchCardSupported")) return;
        String storeId = str(entry.getAsJsonObject("store"), "storeId");
        List<String> free = new ArrayList<>();
        for (JsonElement p : arr(sub, "punchCards")) {
            JsonObject card = p.getAsJsonObject();
            JsonObject def = BackendState.punchCard(entry, str(card, "code"));
            if (def == null || str(card, "error") != null) continue;
            int qty = card.has("qty") ? card.get("qty").getAsInt() : 1;
            st.punches.merge(BackendState.punchKey(user, storeId, str(def, "definitionCode")), -(int) num(def, "redeemCount") * qty, Integer::sum);
            for (JsonElement u : arr(card, "appliedItemUuids")) free.add(u.getAsString());
        }
        for (JsonElement i : arr(sub, "orderItemList")) {
            JsonObject item = i.getAsJsonObject();
            if ("CANCELLED".equals(str(item, "status"))) continue;
            int paidUnits = (item.has("qty") ? item.get("qty").getAsInt() : 1) - Collections.frequency(free, str(item, "uuid"));
            for (JsonElement d : arr(entry, "punchCards")) {
                JsonObject def = d.getAsJsonObject();
                if (paidUnits > 0 && earns(def, str(item, "code"))) {
                    st.punches.merge(BackendState.punchKey(user, storeId, str(def, "definitionCode")), paidUnits, Integer::sum);
                }
            }
        }
    }

    private static boolean earns(JsonObject def, String itemCode) {
        for (JsonElement c : arr(def, "itemCodes")) {
            if (c.getAsString().equals(itemCode)) return true;
        }
        return false;
    }
}
