/*
 * Part of the backend stand-in (see BackendServer): carts, bills, orders and sub-orders priced
 * from the store's menu, payment, order history, feedback and calls for service.
 */
package io.dalvimex.snappy.backend;

import static io.dalvimex.snappy.backend.BackendState.arr;
import static io.dalvimex.snappy.backend.BackendState.bool;
import static io.dalvimex.snappy.backend.BackendState.feature;
import static io.dalvimex.snappy.backend.BackendState.json;
import static io.dalvimex.snappy.backend.BackendState.num;
import static io.dalvimex.snappy.backend.BackendState.obj;
import static io.dalvimex.snappy.backend.BackendState.round2;
import static io.dalvimex.snappy.backend.BackendState.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.dalvimex.snappy.backend.BackendServer.ApiError;
import io.dalvimex.snappy.backend.BackendServer.Reply;
import io.dalvimex.snappy.backend.BackendServer.Req;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class OrderApi {

    private OrderApi() {
    }

    static void register(BackendServer s) {
        BackendState st = s.state;
        s.route("POST", "/cp/shoppingCart", r -> {
            JsonObject order = merged(st, r, r.bodyObject());
            price(st, order, r.user());
            return order;
        });
        s.route("POST", "/cp/bill/view", r -> {
            JsonObject order = merged(st, r, r.bodyObject());
            takeCoupon(st, order, str(order, "couponCode"), r.user());
            return checkout(st, order, r.user());
        });
        s.route("POST", "/cp/order", r -> submit(st, r, r.bodyObject(), null));
        s.route("POST", "/order/{id}/subOrderList/", r -> submit(st, r, null, r.bodyObject()));
        s.route("GET", "/cp/order", r -> ownOrder(st, r, r.q("orderId")));
        s.route("GET", "/order/{id}", r -> ownOrder(st, r, r.path(0)));
        s.route("GET", "/order/", r -> {
            JsonObject user = r.requireUser();
            JsonArray result = new JsonArray();
            for (JsonObject o : st.orders.values()) {
                if (str(user, "id").equals(str(o, "customerId")) && "UNPAID".equals(str(o, "orderStatus"))
                        && (r.q("storeId") == null || r.q("storeId").equals(str(o, "storeId")))) {
                    result.add(o);
                }
            }
            return result;
        });
        s.route("GET", "/order/latest/list", r -> history(st, r));
        s.route("GET", "/order/latest", r -> {
            List<JsonObject> found = ownHistory(st, r);
            return found.isEmpty() ? Reply.empty(200) : historyRow(st, found.get(0));
        });
        s.route("GET", "/cp/bill/{id}", r -> bill(st, ownOrder(st, r, r.path(0))));
        s.route("POST", "/cp/payment/order_async", r -> pay(st, r));
        s.route("GET", "/cp/payment/{id}", r -> {
            JsonObject tx = st.transactions.get(r.path(0));
            if (tx == null) throw BackendServer.notFound("Payment " + r.path(0));
            return tx;
        });
        s.route("GET", "/cp/payment/{id}/3ds", r -> threeDS(st, r.path(0), null));
        s.route("GET", "/cp/payment/{id}/3ds/{answer}", r -> threeDS(st, r.path(0), r.path(1)));
        s.route("POST", "/payment/{id}/emailbill", r -> {
            JsonObject order = ownOrder(st, r, r.path(0));
            String email = str(r.bodyObject(), "emailAddress");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw BackendServer.badRequest("PAY_ERR_0010", "Please give a valid email address");
            }
            System.out.println("backend stand-in: bill of order " + str(order, "orderId") + " mailed to " + email);
            return Reply.empty(200);
        });
        s.route("POST", "/payment/{id}/rating", r -> {
            JsonObject order = ownOrder(st, r, r.path(0));
            JsonObject rating = r.bodyObject();
            double stars = num(rating, "rating");
            if (stars < 0 || stars > 5) throw BackendServer.badRequest("RTG_ERR_0003", "A rating must be from 1 to 5");
            if (stars > 0) {
                st.orderRatings.add(json("orderId", str(order, "orderId"), "storeId", str(order, "storeId"),
                        "rating", stars, "feedback", str(rating, "feedback")));
            }
            return Reply.empty(200);
        });
        s.route("GET", "/payment/{id}/postpaymentinfo", r -> postPaymentInfo(st, ownOrder(st, r, r.path(0))));
        s.route("POST", "/order/servicerequest", r -> {
            String tableNo = str(r.bodyObject(), "tableNo");
            if (tableNo == null) throw BackendServer.badRequest("ORD_ERR_0020", "Please give your table number");
            JsonObject order = openDineInOrder(st, r);
            if (order != null && !feature(st.entry(str(order, "storeId")), "serviceRequestSupported")) {
                throw BackendServer.badRequest("ORD_ERR_0021", "This store takes no calls for service");
            }
            st.serviceRequests.put(caller(r), json("tableNo", tableNo, "storeId", order == null ? null : str(order, "storeId"),
                    "time", System.currentTimeMillis()));
            System.out.println("backend stand-in: service called to table " + tableNo);
            return Reply.empty(200);
        });
        s.route("GET", "/order/servicerequest", r -> st.serviceRequests.containsKey(caller(r)));
        s.route("DELETE", "/order/servicerequest", r -> {
            if (st.serviceRequests.remove(caller(r)) == null) throw BackendServer.notFound("Call for service");
            return Reply.empty(200);
        });
    }

    /** Who called for service: the signed-in user, or the device of a guest. */
    private static String caller(Req r) {
        JsonObject user = r.user();
        return user != null ? str(user, "id") : "device:" + r.header("device-id");
    }

    private static JsonObject openDineInOrder(BackendState st, Req r) {
        JsonObject user = r.user();
        if (user == null) return null;
        JsonObject found = null;
        for (JsonObject o : st.orders.values()) {
            if (str(user, "id").equals(str(o, "customerId")) && "UNPAID".equals(str(o, "orderStatus"))
                    && "DINE_IN".equals(str(o, "orderType"))) found = o;
        }
        return found;
    }

    // ---------------------------------------------------------------------------------------
    // Orders

    private static JsonObject stored(BackendState st, String orderId) {
        JsonObject order = orderId == null ? null : st.orders.get(orderId);
        if (order == null) throw BackendServer.notFound("Order " + orderId);
        return order;
    }

    /** A stored order the caller may see: their own, or a guest order (no customer). */
    private static JsonObject ownOrder(BackendState st, Req r, String orderId) {
        JsonObject order = stored(st, orderId);
        String owner = str(order, "customerId");
        if (owner != null) {
            JsonObject user = r.requireUser();
            if (!owner.equals(str(user, "id"))) throw new ApiError(403, "ORD_ERR_0403", "This order belongs to someone else");
        }
        price(st, order, owner == null ? null : st.users.get(owner));
        return order;
    }

    /**
     * The order as it stands with the app's unsent items: a stored order with the app's "NEW"
     * sub-order and contact details on top, or the app's order itself when it is not stored yet.
     */
    private static JsonObject merged(BackendState st, Req r, JsonObject client) {
        String orderId = str(client, "orderId");
        if (orderId == null || !st.orders.containsKey(orderId)) {
            JsonObject order = client.deepCopy();
            order.remove("orderId");
            st.entry(str(order, "storeId"));
            return order;
        }
        JsonObject order = ownOrder(st, r, orderId).deepCopy();
        JsonArray subs = new JsonArray();
        for (JsonElement sub : arr(order, "subOrderList")) {
            if (!"NEW".equals(str(sub.getAsJsonObject(), "orderStatus"))) subs.add(sub);
        }
        for (JsonElement sub : arr(client, "subOrderList")) {
            if ("NEW".equals(str(sub.getAsJsonObject(), "orderStatus"))) subs.add(sub);
        }
        order.add("subOrderList", subs);
        for (String field : new String[]{"telephone", "customerName", "deliveryAddress", "orderNotes", "includeCutlery",
                "deliveryInstructions", "couponCode", "scheduledTime", "tableNo"}) {
            if (client.has(field)) order.add(field, client.get(field));
        }
        if ("UNPAID".equals(str(order, "orderStatus")) && client.has("orderType")) order.add("orderType", client.get("orderType"));
        return order;
    }

    /**
     * Puts the coupon code the app sent on the order's last sub-order, as the app shows coupons,
     * unless the order carries a coupon already; a code the store doesn't know, or one the user
     * has used, is refused.
     */
    private static void takeCoupon(BackendState st, JsonObject order, String code, JsonObject user) {
        JsonObject last = null;
        for (JsonElement s : arr(order, "subOrderList")) {
            if (arr(s.getAsJsonObject(), "coupons").size() > 0) return;
            if (!"CANCELLED".equals(str(s.getAsJsonObject(), "orderStatus"))) last = s.getAsJsonObject();
        }
        if (code == null || last == null) return;
        if (st.coupon(st.entry(str(order, "storeId")), code) == null || st.usedBy(user, code)) {
            throw BackendServer.badRequest("CPN_ERR_0001", "The coupon " + code + " cannot be used here");
        }
        JsonArray coupons = new JsonArray();
        coupons.add(json("code", code, "qty", 1));
        last.add("coupons", coupons);
    }

    private static ApiError itemError(String message) {
        return BackendServer.badRequest("ORD_ERR_0002", message);
    }

    /**
     * Prices one order item from the menu: itemPrice = the item's own unit price, price = the
     * line total (unit + chosen attribute values + child items, times the quantity). Problems go
     * into the item's errors. Returns the line total.
     */
    private static double priceItem(JsonObject entry, JsonObject item, String orderType, boolean member, List<String> problems, int depth) {
        JsonObject menuItem = BackendState.menuItem(entry, str(item, "code"));
        JsonArray errors = new JsonArray();
        double unit = 0;
        if (menuItem == null) {
            errors.add(json("errorCode", "ORD_ERR_0001", "message", "This item is no longer on the menu"));
        } else {
            unit = BackendState.price(arr(menuItem, "charges"), orderType, member);
            if (bool(menuItem, "outOfStock")) {
                errors.add(json("errorCode", "ORD_ERR_0003", "message", str(menuItem, "name") + " is sold out"));
            }
            JsonArray menuAttributes = arr(obj(menuItem, "attributes"), "Configurable");
            for (JsonElement ma : menuAttributes) {
                JsonObject menuAttribute = ma.getAsJsonObject();
                JsonObject chosen = null;
                for (JsonElement a : arr(item, "itemAttributeList")) {
                    if (str(menuAttribute, "code").equals(str(a.getAsJsonObject(), "code"))) chosen = a.getAsJsonObject();
                }
                int count = 0;
                if (chosen != null) {
                    for (JsonElement v : arr(chosen, "attrValueList")) {
                        JsonObject value = v.getAsJsonObject();
                        int qty = value.has("qty") ? value.get("qty").getAsInt() : 1;
                        count += qty;
                        for (JsonElement mv : arr(menuAttribute, "values")) {
                            if (str(mv.getAsJsonObject(), "code").equals(str(value, "code"))) {
                                double valuePrice = BackendState.price(arr(mv.getAsJsonObject(), "charges"), orderType, member) * qty;
                                value.addProperty("price", round2(valuePrice));
                                unit += valuePrice;
                            }
                        }
                    }
                }
                int max = (int) num(menuAttribute, "maxCardinality");
                if (count < num(menuAttribute, "minCardinality") || (max > 0 && count > max)) {
                    errors.add(json("errorCode", "ORD_ERR_0004", "message", "Please choose " + str(menuAttribute, "name")));
                }
            }
        }
        double children = 0;
        if (depth < 5) {
            for (JsonElement c : arr(item, "childItemList")) {
                JsonObject child = c.getAsJsonObject();
                if (bool(child, "relation")) {
                    double relationTotal = 0;
                    for (JsonElement rc : arr(child, "childItemList")) {
                        relationTotal += priceItem(entry, rc.getAsJsonObject(), orderType, member, problems, depth + 1);
                    }
                    child.addProperty("price", round2(relationTotal));
                    child.addProperty("useRelationPrice", false);
                    children += relationTotal;
                } else {
                    children += priceItem(entry, child, orderType, member, problems, depth + 1);
                }
            }
        }
        int qty = item.has("qty") ? item.get("qty").getAsInt() : 1;
        double line = "CANCELLED".equals(str(item, "status")) ? 0 : (unit + children) * qty;
        item.addProperty("itemPrice", round2(BackendState.price(menuItem == null ? new JsonArray() : arr(menuItem, "charges"), orderType, member)));
        item.addProperty("price", round2(line));
        item.add("errors", errors);
        for (JsonElement e : errors) problems.add(str(e.getAsJsonObject(), "message"));
        return line;
    }

    /**
     * Prices the whole order in place (items, coupons, redeemed items, subTotal, hasError and the
     * pickup / delivery time slots) and returns {subTotal, discount (<= 0), redeemed points}.
     */
    static double[] price(BackendState st, JsonObject order, JsonObject user) {
        JsonObject entry = st.entry(str(order, "storeId"));
        String orderType = str(order, "orderType");
        boolean member = BackendState.isMember(user, entry);
        List<String> problems = new ArrayList<>();
        double subTotal = 0;
        int redeemed = 0;
        List<JsonObject> coupons = new ArrayList<>();
        for (JsonElement s : arr(order, "subOrderList")) {
            JsonObject sub = s.getAsJsonObject();
            if ("CANCELLED".equals(str(sub, "orderStatus"))) continue;
            for (JsonElement i : arr(sub, "orderItemList")) {
                subTotal += priceItem(entry, i.getAsJsonObject(), orderType, member, problems, 0);
            }
            for (JsonElement red : arr(sub, "redemptionItems")) {
                JsonObject redemption = red.getAsJsonObject();
                JsonObject option = null;
                for (JsonElement o : arr(entry, "rewardOptions")) {
                    if (o.getAsJsonObject().get("id").getAsString().equals(str(redemption, "code"))) option = o.getAsJsonObject();
                }
                if (option == null) {
                    problems.add("This reward is no longer offered");
                    continue;
                }
                int qty = redemption.has("qty") ? redemption.get("qty").getAsInt() : 1;
                redemption.addProperty("redeemPoints", (int) num(option, "redeemPoints"));
                redeemed += (int) num(option, "redeemPoints") * qty;
                JsonObject redeemedItem = obj(redemption, "orderItem");
                if (redeemedItem != null) {
                    redeemedItem.addProperty("price", 0.0);
                    redeemedItem.addProperty("itemPrice", 0.0);
                }
            }
            subTotal -= PunchCards.apply(st, entry, sub, user, problems);
            for (JsonElement c : arr(sub, "coupons")) coupons.add(c.getAsJsonObject());
        }
        if (str(order, "couponCode") != null && coupons.isEmpty()) {
            coupons.add(json("code", str(order, "couponCode"), "qty", 1));
        }
        double discount = 0;
        for (JsonObject c : coupons) {
            JsonObject coupon = st.coupon(entry, str(c, "code"));
            if (coupon == null || st.usedBy(user, str(c, "code"))) {
                c.add("ruleResult", json("description", "This coupon cannot be used here", "isEligible", false,
                        "showRuleDescriptionIfEligible", false, "ruleResults", new JsonArray()));
                problems.add("Coupon " + str(c, "code") + " cannot be used");
                continue;
            }
            double minimum = num(coupon, "minimumSpend");
            boolean eligible = subTotal >= minimum;
            String rule = minimum > 0 ? String.format("Orders of $%.2f or more", minimum) : "Any order";
            c.addProperty("name", str(coupon, "name"));
            c.addProperty("description", str(coupon, "description"));
            c.add("ruleResult", json("description", rule, "isEligible", eligible, "showRuleDescriptionIfEligible", false,
                    "ruleResults", Collections.singletonList(json("description", rule, "isEligible", eligible,
                            "showRuleDescriptionIfEligible", true, "ruleResults", new JsonArray()))));
            if (eligible) {
                discount -= Math.min(subTotal, num(coupon, "discountAmount") + subTotal * num(coupon, "discountPercent") / 100.0);
            }
        }
        order.addProperty("subTotal", round2(subTotal));
        order.addProperty("hasError", !problems.isEmpty());
        order.addProperty("deliveryStatus", (String) null);
        order.addProperty("deliveryMessage", (String) null);
        if ("DELIVERY".equals(orderType) && subTotal < num(entry, "deliveryMinimum")) {
            order.addProperty("deliveryStatus", "BELOW_MINIMUM");
            order.addProperty("hasError", true);
            order.addProperty("deliveryMessage", String.format("The minimum order for delivery is $%.2f", num(entry, "deliveryMinimum")));
        }
        // The app checks the slots for every order type (dine-in: asapAllowed while open).
        order.add("validTimeSlots", timeSlots(st, entry));
        return new double[]{round2(subTotal), round2(discount), redeemed};
    }

    /** Pickup / delivery / order-ahead times: the store's hours of today and the next two days. */
    private static JsonObject timeSlots(BackendState st, JsonObject entry) {
        ZonedDateTime now = st.now(entry);
        double nowHour = now.getHour() + now.getMinute() / 60.0 + 0.25;
        JsonArray days = new JsonArray();
        for (int offset = 0; offset < 3; offset++) {
            double[] h = BackendState.hoursOn(entry, BackendState.calendarDay(now.plusDays(offset)));
            if (h == null) continue;
            double start = offset == 0 ? Math.max(h[0], Math.ceil(nowHour * 4) / 4) : h[0];
            if (start >= h[1]) continue;
            JsonArray slots = new JsonArray();
            slots.add(json("start", start, "end", h[1]));
            days.add(json("dateOffset", offset, "time_slots", slots));
        }
        return json("asapAllowed", st.isOpenNow(entry), "day_slots", days);
    }

    private static double[] totals(BackendState st, JsonObject order, JsonObject user) {
        JsonObject entry = st.entry(str(order, "storeId"));
        double[] p = price(st, order, user);
        double orderAmount = round2(p[0] + p[1]);
        double delivery = "DELIVERY".equals(str(order, "orderType")) ? num(entry, "deliveryFee") : 0;
        double charges = 0;
        for (JsonElement c : serviceCharges(entry, order)) charges += num(c.getAsJsonObject(), "amount");
        double tax = round2((orderAmount + delivery + charges) * num(entry, "taxRate"));
        return new double[]{p[0], p[1], orderAmount, delivery, tax, round2(orderAmount + delivery + charges + tax), p[2]};
    }

    /** The store's service charges ({orderType, name, info, amount}) that apply to this order's type. */
    private static JsonArray serviceCharges(JsonObject entry, JsonObject order) {
        JsonArray result = new JsonArray();
        for (JsonElement c : arr(entry, "serviceCharges")) {
            String type = str(c.getAsJsonObject(), "orderType");
            if (type == null || type.equals(str(order, "orderType"))) result.add(c);
        }
        return result;
    }

    private static JsonObject checkout(BackendState st, JsonObject order, JsonObject user) {
        JsonObject entry = st.entry(str(order, "storeId"));
        double[] t = totals(st, order, user);
        String storeId = str(order, "storeId");
        boolean rewards = feature(entry, "guestRewardsSupported") && user != null;
        boolean firstOrder = true;
        for (JsonObject o : st.orders.values()) {
            if (user != null && str(user, "id").equals(str(o, "customerId")) && storeId.equals(str(o, "storeId"))
                    && !"UNPAID".equals(str(o, "orderStatus"))) firstOrder = false;
        }
        JsonArray methods = new JsonArray();
        if (user != null) {
            for (JsonObject m : st.paymentMethods.getOrDefault(str(user, "id"), new ArrayList<>())) methods.add(m);
        }
        return json("order", order, "subTotalAmount", t[0], "discountAmount", t[1], "orderAmount", t[2],
                "deliveryCharge", t[3], "totalTax", t[4], "totalAmount", t[5], "paymentMethodList", methods,
                "membershipBalance", user == null ? 0 : round2(st.balances.getOrDefault(BackendState.key(user, storeId), 0.0)),
                "rewardPoints", rewards ? (int) Math.floor(t[2] * num(entry, "pointsPerDollar")) : 0,
                "membershipRewardPoints", 0, "firstOrderPoints", rewards && firstOrder ? (int) num(entry, "firstOrderPoints") : 0,
                "referredPoints", 0, "serviceCharges", serviceCharges(entry, order));
    }

    private static JsonObject bill(BackendState st, JsonObject order) {
        JsonObject owner = str(order, "customerId") == null ? null : st.users.get(str(order, "customerId"));
        double[] t = totals(st, order, owner);
        JsonObject tx = st.transactions.get(str(order, "orderId"));
        double tip = tx == null ? 0 : num(tx, "tip");
        JsonObject bill = order.deepCopy();
        bill.addProperty("discountTotal", t[1]);
        bill.addProperty("deliveryCharge", t[3]);
        bill.addProperty("taxTotal", t[4]);
        bill.addProperty("tip", tip);
        bill.addProperty("totalAmount", round2(t[5] + tip));
        return bill;
    }

    /**
     * Sends the app's "NEW" sub-order to the kitchen: as a new order (whole body), onto the
     * stored order (whole body with an orderId) or as an added sub-order (subOrder).
     */
    private static Object submit(BackendState st, Req r, JsonObject client, JsonObject subOrder) {
        JsonObject user = r.user();
        JsonObject order;
        JsonArray newSubs = new JsonArray();
        if (subOrder != null) {
            order = ownOrder(st, r, r.path(0));
            newSubs.add(subOrder);
        } else {
            order = merged(st, r, client);
            takeCoupon(st, order, str(order, "couponCode"), user);
            for (JsonElement s : arr(order, "subOrderList")) {
                if ("NEW".equals(str(s.getAsJsonObject(), "orderStatus"))) newSubs.add(s);
            }
        }
        if (str(order, "orderId") == null) order.addProperty("orderStatus", "UNPAID");
        if (!"UNPAID".equals(str(order, "orderStatus"))) throw BackendServer.badRequest("ORD_ERR_0010", "This order is closed");
        JsonObject entry = st.entry(str(order, "storeId"));
        checkOrderType(entry, str(order, "orderType"));
        int items = 0;
        for (JsonElement s : newSubs) items += arr(s.getAsJsonObject(), "orderItemList").size() + arr(s.getAsJsonObject(), "redemptionItems").size();
        if (items == 0) throw BackendServer.badRequest("ORD_ERR_0011", "There is nothing to order");
        JsonArray subs = new JsonArray();
        for (JsonElement s : arr(order, "subOrderList")) {
            if (!"NEW".equals(str(s.getAsJsonObject(), "orderStatus"))) subs.add(s);
        }
        for (JsonElement s : newSubs) {
            JsonObject sub = s.getAsJsonObject().deepCopy();
            sub.addProperty("orderStatus", "ACCEPTED");
            subs.add(sub);
        }
        order.add("subOrderList", subs);
        List<String> problems = new ArrayList<>();
        price(st, order, user);
        for (JsonElement s : subs) {
            for (JsonElement i : arr(s.getAsJsonObject(), "orderItemList")) {
                for (JsonElement e : arr(i.getAsJsonObject(), "errors")) problems.add(str(e.getAsJsonObject(), "message"));
            }
        }
        if (!problems.isEmpty()) throw itemError(problems.get(0));
        if (str(order, "orderId") == null) {
            String id = "O" + (++st.orderCounter);
            order.addProperty("orderId", id);
            order.addProperty("displayId", Integer.toString(st.orderCounter % 1000));
            order.addProperty("billId", id);
            order.addProperty("createTime", BackendState.iso(st.now(entry)));
            order.addProperty("orderStatus", "UNPAID");
            order.addProperty("customerId", user == null ? null : str(user, "id"));
        }
        st.orders.put(str(order, "orderId"), order);
        return order;
    }

    private static void checkOrderType(JsonObject entry, String orderType) {
        String flag = orderType == null ? null : orderType.equals("DINE_IN") ? "dineInSupported" : orderType.equals("PICKUP")
                ? "pickupSupported" : orderType.equals("DELIVERY") ? "deliverySupported" : "orderAheadSupported";
        if (!feature(entry, "orderingSupported") || (flag != null && !feature(entry, flag))) {
            throw BackendServer.badRequest("ORD_ERR_0012", BackendState.name(entry) + " does not take this kind of order");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Payment

    private static Object pay(BackendState st, Req r) {
        JsonObject payment = r.bodyObject();
        JsonObject user = r.user();
        String orderId = str(payment, "orderId");
        JsonObject order;
        if (orderId == null || !st.orders.containsKey(orderId)) {
            JsonObject body = obj(payment, "order");
            if (body == null) throw BackendServer.badRequest("PAY_ERR_0011", "There is no order to pay");
            order = (JsonObject) submit(st, r, body, null);
        } else {
            order = ownOrder(st, r, orderId);
            takeCoupon(st, order, str(obj(payment, "order"), "couponCode"), user);
        }
        if (!"UNPAID".equals(str(order, "orderStatus"))) throw BackendServer.badRequest("PAY_ERR_0012", "This order is already paid");
        if ("DELIVERY".equals(str(order, "orderType")) && "BELOW_MINIMUM".equals(str(order, "deliveryStatus"))) {
            throw BackendServer.badRequest("PAY_ERR_0013", str(order, "deliveryMessage"));
        }
        JsonObject entry = st.entry(str(order, "storeId"));
        String storeId = str(order, "storeId");
        double[] t = totals(st, order, user);
        double tip = round2(num(payment, "tip") + num(payment, "secondaryTip"));
        double total = round2(t[5] + tip);
        int redeemed = (int) t[6];
        if (redeemed > 0 && (user == null || st.points.getOrDefault(BackendState.key(user, storeId), 0) < redeemed)) {
            throw BackendServer.badRequest("RWD_ERR_0001", "You do not have enough points for these rewards");
        }
        String type = str(payment, "paymentType") == null ? "ONLINE" : str(payment, "paymentType");
        String txId = str(order, "orderId");
        JsonObject tx = json("transactionId", txId, "orderId", txId, "amount", total, "tip", tip, "paymentType", type);
        st.transactions.put(txId, tx);
        if ("OFFLINE".equals(type)) {
            order.addProperty("orderStatus", "PAY_REQUEST");
            tx.addProperty("status", "PENDING");
            tx.addProperty("responseMsg", "To be paid at the store");
        } else if ("MEMBERSHIP".equals(type)) {
            String k = user == null ? null : BackendState.key(user, storeId);
            if (k == null || st.balances.getOrDefault(k, 0.0) < total) {
                tx.addProperty("status", "FAILED");
                tx.addProperty("responseMsg", "Not enough balance on your membership");
                throw new ApiError(402, "PAY_ERR_0002", "Not enough balance on your membership");
            }
            st.balances.merge(k, -total, Double::sum);
            paid(st, order, user, entry, t, tx);
        } else {
            String method = str(payment, "paymentMethodId");
            boolean known = str(payment, "paymentToken") != null;
            boolean needs3ds = false;
            if (user != null) {
                for (JsonObject m : st.paymentMethods.getOrDefault(str(user, "id"), new ArrayList<>())) {
                    known |= str(m, "paymentMethodId").equals(method);
                    needs3ds |= str(m, "paymentMethodId").equals(method) && bool(m, "needs3ds");
                }
            }
            if (!known) throw BackendServer.badRequest("PAY_ERR_0003", "Please choose a payment card");
            if (needs3ds) {
                // The card holder confirms first: GLOBAL stores on the issuer's page (see threeDS),
                // the others through Stripe, whose intent this stands for (no billing service here).
                boolean global = "GLOBAL".equals(str(obj(entry.getAsJsonObject("store"), "settings"), "paymentProvider"));
                tx.addProperty("status", "PENDING");
                tx.addProperty("responseMsg", "Waiting for the card holder to confirm");
                return json("orderId", str(order, "orderId"), "displayId", str(order, "displayId"),
                        "paymentType", global ? "GLOBAL_PAYMENTS" : "STRIPE", "transactionId", txId,
                        "intentSecret", (global ? "3ds_" : "pi_") + txId + "_secret", "stripeAccountId", null,
                        "redirectUrl", global ? "http://" + r.header("Host") + "/v1/cp/payment/" + txId + "/3ds" : null, "orderBonus", null);
            }
            if (!BackendServer.paymentsSucceed()) {
                tx.addProperty("status", "FAILED");
                tx.addProperty("responseMsg", "Your card was declined");
                throw new ApiError(402, "PAY_ERR_0001", "Your card was declined");
            }
            paid(st, order, user, entry, t, tx);
        }
        return json("orderId", str(order, "orderId"), "displayId", str(order, "displayId"), "paymentType", type,
                "transactionId", txId, "intentSecret", null, "stripeAccountId", null, "redirectUrl", null,
                "orderBonus", "ONLINE".equals(type) ? lottery(st, entry) : null);
    }

    /**
     * The issuer's 3-D Secure page of a pending card payment: a page with Approve / Decline links;
     * the answer settles the payment (declined unless payments succeed) and sends the browser back
     * to the app's server, https://dinehost.example, where the app's 3DS screen ends.
     */
    private static Reply threeDS(BackendState st, String txId, String answer) {
        JsonObject tx = st.transactions.get(txId);
        if (tx == null || !"PENDING".equals(str(tx, "status")) || !"ONLINE".equals(str(tx, "paymentType"))) {
            throw BackendServer.notFound("Payment " + txId);
        }
        if (answer == null) {
            String page = "<html><body><p>Confirm the payment of $" + String.format("%.2f", num(tx, "amount")) + "</p>"
                    + "<a id=\"approve\" href=\"/v1/cp/payment/" + txId + "/3ds/approve\">Approve</a> "
                    + "<a id=\"decline\" href=\"/v1/cp/payment/" + txId + "/3ds/decline\">Decline</a></body></html>";
            return new Reply(200, page.getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html; charset=UTF-8");
        }
        JsonObject order = stored(st, txId);
        if ("approve".equals(answer) && BackendServer.paymentsSucceed()) {
            JsonObject user = str(order, "customerId") == null ? null : st.users.get(str(order, "customerId"));
            paid(st, order, user, st.entry(str(order, "storeId")), totals(st, order, user), tx);
        } else {
            tx.addProperty("status", "FAILED");
            tx.addProperty("responseMsg", "approve".equals(answer) ? "Your card was declined" : "The card holder declined the payment");
        }
        return new Reply(302, new byte[0], null).header("Location", "https://dinehost.example/v1/cp/payment/" + txId + "/3ds/done");
    }

    /**
     * The store's lottery for orders paid in the app ({couponCode, winEvery} in the seed): every
     * winEvery-th such order wins the coupon; the others get no coupon. Null without a lottery.
     */
    private static JsonObject lottery(BackendState st, JsonObject entry) {
        JsonObject lottery = obj(entry, "lottery");
        if (lottery == null) return null;
        int draw = (int) num(lottery, "draws") + 1;
        lottery.addProperty("draws", draw);
        if (draw % Math.max(1, (int) num(lottery, "winEvery")) != 0) return json("coupon", null, "message", null);
        return json("coupon", st.coupon(entry, str(lottery, "couponCode")), "message", "You won a coupon");
    }

    private static void paid(BackendState st, JsonObject order, JsonObject user, JsonObject entry, double[] t, JsonObject tx) {
        order.addProperty("orderStatus", "PAID");
        tx.addProperty("status", "SUCCEEDED");
        tx.addProperty("responseMsg", "Paid");
        if (user == null) return;
        String storeId = str(order, "storeId");
        for (JsonElement s : arr(order, "subOrderList")) {
            for (JsonElement c : arr(s.getAsJsonObject(), "coupons")) st.usedCoupons.add(BackendState.key(user, str(c.getAsJsonObject(), "code")));
        }
        if (t[6] > 0) st.addPoints(user, entry, -(int) t[6], 0, "Rewards redeemed");
        for (JsonElement s : arr(order, "subOrderList")) {
            if (!"CANCELLED".equals(str(s.getAsJsonObject(), "orderStatus"))) PunchCards.paid(st, entry, s.getAsJsonObject(), user);
        }
        st.spending.merge(BackendState.key(user, storeId), t[5], Double::sum);
        if (feature(entry, "guestRewardsSupported")) {
            int earned = (int) Math.floor(t[2] * num(entry, "pointsPerDollar"));
            long paidBefore = st.rewardTransactions.stream().filter(x -> str(user, "id").equals(str(x, "customerId"))
                    && storeId.equals(str(x, "storeId")) && str(x, "name").startsWith("Order")).count();
            if (paidBefore == 0) earned += (int) num(entry, "firstOrderPoints");
            st.addPoints(user, entry, earned, t[5], "Order " + str(order, "displayId"));
        }
    }

    // ---------------------------------------------------------------------------------------
    // History and after payment

    /** The caller's orders, newest first: at the store the storeID header names, or at all stores. */
    private static List<JsonObject> ownHistory(BackendState st, Req r) {
        JsonObject user = r.requireUser();
        String storeId = r.storeIdHeader();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : st.orders.values()) {
            if (str(user, "id").equals(str(o, "customerId")) && (storeId == null || storeId.equals(str(o, "storeId")))) {
                found.add(0, o);
            }
        }
        return found;
    }

    /** OrderHistoryREST: one row of the order history. */
    private static JsonObject historyRow(BackendState st, JsonObject o) {
        JsonObject entry = st.entry(str(o, "storeId"));
        return json("orderId", str(o, "orderId"), "displayId", str(o, "displayId"), "storeId", str(o, "storeId"),
                "storeName", BackendState.name(entry), "storeImage", BackendState.logo(entry), "orderStatus", str(o, "orderStatus"),
                "createTime", ZonedDateTime.parse(str(o, "createTime")).toInstant().toEpochMilli(),
                "totalAmount", num(bill(st, o), "totalAmount"));
    }

    private static Object history(BackendState st, Req r) {
        int size = Math.max(1, r.qInt("size", 10));
        int page = Math.max(1, r.qInt("page", 1));
        List<JsonObject> found = ownHistory(st, r);
        JsonArray current = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            current.add(historyRow(st, found.get(i)));
        }
        return Reply.json(200, json("currentPage", current, "pageNumber", page, "pageSize", size, "totalSize", found.size()))
                .header("Response-Size", Integer.toString(found.size()));
    }

    /** Other stores to try, nearest to the one just visited first. */
    private static Object postPaymentInfo(BackendState st, JsonObject order) {
        JsonObject here = obj(st.entry(str(order, "storeId")).getAsJsonObject("store"), "gpsCoordinate");
        List<JsonObject> others = new ArrayList<>();
        for (String id : st.stores.keySet()) {
            if (!id.equals(str(order, "storeId"))) others.add(st.storeJson(id));
        }
        others.sort((a, b) -> Double.compare(StoreApi.distance(here, obj(a, "gpsCoordinate")), StoreApi.distance(here, obj(b, "gpsCoordinate"))));
        JsonArray list = new JsonArray();
        for (JsonObject s : others.subList(0, Math.min(3, others.size()))) {
            list.add(json("storeId", str(s, "storeId"), "storeName", str(s, "name"), "address", str(s, "address"),
                    "storeImgUrl", BackendState.logo(st.entry(str(s, "storeId"))), "gpsCoordinate", obj(s, "gpsCoordinate"),
                    "userRating", num(s, "userRating")));
        }
        return json("storeList", list);
    }
}
