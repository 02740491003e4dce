/*
 * Holds the app's fixed server endpoints, the helpers that turn customer, order, payment and store
 * ids into request URLs, the names of update events, activity request codes and a few tag strings.
 * Every URL is built by plain string concatenation from SERVER_DOMAIN and BASE_URL, so changing
 * those two fields moves all derived endpoints together. Only the two email helpers escape their
 * argument; every other helper inserts ids as given, so callers must pass values that are already
 * safe as path segments. Most URL helpers are package-private and can be reached only from classes
 * in this package.
 */
package io.dalvimex.snappy.util;

import android.net.Uri;

public class AppConstants {
   public static final String SERVER_DOMAIN = "https://dinehost.example";
    /**
     * All endpoints below sit under this versioned root, e.g. BASE_URL + "/order/" yields
     * SERVER_DOMAIN followed by "/v1/order/".
     */
    public static final String BASE_URL = SERVER_DOMAIN + "/v1";
    static final String LOGIN_URL = BASE_URL  + "/customer/login";
    /**
     * Unlike the other roots, this one is written out in full rather than derived from
     * SERVER_DOMAIN, so it does not follow changes to that field.
     */
    public static final String IMAGE_BASE_URL = "http://dinehost.example/v1";
    public static final String PRIVACY_URL = SERVER_DOMAIN + "/privacy-policy.html";
    public static final String TERMS_URL = SERVER_DOMAIN + "/terms-of-service.html";
    /**
     * These path and link fields are not final, so any code can reassign them at runtime and every
     * later reader sees the new value.
     */
    public static String OLD_SCAN_PATH = "/app/scan/";
    public static String WEB_SCAN_PATH = "/owa/snappy/al/";
    public static String SCAN_PATH = "/al/cq/scan/";
    public static String REFER_ROOT = SERVER_DOMAIN + "/al/cq/refer";
    public static String SHARE_URL = SERVER_DOMAIN + "/al/cq/share";
    static final String CP_BASE = BASE_URL + "/cp";
    /**
     * Store endpoints go under this private prefix, which outside code reaches only through
     * SEARCH_URL, STORE_BASE and the fields built from them.
     */
    private static final String RT_BASE = BASE_URL + "/rt";
    static final String ORDER_URL = BASE_URL + "/order/";
    static final String LINE_UP_URL = BASE_URL + "/waitinglist/";
    static final String LINE_UP_JOIN_URL = BASE_URL + "/waitinglist/join";
    static final String REWARDS = BASE_URL + "/customer/rewards/";
    static final String DEEP_LINK_URL = BASE_URL + "/system/deeplink";
    static final String SEARCH_URL = RT_BASE +"/store/query";
    /**
     * Ends in a slash so that getStoreURL and STORE_DYNAMIC_INFO_URL can append a segment
     * directly.
     */
    static final String STORE_BASE = RT_BASE +"/store/";
    static final String CRASH_REPORT = BASE_URL + "/system/crashreport/";
    /**
     * Resolves to BASE_URL + "/rt/store/dynamicinfo".
     */
    static final String STORE_DYNAMIC_INFO_URL = STORE_BASE  + "dynamicinfo";
    static final String STORE_LIST_URL = BASE_URL + "/dt/store/ids";
    public static final String ORDER_UPDATE_EVENT = "Order_Update_Event";
    public static final String LINEUP_UPDATE_EVENT = "LINEUP_Update_Event";
    public static final String SERVICE_UPDATE_EVENT = "Service_Update_Event";
    public static final String BEACON_STORE_UPDATE_EVENT = "BeaconStoreUpdate";
    public static final String BEACON_TABLE_UPDATE_EVENT = "BeaconTableUpdate";
    public static final String CONTEXT_LOADED_EVENT = "Context_Loaded_Event";

