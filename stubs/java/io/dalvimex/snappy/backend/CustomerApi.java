/*
 * Part of the backend stand-in (see BackendServer): sign-in by mobile number, profiles, saved
 * cards, rewards, coupons, QR codes and the self-service gift card / membership purchases.
 */
package io.dalvimex.snappy.backend;

import static io.dalvimex.snappy.backend.BackendState.arr;
import static io.dalvimex.snappy.backend.BackendState.feature;
import static io.dalvimex.snappy.backend.BackendState.json;
import static io.dalvimex.snappy.backend.BackendState.list;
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

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

final class CustomerApi {

    private CustomerApi() {
    }

    static void register(BackendServer s) {
        BackendState st = s.state;
        s.route("POST", "/cp/customer/login/request", r -> {
            String mobile = mobile(str(r.bodyObject(), "mobileNumber"));
            // Six digits: the app's code field submits itself at the sixth.
            String code = st.code(6);
            st.loginCodes.put(mobile, code);
            String referCode = str(r.bodyObject(), "referCode");
            if (referCode != null) st.referCodes.put(mobile, referCode);
            BackendServer.sendCode(mobile, code);
            return Reply.empty(200);
        });
        s.route("POST", "/cp/customer/login/validate", r -> {
            JsonObject body = r.bodyObject();
            String mobile = mobile(str(body, "mobileNumber"));
            String code = st.loginCodes.get(mobile);
            if (code == null || !code.equals(str(body, "validationCode"))) {
                throw BackendServer.badRequest("USR_ERR_0010", "The verification code is not correct");
            }
            st.loginCodes.remove(mobile);
            JsonObject user = st.userByMobile(mobile);
            if (user == null) {
                user = json("id", st.newId("U"), "telephone", mobile, "firstName", null, "lastName", null, "email", null,
                        "profilePic", "", "myCode", st.newId("").substring(0, 6).toUpperCase(), "referCounter", 0);
                JsonObject memberships = new JsonObject();
                for (JsonObject entry : st.stores.values()) {
                    if (BackendState.isMember(user, entry)) memberships.addProperty(str(entry.getAsJsonObject("store"), "storeId"), true);
                }
                user.add("memberships", memberships);
                st.users.put(str(user, "id"), user);
                claimGiftCards(st, user);
                // A new account signed up with someone's refer code counts for that someone.
                String referCode = st.referCodes.remove(mobile);
                for (JsonObject referrer : st.users.values()) {
                    if (referrer != user && referCode != null && referCode.equalsIgnoreCase(str(referrer, "myCode"))) {
                        referrer.addProperty("referCounter", (int) num(referrer, "referCounter") + 1);
                    }
                }
            }
            return signedIn(st, user);
        });
        // Facebook / Google sign-in: the token can't be checked with those services from here, so
        // an account is known by the token it was linked with. An unknown one must first be linked
        // to a mobile number: the app signs in by mobile, then calls linkExternal.
        s.route("POST", "/cp/customer/login/external", r -> {
            String userId = st.externalAccounts.get(externalKey(r.bodyObject()));
            if (userId == null) throw BackendServer.notFound("An account for this sign-in");
            return signedIn(st, st.users.get(userId));
        });
        s.route("POST", "/cp/customer/linkExternal", r -> {
            JsonObject user = r.requireUser();
            String key = externalKey(r.bodyObject());
            String owner = st.externalAccounts.get(key);
            if (owner != null && !owner.equals(str(user, "id"))) {
                throw BackendServer.badRequest("USR_ERR_0044", "This account is already linked to another mobile number");
            }
            st.externalAccounts.put(key, str(user, "id"));
            return user;
        });
        // Password reset: the e-mail carries a one-time sign-in hash, good for an hour.
        s.route("POST", "/customer/forgotpassword", r -> {
            String email = r.q("email");
            for (JsonObject user : st.users.values()) {
                if (email != null && email.equalsIgnoreCase(str(user, "email"))) {
                    String hash = st.newId("") + st.newId("");
                    st.resetHashes.put(hash, new String[]{str(user, "id"), Long.toString(System.currentTimeMillis() + 3600_000L)});
                    BackendServer.sendResetEmail(email, hash);
                    return true;
                }
            }
            throw BackendServer.notFound("An account with this email");
        });
        s.route("POST", "/customer/login/hash/{hash}", r -> {
            String[] entry = st.resetHashes.remove(r.path(0));
            if (entry == null || Long.parseLong(entry[1]) < System.currentTimeMillis()) {
                throw new ApiError(404, "USR_ERR_0040", "This sign-in link is not valid or has expired");
            }
            return signedIn(st, st.users.get(entry[0]));
        });
        s.route("POST", "/customer/", r -> {
            throw new ApiError(403, "USR_ERR_0041", "Please sign up with your mobile number");
        });
        s.route("GET", "/customer/{id}", r -> self(r));
        s.route("POST", "/customer/{id}", r -> {
            JsonObject user = self(r);
            JsonObject body = r.bodyObject();
            String email = str(body, "email");
            if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw BackendServer.badRequest("USR_ERR_0020", "Please give a valid email address");
            }
            for (String field : new String[]{"firstName", "lastName", "email"}) {
                if (body.has(field)) user.add(field, body.get(field));
            }
            // A new mobile number is kept only once the code sent to it comes back (activate).
            Reply reply = Reply.json(200, user).header("Authorization", r.header("Authorization"));
            String telephone = str(body, "telephone");
            if (telephone != null && !telephone.isEmpty() && !mobile(telephone).equals(str(user, "telephone"))) {
                requestMobileChange(st, user, mobile(telephone));
                reply.header("TelephoneNotVerified", "true");
            }
            return reply;
        });
        // Sends the code again: a new sign-in code when nobody is signed in, else a new code for
        // the signed-in user's change of number.
        s.route("POST", "/customer/sms/{mobile}", r -> {
            JsonObject user = r.user();
            String mobile = mobile(r.path(0));
            if (user == null) {
                String code = st.code(6);
                st.loginCodes.put(mobile, code);
                BackendServer.sendCode(mobile, code);
            } else {
                requestMobileChange(st, user, mobile);
            }
            return Reply.empty(200);
        });
        s.route("POST", "/customer/activate/{id}/{code}", r -> {
            JsonObject user = self(r);
            String[] pending = st.pendingMobiles.get(str(user, "id"));
            if (pending == null || !pending[1].equals(r.path(1))) {
                throw BackendServer.badRequest("USR_ERR_0010", "The verification code is not correct");
            }
            st.pendingMobiles.remove(str(user, "id"));
            user.addProperty("telephone", pending[0]);
            return signedIn(st, user);
        });
        s.route("POST", "/customer/{id}/profileImage", r -> {
            JsonObject user = self(r);
            byte[] image;
            try {
                image = Base64.getMimeDecoder().decode(str(r.bodyObject(), "image"));
            } catch (RuntimeException e) {
                throw BackendServer.badRequest("USR_ERR_0021", "The picture could not be read");
            }
            st.profileImages.put(str(user, "id"), image);
            user.addProperty("profilePic", "/customer/" + str(user, "id") + "/profileImage?v=" + image.length);
            return Reply.json(200, user).header("Authorization", r.header("Authorization"));
        });
        s.route("GET", "/customer/{id}/profileImage", r -> {
            byte[] image = st.profileImages.get(r.path(0));
            if (image == null) throw BackendServer.notFound("Picture");
            return new Reply(200, image, "image/jpeg");
        });
        s.route("POST", "/customer/changepassword", r -> {
            JsonObject user = r.requireUser();
            String password = r.header("password");
            if (r.q("email") == null || !r.q("email").equalsIgnoreCase(str(user, "email"))) {
                throw BackendServer.badRequest("USR_ERR_0022", "This email is not the one on your profile");
            }
            if (password == null || password.length() < 6) throw BackendServer.badRequest("USR_ERR_0023", "The password needs 6 characters or more");
            st.passwords.put(str(user, "id"), sha256(password));
            return new JsonObject();
        });
        s.route("GET", "/cp/customer/dob", r -> json("dob", st.birthdays.get(str(r.requireUser(), "id"))));
        s.route("POST", "/cp/customer/dob", r -> {
            JsonObject user = r.requireUser();
            String dob = str(r.bodyObject(), "dob");
            if (dob == null) throw BackendServer.badRequest("USR_ERR_0024", "Please give your birthday");
            st.birthdays.put(str(user, "id"), dob);
            return Reply.empty(200);
        });
        s.route("GET", "/customer/qrcode", r -> {
            JsonObject user = r.requireUser();
            String token = st.newId("Q") + st.newId("");
            int seconds = 300;
            st.qrCodes.put(token, json("customerId", str(user, "id"), "expires", System.currentTimeMillis() + seconds * 1000L));
            return json("qrCodeToken", token, "expiredTimeInSeconds", seconds);
        });