    /**
     * No separator is added because STORE_BASE already ends in a slash: id "42" gives BASE_URL +
     * "/rt/store/42".
     */
    static String getStoreURL (String storeId) {
        return STORE_BASE + storeId;
    }


    /**
     * ORDER_URL already ends in a slash, so order "7" gives BASE_URL + "/order/7/subOrderList/",
     * keeping the trailing slash.
     */
    static String getAddSubOrderURL(String orderId) {
        return ORDER_URL + orderId +"/subOrderList/";
    }

    static String getOrderURL(String orderId) {
        return ORDER_URL+orderId;
    }

    /**
     * Two hours: 60 * 60 * 2 = 7200 seconds.
     */
    public static final long CONTEXT_EXPIRE_TIME_IN_SECONDS = 60*60*2;

    public static final int PERMISSIONS_REQUEST_CALL_STORE = 17;

    /**
     * Shared prefix for the payment helpers below; it ends in a slash so each helper appends the
     * payment id directly, e.g. id "p1" gives BASE_URL + "/payment/p1/rating".
     */
    private static final String PAYMENT_BASE = BASE_URL + "/payment/";
    static String getEmailBillURL(String paymentId) {
        return PAYMENT_BASE + paymentId  + "/emailbill";
    }

    static String getRatingURL(String paymentId) {
        return PAYMENT_BASE + paymentId  + "/rating";
    }

    /**
     * Reads USER_BASE, which is declared further down; this works because a static method only
     * runs after the class's static fields are initialised. Hash "abc" gives BASE_URL +
     * "/customer/login/hash/abc".
     */
    static String getLoginUrlWithHash(String hash) {
        return USER_BASE + "login/hash/" + hash;
    }

    private static final String MOBILE_VERIFICATION_BASE = BASE_URL + "/customer/sms/";
    static String getMobileVerificationURL(String mobile) {
        return MOBILE_VERIFICATION_BASE + mobile;
    }

    private static final String MOBILE_ACTIVATION_BASE = BASE_URL + "/customer/activate/";
    /**
     * Both values become path segments: customer "c1" and pin "1234" give BASE_URL +
     * "/customer/activate/c1/1234".
     */
    static String getActivateMobileURL(String customerId, String pin) {
        return MOBILE_ACTIVATION_BASE + customerId + "/" + pin;
    }

    /**
     * Ends in a slash, so the helpers below append the customer id or a fixed action name
     * directly.
     */
    static final String USER_BASE = BASE_URL + "/customer/";

    static String getUpdateUserURL(String customerId) {
        return USER_BASE + customerId;
    }

    /**
     * Returns exactly the same string as getPaymentMethodURL for the same customer id.
     */
    static String addPaymenyMethodURL(String customerId) {
        return USER_BASE + customerId + "/paymentmethod";
    }

    static String getPaymentMethodURL(String customerId) {
        return USER_BASE + customerId + "/paymentmethod";
    }

    /**
     * Adds the method id as one more segment: customer "c1" and method "m9" give BASE_URL +
     * "/customer/c1/paymentmethod/m9".
     */
    static String getDeletePaymentMethodURL(String customerId, String paymentMethodId) {
        return USER_BASE + customerId + "/paymentmethod"+ "/" + paymentMethodId;
    }

    static String uploadProfileImageURL(String customerId) {
        return USER_BASE + customerId + "/profileImage";
    }

    static String resetPasswordEmail(String email) {
        return USER_BASE + "forgotpassword" + "?email=" + Uri.encode(email);
    }

    /**
     * Same escaping as resetPasswordEmail, but under the "changepassword" action.
     */
    static String changePassword(String email) {
        return USER_BASE + "changepassword" + "?email=" + Uri.encode(email);
    }

    /**
     * REWARDS ends in a slash, so customer "c1" gives BASE_URL + "/customer/rewards/c1/profile";
     * unlike most helpers here this one is public.
     */
    public static String customerRewards(String customerId) {
        return REWARDS + customerId +"/profile";
    }
    static String redeemPoints (String customerId) {
        return REWARDS + customerId +"/conversion";
    }

    static final String USER_BY_TOKEN_URL = BASE_URL + "/customer/token";

    /**
     * Returns only a relative segment with a trailing slash, not a full URL; callers must join it
     * to a base themselves.
     */
    static String userAction() {
        return "userAction/";
    }

    /**
     * Yields the same string as getUpdateUserURL for a given id.
     */
    static String getRefreshUserUrl(String customerId) {
        return USER_BASE + customerId;
    }

    static String postPaymentURL(String paymentId) {
        return PAYMENT_BASE + paymentId + "/postpaymentinfo";
    }

    /**
     * Values in this block run from 2 to 66 with no value repeated within the block;
     * FORGET_PASSWORD is 15 and RESET_PASSWORD is 16 even though they are listed in the other
     * order.
     */
    public static final int INTENT_REQUEST_CODE_LOGIN = 2;
    public static final int INTENT_REQUEST_CODE_REGISTER = 3;
    public static final int INTENT_REQUEST_CODE_CONFIGURE_ITEM = 4;
    public static final int INTENT_REQUEST_CODE_PAYMENT_LIST = 5;
    public static final int INTENT_REQUEST_CODE_ADD_PAYMENT = 6;
    public static final int INTENT_REQUEST_CODE_EDIT_USER_PROFILE = 7;
    public static final int INTENT_REQUEST_IMAGE_CAPTURE = 8;
    public static final int INTENT_REQUEST_PICK_IMAGE = 9;
    public static final int INTENT_REQUEST_SELECT_PAYMENT = 10;
    public static final int INTENT_REQUEST_TABLE_SELECT = 11;
    public static final int INTENT_REQUEST_GOOGLE_SIGIN = 12;
    public static final int INTENT_REQUEST_LOAD_MASKED_WALLET = 13;
    public static final int INTENT_REQUEST_LOAD_FULL_WALLET = 14;
    public static final int INTENT_REQUEST_RESET_PASSWORD = 16;
    public static final int INTENT_REQUEST_FORGET_PASSWORD = 15;
    public static final int INTENT_REQUEST_CODE_LINEUP = 17;
    public static final int INTENT_REQUEST_CODE_LINEUP_DETAIL = 18;
    public static final int INTENT_REQUEST_CODE_SCAN_QRCODE = 19;
    public static final int INTENT_REQUEST_CODE_SYSTEM_STORE_SEARCH = 20;
    public static final int INTENT_REQUEST_CODE_SYSTEM_STORE_FILTER = 21;
    public static final int INTENT_REQUEST_CODE_SCAN_STORE_QRCODE = 22;
    public static final int INTENT_REQUEST_CODE_RESERVATION = 23;
    public static final int INTENT_REQUEST_CODE_RESERVATION_DETAIL = 24;
    public static final int INTENT_REQUEST_CODE_MENU_SEARCH = 25;
    public static final int INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION = 26;
    public static final int INTENT_REQUEST_CODE_DELIVERY = 27;
    public static final int INTENT_REQUEST_CODE_PAY_ORDER = 28;
    public static final int INTENT_REQUEST_CODE_ORDER_FEEDBACK = 29;
    public static final int INTENT_REQUEST_CODE_SCAN_CARD = 30;
    public static final int INTENT_REQUEST_CODE_LOGIN_FOR_RESERVATION = 31;
    public static final int INTENT_REQUEST_CODE_REGISTER_FOR_RESERVATION = 32;
    public static final int INTENT_REQUEST_CODE_LOGIN_FOR_LINEUP = 33;
    public static final int INTENT_REQUEST_CODE_REGISTER_FOR_LINEUP = 34;
    public static final int INTENT_REQUEST_CODE_SHOPPING_CART = 35;
    public static final int INTENT_REQUEST_CODE_CAMERA_PERMISSION = 36;
    public static final int INTENT_REQUEST_CODE_LOGIN_FROM_3PP = 37;
    public static final int INTENT_REQUEST_CODE_MOBILE_VALIDATION = 38;
    public static final int INTENT_REQUEST_CODE_LOGIN_FOR_CALL_FOR_SERVICE = 39;
    public static final int INTENT_REQUEST_CODE_CHOOSE_DINING_MODE = 40;
    public static final int INTENT_REQUEST_CODE_SCAN_STORE_QRCODE_FOR_ORDER_SUBMIT = 41;
    public static final int INTENT_REQUEST_CODE_ORDER_BONUS = 42;
    public static final int INTENT_REQUEST_CODE_ORDER_AHEAD_INFO = 43;
    public static final int INTENT_REQUEST_CODE_DELETE_ORDER_ITEM = 44;
    public static final int INTENT_REQUEST_CODE_MENU_ITEM_DETAIL= 45;
    public static final int INTENT_REQUEST_CODE_REWARDS_ITEM_DETAIL= 46;
    public static final int INTENT_REQUEST_CODE_ORDER_HISTORY_DETAIL= 47;
    public static final int INTENT_REQUEST_CODE_ORDER_HISTORY_LIST= 48;
    public static final int INTENT_REQUEST_CODE_LOGIN_FOR_COUPON= 49;
    public static final int INTENT_REQUEST_CODE_STORE_FEEDBACK= 50;
    public static final int INTENT_REQUEST_CODE_SELECT_ADDRESS= 51;
    public static final int INTENT_REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION = 52;
    public static final int INTENT_REQUEST_CODE_FINE_LOCATION_PERMISSION = 53;
    public static final int INTENT_REQUEST_CODE_LOGIN_FOR_REWARDS_SHARE = 54;
    public static final int INTENT_REQUEST_CODE_COUPON_DETAILS= 55;
    public static final int INTENT_REQUEST_CODE_SELECT_STORE = 56;
    public static final int INTENT_REQUEST_CODE_COUPON_CONFIGURATION= 57;
    public static final int INTENT_REQUEST_CODE_CHOOSE_DINING_MODE_2 = 58;
    public static final int INTENT_REQUEST_CODE_REDEMPTION_ITEM_CONFIGURATION = 59;
    public static final int INTENT_REQUEST_CODE_SELFCARE_PURCHASE_SUCCESS = 60;
    public static final int INTENT_REQUEST_CODE_AUTOCOMPLETE_PLACES = 61;
    public static final int INTENT_REQUEST_CODE_ORDER_LOTTERY_RESULT = 62;
    public static final int INTENT_REQUEST_SELECT_SECONDARY_PAYMENT = 63;
    public static final int INTENT_REQUEST_CODE_3DS = 64;
    public static final int INTENT_REQUEST_CODE_LOGIN_GIFTCARD = 65;
    public static final int INTENT_REQUEST_CODE_LOGIN_MEMBERSHIP = 66;

    public static final String INTENT_REGISTRATION_USER = "user";

    public static final String INTENT_LOGIN_FROM_MAIN = "fromMain";

    public static final String FACEBOOK = "FACEBOOK";
    public static final String GOOGLE = "GOOGLE";
    public static final String EVENT_CATEGORY_ORDER_ACCEPT = "ORDER_ACCEPT";
    public static final String EVENT_CATEGORY_ORDER_REJECT = "ORDER_REJECT";
    public static final String EVENT_CATEGORY_BROADCAST = "BROADCAST";
    public static final String EVENT_CATEGORY_DELETE_LINEUP = "DELETE_LINEUP";
    public static final String EVENT_CATEGORY_COMPLETE_SERVICE_REQUEST = "COMPLETE_SERVICE_REQUEST";
    public static final String EVENT_CATEGORY_LINEUP_READY_BE_SEATED = "LINEUP_READY_BE_SEATED";
}