        // Saved cards: only the brand, last 4 digits and expiry are kept.
        s.route("GET", "/customer/{id}/paymentmethod", r -> list(st.paymentMethods.getOrDefault(str(self(r), "id"), new ArrayList<>())));
        s.route("POST", "/customer/{id}/paymentmethod", r -> {
            JsonObject user = self(r);
            JsonObject card = r.bodyObject();
            String number = str(card, "no") == null ? "" : str(card, "no").replaceAll("[\\s-]", "");
            if (!luhn(number)) throw BackendServer.badRequest("PAY_ERR_0020", "The card number is not valid");
            int month = Integer.parseInt(str(card, "expiredMonth"));
            int year = Integer.parseInt(str(card, "expiredYear"));
            if (year < 100) year += 2000;
            if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now())) {
                throw BackendServer.badRequest("PAY_ERR_0021", "The card has expired");
            }
            String brand = number.startsWith("4") ? "visa" : number.matches("5[1-5].*|2[2-7].*") ? "mastercard"
                    : number.matches("3[47].*") ? "amex" : "card";
            st.paymentMethods.computeIfAbsent(str(user, "id"), k -> new ArrayList<>()).add(json("paymentMethodId", st.newId("pm_"),
                    "brand", brand, "last4", number.substring(number.length() - 4), "expired", String.format("%02d/%02d", month, year % 100),
                    // The issuer asks its card holder to confirm each payment (3-D Secure), as with this test number.
                    "needs3ds", number.equals("4000002760003184")));
            return Reply.empty(200);
        });
        s.route("DELETE", "/customer/{id}/paymentmethod/{pm}", r -> {
            List<JsonObject> methods = st.paymentMethods.getOrDefault(str(self(r), "id"), new ArrayList<>());
            for (Iterator<JsonObject> it = methods.iterator(); it.hasNext(); ) {
                if (str(it.next(), "paymentMethodId").equals(r.path(1))) {
                    it.remove();
                    return Reply.empty(200);
                }
            }
            throw BackendServer.notFound("Payment method " + r.path(1));
        });
        // A card set-up with the payment provider: the app confirms it with the provider's SDK.
        s.route("GET", "/cp/customer/payment_method/setup_intent", r -> {
            JsonObject user = r.requireUser();
            String id = st.newId("seti_");
            // The set-up id and its secret are made up here from random ids, not obtained from the
            // payment provider, and the stored transaction stays at REQUIRES_CONFIRMATION.
            String secret = id + "_secret_" + st.newId("");
            st.transactions.put(id, json("transactionId", id, "customerId", str(user, "id"), "status", "REQUIRES_CONFIRMATION"));
            return json("secret", secret);
        });
        s.route("POST", "/cp/validate_address", r -> {
            JsonObject entry = st.entry(r.storeIdHeader());
            JsonObject address = r.bodyObject();
            String postCode = str(address, "postCode");
            if (str(address, "addressLine1") == null || postCode == null) {
                throw BackendServer.badRequest("DLV_ERR_0001", "Please give the street address and postal code");
            }
            if (!feature(entry, "deliverySupported")) throw BackendServer.badRequest("DLV_ERR_0002", "This store does not deliver");
            for (JsonElement prefix : arr(entry, "deliveryPostCodePrefixes")) {
                if (postCode.toUpperCase().replace(" ", "").startsWith(prefix.getAsString())) return Reply.empty(200);
            }
            throw BackendServer.badRequest("DLV_ERR_0003", "This address is outside the delivery area");
        });

        // Rewards
        s.route("GET", "/customer/rewards/profile/all", r -> {
            JsonObject user = r.requireUser();
            String groupId = r.q("whiteLabelGroupId");
            JsonArray result = new JsonArray();
            for (String id : st.stores.keySet()) {
                JsonObject entry = st.entry(id);
                if (hasRewards(entry) && (groupId == null || "MAIN".equals(groupId) || groupId.equals(str(entry.getAsJsonObject("store"), "groupId")))) {
                    result.add(profile(st, user, entry));
                }
            }
            return result;
        });
        s.route("GET", "/customer/rewards/profile/store", r -> {
            JsonObject entry = st.entry(r.storeIdHeader());
            if (!hasRewards(entry)) throw BackendServer.notFound("Rewards of " + BackendState.name(entry));
            return profile(st, r.requireUser(), entry);
        });
        s.route("GET", "/rewards/options", r -> arr(st.entry(r.storeIdHeader()), "rewardOptions"));
        s.route("GET", "/cp/rewards/group_options", r -> {
            JsonArray result = new JsonArray();
            for (JsonObject entry : st.stores.values()) result.addAll(arr(entry, "rewardOptions"));
            return result;
        });
        s.route("GET", "/customer/rewards/allTransactions", r -> {
            JsonObject user = r.requireUser();
            String storeId = r.storeIdHeader();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject t : st.rewardTransactions) {
                if (str(user, "id").equals(str(t, "customerId")) && (storeId == null || storeId.equals(str(t, "storeId")))) found.add(0, t);
            }
            int size = Math.max(1, r.qInt("size", 10));
            int page = Math.max(1, r.qInt("page", 1));
            List<JsonObject> slice = found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size));
            return Reply.json(200, list(slice)).header("Response-Size", Integer.toString(found.size()));
        });
        s.route("GET", "/cp/coupon", r -> list(st.couponsFor(r.requireUser(), r.storeIdHeader())));

        // Self-service purchases: gift cards for someone's mobile, and membership deposits.
        s.route("GET", "/cp/selfcare/giftcard/customization", r -> customization(st, r, "selfcareGiftcardSupported", "giftcard"));
        s.route("GET", "/cp/selfcare/deposit/customization", r -> customization(st, r, "selfcareMembershipDepositSupported", "deposit"));
        s.route("POST", "/cp/selfcare/purchase", r -> {
            JsonObject custom = selfcare(st, r, "selfcareGiftcardSupported", "giftcard");
            JsonObject req = r.bodyObject();
            String receiver = str(req, "receiverMobile");
            if (receiver == null) throw BackendServer.badRequest("SC_ERR_0001", "Please give the receiver's mobile number");
            double amount = checkPurchase(st, r, custom, req);
            double total = amount + bonus(custom, amount, "bonusCash");
            JsonObject receiverUser = st.userByMobile(mobile(receiver));
            st.pendingGiftCards.add(new String[]{mobile(receiver), r.storeIdHeader(), Double.toString(total)});
            if (receiverUser != null) claimGiftCards(st, receiverUser);
            System.out.println("backend stand-in: SMS to " + mobile(receiver) + ": " + String.format("%s sent you a $%.2f gift card for %s", str(req, "senderName"),
                    total, BackendState.name(st.entry(r.storeIdHeader()))));
            return purchaseDone(st, r, amount);
        });
        s.route("POST", "/cp/selfcare/deposit/purchase", r -> {
            JsonObject custom = selfcare(st, r, "selfcareMembershipDepositSupported", "deposit");
            JsonObject user = r.requireUser();
            double amount = checkPurchase(st, r, custom, r.bodyObject());
            String k = BackendState.key(user, r.storeIdHeader());
            st.balances.merge(k, amount + bonus(custom, amount, "bonusCash"), Double::sum);
            int points = (int) bonus(custom, amount, "bonusPoints");
            if (points > 0) st.addPoints(user, st.entry(r.storeIdHeader()), points, amount, "Deposit bonus");
            return purchaseDone(st, r, amount);
        });
    }

    private static String externalKey(JsonObject body) {
        String type = str(body, "accountType");
        String token = str(body, "accessToken");
        if (!("FACEBOOK".equals(type) || "GOOGLE".equals(type)) || token == null || token.isEmpty()) {
            throw BackendServer.badRequest("USR_ERR_0042", "Please sign in with Facebook or Google again");
        }
        return type + "|" + token;
    }

    private static void requestMobileChange(BackendState st, JsonObject user, String mobile) {
        JsonObject owner = st.userByMobile(mobile);
        if (owner != null && owner != user) throw BackendServer.badRequest("USR_ERR_0011", "This number belongs to another account");
        String code = st.code(6);
        st.pendingMobiles.put(str(user, "id"), new String[]{mobile, code});
        BackendServer.sendCode(mobile, code);
    }

    private static String mobile(String mobile) {
        String digits = mobile == null ? "" : mobile.replaceAll("[^0-9+]", "");
        if (digits.replace("+", "").length() < 7) throw BackendServer.badRequest("USR_ERR_0012", "Please give a valid mobile number");
        return digits;
    }

    private static Reply signedIn(BackendState st, JsonObject user) {
        return Reply.json(200, user).header("Authorization", st.newToken(user));
    }

    /** The signed-in user, who must be the one the path names. */
    private static JsonObject self(Req r) {
        JsonObject user = r.requireUser();
        if (!str(user, "id").equals(r.path(0))) throw new ApiError(403, "USR_ERR_0403", "This is not your account");
        return user;
    }

    private static void claimGiftCards(BackendState st, JsonObject user) {
        for (Iterator<String[]> it = st.pendingGiftCards.iterator(); it.hasNext(); ) {
            String[] card = it.next();
            if (card[0].equals(str(user, "telephone"))) {
                st.balances.merge(BackendState.key(user, card[1]), Double.parseDouble(card[2]), Double::sum);
                it.remove();
            }
        }
    }

    static String sha256(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean luhn(String number) {
        if (!number.matches("[0-9]{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static boolean hasRewards(JsonObject entry) {
        return feature(entry, "guestRewardsSupported") || feature(entry, "membershipSupported")
                || feature(entry, "rewardsPunchCardSupported") || feature(entry, "couponSupported");
    }

    /** CustomerStoreRewardsREST: points, balance, spending and tier of the user at a store. */
    private static JsonObject profile(BackendState st, JsonObject user, JsonObject entry) {
        JsonObject store = entry.getAsJsonObject("store");
        String storeId = str(store, "storeId");
        String k = BackendState.key(user, storeId);
        double spent = round2(st.spending.getOrDefault(k, 0.0));
        String tier = null;
        double toNext = 0;
        for (JsonElement t : arr(entry, "tiers")) {
            double need = num(t.getAsJsonObject(), "spend");
            if (spent >= need) tier = str(t.getAsJsonObject(), "name");
            else if (toNext == 0) toNext = round2(need - spent);
        }
        return json("storeId", storeId, "storeName", str(store, "name"), "rewardsLogoUrl", BackendState.logo(entry),
                "rewardsCardUrl", null, "tierString", tier, "isMember", BackendState.isMember(user, entry),
                "points", st.points.getOrDefault(k, 0), "balance", round2(st.balances.getOrDefault(k, 0.0)),
                "totalSpending", spent, "spendToNextLevel", toNext, "features", obj(store, "features"),
                "punchCards", punchCards(st, user, entry), "coupons", list(st.couponsFor(user, storeId)));
    }

    /** StorePunchCardREST: the store's punch cards with the punches this user has earned on each. */
    private static JsonArray punchCards(BackendState st, JsonObject user, JsonObject entry) {
        JsonArray result = new JsonArray();
        if (!feature(entry, "rewardsPunchCardSupported")) return result;
        JsonObject store = entry.getAsJsonObject("store");
        for (JsonElement e : arr(entry, "punchCards")) {
            JsonObject card = e.getAsJsonObject().deepCopy();
            card.addProperty("earned", st.punches.getOrDefault(BackendState.punchKey(user, str(store, "storeId"), str(card, "definitionCode")), 0));
            card.addProperty("storeId", str(store, "storeId"));
            card.addProperty("storeName", str(store, "name"));
            card.addProperty("groupId", str(store, "groupId"));
            result.add(card);
        }
        return result;
    }

    /** The store's customization; without a store (the home tab's shortcuts), the one that applies across stores. */
    private static JsonObject customization(BackendState st, Req r, String flag, String what) {
        return r.storeIdHeader() == null ? obj(st.acrossStores, what) : selfcare(st, r, flag, what);
    }

    private static JsonObject selfcare(BackendState st, Req r, String flag, String what) {
        JsonObject entry = st.entry(r.storeIdHeader());
        if (!feature(entry, flag) || obj(entry, what) == null) throw BackendServer.notFound("This purchase at " + BackendState.name(entry));
        return obj(entry, what);
    }

    /** The cash or points bonus for an amount: the bonus whose range holds it. */
    private static double bonus(JsonObject custom, double amount, String kind) {
        JsonObject holder = obj(custom, "bonusesForReceiver") != null ? obj(custom, "bonusesForReceiver") : custom;
        double best = 0;
        for (JsonElement b : arr(holder, "bonuses")) {
            JsonObject bonus = b.getAsJsonObject();
            double max = num(bonus, "amountDepositMax");
            if (amount >= num(bonus, "amountDepositMin") && (max < 0 || amount <= max)) best = Math.max(best, num(bonus, kind));
        }
        return best;
    }

    private static double checkPurchase(BackendState st, Req r, JsonObject custom, JsonObject req) {
        double amount = num(req, "amount");
        boolean preset = false;
        for (JsonElement a : arr(custom, "amounts")) preset |= a.getAsDouble() == amount;
        if (amount <= 0 || (!preset && !BackendState.bool(custom, "allowCustomizedAmount"))) {
            throw BackendServer.badRequest("SC_ERR_0002", "Please choose an amount");
        }
        JsonObject user = r.user();
        boolean known = str(req, "paymentToken") != null;
        for (JsonObject m : user == null ? new ArrayList<JsonObject>() : st.paymentMethods.getOrDefault(str(user, "id"), new ArrayList<>())) {
            known |= str(m, "paymentMethodId").equals(str(req, "paymentMethodId"));
        }
        if (!known) throw BackendServer.badRequest("PAY_ERR_0003", "Please choose a payment card");
        if (!BackendServer.paymentsSucceed()) throw new ApiError(402, "PAY_ERR_0001", "Your card was declined");
        return amount;
    }

    private static JsonObject purchaseDone(BackendState st, Req r, double amount) {
        String txId = st.newId("T");
        st.transactions.put(txId, json("transactionId", txId, "amount", amount, "status", "SUCCEEDED", "responseMsg", "Paid"));
        return json("transactionId", txId, "intentSecret", null, "stripeAccountId", null);
    }
}
