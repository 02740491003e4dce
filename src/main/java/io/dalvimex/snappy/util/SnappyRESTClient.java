/*
 * Turns app actions on stores, orders, users, rewards, lineups, reservations and payments into
 * HTTP calls against one REST host, and hands the results back through callbacks. Most public
 * methods choose a URL, query parameters or a Gson-built JSON body, plus a store, user or language
 * context. They pack these into a SnappyRequest and pass it to a generic GET, POST or DELETE
 * routine. Those routines attach the headers from buildHeaders, copy an Authorization header in a
 * successful response onto the request's user, and route failures through handleResponseFailure.
 * GET and POST parse the body into the requested type, while DELETE returns the raw text. Most
 * calls share one static async client.
 */
package io.dalvimex.snappy.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.Address;
import io.dalvimex.snappy.client.model.CrashReport;
import io.dalvimex.snappy.client.model.DeeplinkCommand;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.GuestTag;
import io.dalvimex.snappy.client.model.StripeSecretIntent;
import io.dalvimex.snappy.client.model.UpdateResultREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.lineup.LineupREST;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;
import io.dalvimex.snappy.client.model.menu.StoreMenuREST;
import io.dalvimex.snappy.client.model.order.BPOrderREST;
import io.dalvimex.snappy.client.model.order.OrderHistoryREST;
import io.dalvimex.snappy.client.model.order.OrderHistoryResponseREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.TransactionDBRecord;
import io.dalvimex.snappy.client.model.rating.StoreRating;
import io.dalvimex.snappy.client.model.reservation.CPReservationUpdateRequest;
import io.dalvimex.snappy.client.model.reservation.ReservationREST;
import io.dalvimex.snappy.client.model.reservation.ReservationTimeSlotsREST;
import io.dalvimex.snappy.client.model.reward.CustomerRewards;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.DepositCustomizationResponse;
import io.dalvimex.snappy.client.model.reward.GiftcardPaymentResponse;
import io.dalvimex.snappy.client.model.reward.GiftcardSelfcareCustomization;
import io.dalvimex.snappy.client.model.reward.GiftcardSelfcareRequest;
import io.dalvimex.snappy.client.model.reward.MembershipDepositSelfcareRequest;
import io.dalvimex.snappy.client.model.reward.PostPaymentInfo;
import io.dalvimex.snappy.client.model.reward.RWSelfcarePaymentTransactionResponse;
import io.dalvimex.snappy.client.model.reward.RewardTransaction;
import io.dalvimex.snappy.client.model.reward.RewardsOptionREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.shoppingcart.CheckoutREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayResponseREST;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethod;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethodPreview;
import io.dalvimex.snappy.client.model.shoppingcart.RatingREST;
import io.dalvimex.snappy.client.model.store.StoreDynamicInfoREST;
import io.dalvimex.snappy.client.model.store.StoreGroup;
import io.dalvimex.snappy.client.model.store.StoreNewsREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.store.StoreSearch;
import io.dalvimex.snappy.client.model.user.CustomerDobREST;
import io.dalvimex.snappy.client.model.user.UserQRCode;
import io.dalvimex.snappy.client.model.user.UserREST;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the class from where REST APIs are called. Given the complexity of Snappy, REST calls from this class must
 * always take into consideration the contexts of stores, users, and organizations.
 */
public class SnappyRESTClient {

    private static final String LOG_TAG = "SnappyRESTClient";

    /**
     * Name of a response header that carries a count. Callers can pass it to getHeaderIntValue,
     * which matches names case-insensitively, so "response-size" in a response is found too.
     */
    public static final String HTTP_HEADER_COLLECTION_COUNT = "Response-Size";

    /**
     * Shared async client used by every call that is not given another client. The static block
     * below sets its timeout to 30 seconds. Because it is static, concurrent requests from
     * anywhere in the app go through this one instance.
     */
    private static AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext,
                HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // The library gives all requests one context, where each puts its connection, so a
            // request running beside another could send on the other's released connection and
            // fail ("Connection has been shut down"). Each request gets its own on top of it.
            return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType,
                    responseHandler, context);
        }
    };
    /**
     * Blocking client, used only by getStore's non-async branch. The library runs its requests on
     * the calling thread, so that call's callbacks have fired by the time getStore returns.
     */
    private static SyncHttpClient syncClient;

    static {
        // The timeout is in milliseconds and is set only on the shared async client. The blocking
        // client and the one built inside loginWithUserPass keep whatever defaults the library
        // gives them.
        client.setTimeout(30000);
        syncClient = new SyncHttpClient();
    }

    /**
     * Goes straight to the shared client with a JSON handler instead of the generic routines. No
     * headers from buildHeaders are sent, and errors reach the caller as a localized string rather
     * than an ErrorREST.
     */
    public static void getAllStoreIds(final Context context,
            final AsyncTaskCallback<String[]> successCallback,
            final AsyncTaskCallback<String> errorCallback) {
        String url = "https://api.orders.example/v1/dt/store/ids";
        //No storeId or user context is sent with this call
        client.get(context, url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // The array is sized from the response, so a JSON array of three ids gives a
                // String[3]. An empty array gives an empty String[].
                String[] array = new String[response.length()];
                for (int i = 0; i < response.length(); i++) {
                    // An entry that cannot be read is logged and left as null in the array, so the
                    // callback can receive an array with null slots rather than a shorter one.
                    try {
                        Object nextId = response.getString(i);
                        array[i] = (String) nextId;
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Called once, after the whole array has been walked, so the caller always gets an
                // array of the same length as the response.
                successCallback.onCallback(array);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                // Network errors, non-2xx statuses and bodies that are not valid JSON all end
                // here. Only the localized message is passed on; the status and the throwable are
                // only logged.
                Log.e(LOG_TAG, "Unable to retrieve store list", throwable);
                String error = context.getResources().getString(R.string.stores_error_get_store_list);
                errorCallback.onCallback(error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                // Failures whose body is plain text are funnelled into the JSON failure handler so
                // both kinds produce the same localized message.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // An object where the id array belongs is no store list either.
                onFailure(statusCode, headers, null, (JSONObject) null);
            }
        });
    }

    /**
     * Fetches one store, either through the shared async client or through the blocking client,
     * depending on async. Both branches build the same request with the store id in the URL and in
     * the storeID header. Both call onPostLoad on a non-null result before the success callback.
     */
    public static void getStore(Context context, boolean async, String storeId,
            final AsyncTaskCallback<StoreREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        if (async) {
            SnappyRequest request = new SnappyRequest.Builder(AppConstants.getStoreURL(storeId)).storeId(storeId).build();
            genericGet(context, request, (StoreREST storeREST) -> {
                if (storeREST != null) {
                    // Runs before the callback so callers always receive a post-processed store.
                    // Gson returns null for an empty body, and that case skips this step and
                    // passes null on.
                    storeREST.onPostLoad();
                }
                successCallback.onCallback(storeREST);
            }, errorCallback, StoreREST.class);
        } else {
            SnappyRequest request = new SnappyRequest.Builder(AppConstants.getStoreURL(storeId)).storeId(storeId).build();
            // The blocking branch uses the full SnappyRequestCallback form directly, so both
            // callbacks run on the thread that called getStore.
            genericGet(syncClient, context, request, new SnappyRequestCallback<StoreREST>() {
                @Override
                public void onSuccess(StoreREST storeREST, Header[] headers, int statusCode) {
                    if (storeREST != null) {
                        storeREST.onPostLoad();
                    }
                    successCallback.onCallback(storeREST);
                }

                @Override
                public void onError(ErrorREST error) {
                    errorCallback.onCallback(error);
                }
            }, StoreREST.class);
        }

    }

    /**
     * menuPath is appended to the versioned base as-is, so it must begin with a slash: "/menu/7"
     * gives ".../v1/menu/7". The language code becomes the Accept-Language header.
     */
    public static void getStoreMenu(Context context, String storeId, String menuPath, String languageCode,
            final AsyncTaskCallback<StoreMenuREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1" + menuPath;
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).languageCode(languageCode).build();
        genericGet(context, request, successCallback, errorCallback, StoreMenuREST.class);
    }

    /**
     * Looks up the customer's unpaid order at a store by GET with customerId, status and storeId
     * as query parameters, plus the storeID header. The user must be non-null because its id is
     * read for the query.
     */
    public static void getUserOrder(Context context, String storeId, UserREST user,
            final AsyncTaskCallback<OrderREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/order/";
        RequestParams params = new RequestParams();
        params.put("customerId", user.getId());
        params.put("status", "UNPAID");
        params.put("storeId", storeId);
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).params(params).user(user).build();
        genericGet(context, request, new AsyncTaskCallback<OrderREST[]>() {
            @Override
            public void onCallback(OrderREST[] result) {
                // A null body and an empty array both give the caller null. With two or more
                // matches, only the element at index 0 is returned and the rest are dropped.
                if (result == null || result.length == 0) {
                    successCallback.onCallback(null);
                } else {
                    // the first element of the result is taken as the order
                    OrderREST order = result[0];
                    successCallback.onCallback(order);
                }
            }
        }, errorCallback, OrderREST[].class);
    }

    /**
     * Sends no storeID header, only the order id as a query parameter. The caller's callback is
     * used as is, so it also receives headers and status.
     */
    public static void getUserOrderById(Context context, String orderId, final SnappyRequestCallback<OrderREST> callback) {
        String url = "https://api.orders.example/v1/cp/order";
        RequestParams params = new RequestParams();
        params.put("orderId", orderId);
        SnappyRequest request = new SnappyRequest.Builder(url).params(params).build();
        genericGet(client, context, request, callback, OrderREST.class);
    }

    /**
     * Gets the latest order summary, optionally scoped to a store. The caller's callback also
     * receives the response headers and status code.
     */
    public static void getLatestUserOrderHistory(Context context, String storeId,
            final AsyncHttpTaskCallback<OrderHistoryREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/order/latest";
        // A null store id becomes "", because buildHeaders skips storeID only when it is null. The
        // header is therefore always sent, empty when no store was given.
        storeId = storeId == null ? "" : storeId;
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(context, request, successCallback, errorCallback, OrderHistoryREST.class);
    }

    /**
     * Paged order history. size and page go out as query parameters, for example size=20 and
     * page=0, and the headers and status are passed through to the caller.
     */
    public static void getUserOrderHistory(Context context, String storeId, int size, int page,
            final AsyncHttpTaskCallback<OrderHistoryResponseREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {

        String url = "https://api.orders.example/v1/order/latest/list";
        storeId = storeId == null ? "" : storeId;
        RequestParams params = new RequestParams();
        params.put("size", size);
        params.put("page", page);

        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).params(params).build();
        genericGet(context, request, successCallback, errorCallback, OrderHistoryResponseREST.class);
    }

    /**
     * Posts the whole order as JSON and gets back the server's view of it as an OrderREST. No
     * storeID header is set, so the store reaches the server only inside the order body. The
     * language is the one chosen for the order's store.
     */
    public static void getShoppingCartView(Context context, OrderREST order,
            final AsyncTaskCallback<OrderREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/cp/shoppingCart";

        String jsonBody = new Gson().toJson(order);
        String languageCode = SnappySingleton.getLanguageCodeForStore(context, order.getStoreId(), true);
        SnappyRequest request = new SnappyRequest.Builder(url).body(jsonBody).languageCode(languageCode).build();
        genericPost(context, request, successCallback, errorCallback, OrderREST.class);
    }

    /**
     * GET on the order's own URL. The given user rides on the request, so an Authorization header
     * in the reply refreshes that user object's token.
     */
    public static void updateOrderFromServer(final Context context, UserREST user, OrderREST order,
            final AsyncTaskCallback<OrderREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = AppConstants.getOrderURL(order.getOrderId());
        SnappyRequest request = new SnappyRequest.Builder(url).user(user).build();
        genericGet(context, request, successCallback, errorCallback, OrderREST.class);
    }

    /**
     * Same body and language handling as getShoppingCartView, but parsed into a CheckoutREST, and
     * the caller's callback also receives headers and status.
     */
    public static void getBillView(Context context, OrderREST order, final SnappyRequestCallback<CheckoutREST> callback) {
        String url = "https://api.orders.example/v1/cp/bill/view";
        String jsonBody = new Gson().toJson(order);
        String languageCode = SnappySingleton.getLanguageCodeForStore(context, order.getStoreId(), true);
        SnappyRequest request = new SnappyRequest.Builder(url).body(jsonBody).languageCode(languageCode).build();
        genericPost(client, context, request, callback, CheckoutREST.class);
    }

    /**
     * Chooses between creating an order and adding to one. With no order id, or with at most one
     * sub-order, the whole order is posted to the order endpoint. Otherwise only the active
     * sub-order is posted to the add-sub-order URL for that id. For example, an order "A1" with
     * three sub-orders sends just the active one; "A1" with one sub-order resends the full order.
     */
    public static void submitDineInOrder(final Context context, OrderREST order,
            final AsyncTaskCallback<OrderREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {

        String languageCode = SnappySingleton.getLanguageCodeForStore(context, order.getStoreId(), true);
        // When the id is empty, the sub-order list is never read, so it may be null there. When an
        // id is present, the list must be non-null.
        if (TextUtils.isEmpty(order.getOrderId()) || order.getSubOrderList().size() <= 1) {
            String url = "https://api.orders.example/v1/cp/order";

            String jsonBody = new Gson().toJson(order);
            SnappyRequest request = new SnappyRequest.Builder(url).body(jsonBody).languageCode(languageCode).build();
            genericPost(context, request, successCallback, errorCallback, OrderREST.class);
        } else {
            String url = AppConstants.getAddSubOrderURL(order.getOrderId());
            String jsonBody = new Gson().toJson(order.getActiveSubOrder());
            SnappyRequest request = new SnappyRequest.Builder(url).body(jsonBody).languageCode(languageCode).build();
            genericPost(context, request, successCallback, errorCallback, OrderREST.class);
        }
    }

    /**
     * Posts the payment request and parses the reply into a PayResponseREST. No store or language
     * context is added here.
     */
    public static void payOrder(Context context, PayREST payRequest, SnappyRequestCallback<PayResponseREST> callback) {
        String url = "https://api.orders.example/v1/cp/payment/order_async";
        String jsonBody = new Gson().toJson(payRequest);
        SnappyRequest request = new SnappyRequest.Builder(url).body(jsonBody).build();
        genericPost(client, context, request, callback, PayResponseREST.class);
    }

    /**
     * Free-text search within one store. The store id goes both as a query parameter and as the
     * storeID header. maxRecords is sent as its decimal string, for example 25 becomes "25".
     */
    public static void search(final Context context, String queryString, String storeId, int maxRecords,
            final AsyncTaskCallback<String[]> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/rt/store/query";
        RequestParams params = new RequestParams();
        params.put("queryString", queryString);
        params.put("storeId", storeId);
        params.put("maxRecords", Integer.toString(maxRecords));
        String languageCode = SnappySingleton.getLanguageCodeForStore(context, storeId, true);
        SnappyRequest request = new SnappyRequest.Builder(url)
                .storeId(storeId)
                .languageCode(languageCode)
                .params(params)
                .build();
        genericGet(context, request, successCallback, errorCallback, String[].class);
    }

    /**
     * Password login on a new client of its own. That client has neither the 30-second timeout nor
     * the per-request context that the shared client sets.
     */
    public static void loginWithUserPass(final Context context,
            final String username,
            final String password,
            final AsyncTaskCallback<UserREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        // This local client shadows the shared one and sets basic auth on it. The login is sent
        // through this client, so these credentials are attached to the request.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(username, password);
        String url = "https://api.orders.example/v1/customer/login";

        SnappyRequest request = new SnappyRequest.Builder(url).build();
        // The session token comes from the response's Authorization header. The request carries
        // the current user, if any, not the one logging in, so the token is set here on the
        // returned user.
        genericPost(client, context, request, (UserREST user, Header[] headers, int statusCode) -> {
            // Only the first Authorization header is applied. If the reply has none, the returned
            // user gets no token from this call.
            if (headers != null) {
                for (Header header : headers) {
                    if ("Authorization".equalsIgnoreCase(header.getName())) {
                        user.setAccessToken(context, header.getValue());
                        break;
                    }
                }
            }
            successCallback.onCallback(user);
        }, errorCallback, UserREST.class);
    }

    /**
     * Logs in with an existing token and returns the matching customer.
     */
    public static void loginWithAuthToken(final Context context, final String authToken,
            final AsyncTaskCallback<UserREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        // do not use current user's token
        final UserREST user = new UserREST();
        user.setAccessToken(context, authToken);

        String url = "https://api.orders.example/v1/customer/token";
        SnappyRequest request = new SnappyRequest.Builder(url).user(user).build();
        // genericGet first copies any Authorization header from the reply onto the temporary user.
        // So the customer ends up with the refreshed token when the server sent one, and with
        // authToken when it did not.
        genericGet(context, request, (UserREST customer) -> {
            customer.setAccessToken(context, user.getAccessToken());
            successCallback.onCallback(customer);
        }, errorCallback, UserREST.class);
    }

    /**
     * Logs in with a token from an external account. The body is
     * {"accessToken":…,"accountType":…}, and the reply's Authorization header becomes the returned
     * user's token.
     */
    public static void loginWithExternalAction(final Context context,
            final String accessToken,
            final String accountType,
            final AsyncTaskCallback<UserREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {

        // org.json drops a key whose value is null, so a null accountType leaves that field out of
        // the body entirely.
        JSONObject params = new JSONObject();
        try {
            params.put("accessToken", accessToken);
            params.put("accountType", accountType);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error forming request for facebook", e);
        }

        String url = "https://api.orders.example/v1/cp/customer/login/external";
        SnappyRequest request = new SnappyRequest.Builder(url).body(params.toString()).build();
        genericPost(context, request, (UserREST user, Header[] headers, int statusCode) -> {
            if (headers != null) {
                for (Header header : headers) {
                    if ("Authorization".equalsIgnoreCase(header.getName())) {
                        user.setAccessToken(context, header.getValue());
                        break;
                    }
                }
            }
            successCallback.onCallback(user);
        }, errorCallback, UserREST.class);
    }

    /**
     * The hash travels only in the URL. The POST carries no body, so genericPost sends it with a
     * null entity.
     */
    public static void loginWithHash(final Context context, final String hash,
            final AsyncTaskCallback<UserREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = AppConstants.getLoginUrlWithHash(hash);
        SnappyRequest request = new SnappyRequest.Builder(url).build();
        genericPost(context, request, (UserREST user, Header[] headers, int statusCode) -> {
            if (headers != null) {
                for (Header header : headers) {
                    if ("Authorization".equalsIgnoreCase(header.getName())) {
                        user.setAccessToken(context, header.getValue());
                        break;
                    }
                }
            }
            successCallback.onCallback(user);
        }, errorCallback, UserREST.class);
    }

    /**
     * Creates or updates the user by POSTing the whole user as JSON. The target URL depends on
     * whether the user already has an id. The new token from the reply lands on both the user that
     * was passed in (through genericPost) and the returned user (here).
     */
    public static void createOrUpdateUser(final Context context, UserREST user,
            final AsyncHttpTaskCallback<UserREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url;
        String json = new Gson().toJson(user);
        // A null or empty id, such as a user not yet registered, selects the create URL. Any other
        // id, for example "u42", selects that user's update URL.
        if (user.getId() != null && !user.getId().isEmpty()) {
            url = AppConstants.getUpdateUserURL(user.getId());
        } else {
            url = "https://api.orders.example/v1/customer/";
        }
        SnappyRequest request = new SnappyRequest.Builder(url).body(json).user(user).build();
        genericPost(context, request, (UserREST returnedUser, Header[] headers, int statusCode) -> {
            if (headers != null && returnedUser != null) {
                for (Header header : headers) {
                    if ("Authorization".equalsIgnoreCase(header.getName())) {
                        returnedUser.setAccessToken(context, header.getValue());
                        break;
                    }
                }
            }
            successCallback.onCallback(returnedUser, headers, statusCode);
        }, errorCallback, UserREST.class);
    }

    /**
     * The number travels in the URL. With no response class, the success callback always receives
     * null, whatever the body says.
     */
    public static void sendMobileVerification(final Context context, String mobileNumber, UserREST user,
            final AsyncTaskCallback<Object> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = AppConstants.getMobileVerificationURL(mobileNumber);
        SnappyRequest request = new SnappyRequest.Builder(url).user(user).build();
        genericPost(context, request, successCallback, errorCallback, null);
    }

    /**
     * The user id and activation code travel in the URL. The reply is parsed into a user, which
     * then receives the Authorization token from the response headers.
     */
    public static void sendMobileActivation(final Context context, UserREST user, String activationCode,
            final AsyncTaskCallback<UserREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = AppConstants.getActivateMobileURL(user.getId(), activationCode);
        SnappyRequest request = new SnappyRequest.Builder(url).user(user).build();
        genericPost(context, request, (UserREST returnedUser, Header[] headers, int statusCode) -> {
            if (headers != null) {
                for (Header header : headers) {
                    if ("Authorization".equalsIgnoreCase(header.getName())) {
                        returnedUser.setAccessToken(context, header.getValue());
                        break;
                    }
                }
            }
            successCallback.onCallback(returnedUser);
        }, errorCallback, UserREST.class);
    }

    /**
     * Gson turns the map into a flat JSON object: {"k":"v"} for one entry and {} for an empty map.
     * The success callback receives null.
     */
    public static void sendEmailBill(Context context, String orderId, Map<String, String> arguments,
            final AsyncTaskCallback<Object> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = AppConstants.getEmailBillURL(orderId);
        String jsonBody = new Gson().toJson(arguments);
        SnappyRequest request = new SnappyRequest.Builder(url).body(jsonBody).build();
        genericPost(context, request, successCallback, errorCallback, null);
    }

    /**
     * The store id goes only into the URL. The rating is serialized whole with Gson, and the
     * success callback receives null.
     */
    public static void sendRating(Context context, String storeId, RatingREST rating,
            final AsyncTaskCallback<Object> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = AppConstants.getRatingURL(storeId);
        String jsonBody = new Gson().toJson(rating);
        SnappyRequest request = new SnappyRequest.Builder(url).body(jsonBody).build();
        genericPost(context, request, successCallback, errorCallback, null);
    }

    /**
     * The user id picks the URL, and the user rides on the request for the auth headers. The
     * success callback receives null.
     */
    public static void addPaymentMethod(Context context, UserREST user, PaymentMethod paymentMethod,
            final AsyncTaskCallback<Object> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = AppConstants.addPaymenyMethodURL(user.getId());
        String jsonBody = new Gson().toJson(paymentMethod);
        SnappyRequest request = new SnappyRequest.Builder(url).body(jsonBody).user(user).build();
        genericPost(context, request, successCallback, errorCallback, null);
    }

    /**
     * Fetches a setup intent for adding a payment method. No store context is sent.
     */
    public static void getStripeSetupIntent(Context context,
            final AsyncTaskCallback<StripeSecretIntent> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/cp/customer/payment_method/setup_intent";
        SnappyRequest request = new SnappyRequest.Builder(url).build();
        genericGet(context, request, successCallback, errorCallback, StripeSecretIntent.class);
    }

    /**
     * Lists the user's saved payment methods. An empty body gives the callback null rather than an
     * empty array.
     */
    public static void getPaymentMethod(Context context, UserREST user,
            final AsyncTaskCallback<PaymentMethodPreview[]> successCallBack,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = AppConstants.getPaymentMethodURL(user.getId());
        SnappyRequest request = new SnappyRequest.Builder(url).user(user).build();
        genericGet(context, request, successCallBack, errorCallback, PaymentMethodPreview[].class);
    }

    /**
     * DELETE with both ids in the URL. The callback receives the raw response text, unparsed.
     */
    public static void deletePaymentMethod(Context context, UserREST user, String paymentMethodId,
            final SnappyRequestCallback<String> callback) {
        String url = AppConstants.getDeletePaymentMethodURL(user.getId(), paymentMethodId);
        SnappyRequest request = new SnappyRequest.Builder(url).user(user).build();
        genericDelete(context, request, callback);
    }

    /**
     * Compresses the bitmap to JPEG, encodes it as Base64 inside {"image":…}, and posts it. The
     * reply is parsed into a user, which receives the reply's token.
     */
    public static void uploadProfileImage(Context context, UserREST user,
            Bitmap bitmap,
            final AsyncTaskCallback<UserREST> successCallBack,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality is on a 0 to 100 scale. 40 keeps the Base64 payload small at some loss of
        // detail.
        int quality = 40;
        String url = AppConstants.uploadProfileImageURL(user.getId());
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        byte[] imageBytes = baos.toByteArray();

        // Base64.DEFAULT breaks lines every 76 characters. Gson escapes those newlines inside the
        // JSON string, so the body stays valid JSON.
        String imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        HashMap<String, String> params = new HashMap<>();
        params.put("image", imageString);
        String json = new Gson().toJson(params);

        SnappyRequest request = new SnappyRequest.Builder(url).body(json).build();
        genericPost(context, request, (UserREST returnedUser, Header[] headers, int statusCode) -> {
            if (headers != null && returnedUser != null) {
                for (Header header : headers) {
                    if ("Authorization".equalsIgnoreCase(header.getName())) {
                        returnedUser.setAccessToken(context, header.getValue());
                        break;
                    }
                }
            }
            successCallBack.onCallback(returnedUser);
        }, errorCallback, UserREST.class);
    }

    /**
     * The email travels in the URL. A body of true or false is parsed to that Boolean, and an
     * empty body gives null.
     */
    public static void resetPasswordEmail(Context context, String email,
            final AsyncTaskCallback<Boolean> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = AppConstants.resetPasswordEmail(email);
        SnappyRequest request = new SnappyRequest.Builder(url).build();
        genericPost(context, request, successCallback, errorCallback, Boolean.class);
    }

    /**
     * The new password is sent as a request header named "password". buildHeaders appends it after
     * the standard headers.
     */
    public static void resetPassword(Context context, UserREST currentUser, String email, String newPassword,
            final AsyncTaskCallback<Object> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {

        String url = AppConstants.changePassword(email);
        SnappyRequest request = new SnappyRequest.Builder(url)
                .addHeader("password", newPassword)
                .user(currentUser).build();
        // Parsing into Object.class lets Gson produce generic maps, lists, strings or numbers, so
        // the callback gets whatever shape the body has.
        genericPost(context, request, successCallback, errorCallback, Object.class);
    }

    /**
     * The store id is sent twice: appended to the query string and as the storeID header.
     */
    public static void getStoreDynamicInfo(Context context, String storeId,
            final AsyncTaskCallback<StoreDynamicInfoREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/rt/store/dynamicinfo?storeId=" + storeId;
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(context, request, successCallback, errorCallback, StoreDynamicInfoREST.class);
    }

    /**
     * Posts the lineup entry as JSON with the store in the storeID header. The reply is parsed
     * into a LineupResultREST.
     */
    public static void addToLine(Context context, LineupREST lineup, String storeId,
            final AsyncTaskCallback<LineupResultREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/waitinglist/";
        String jsonBody = new Gson().toJson(lineup);
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).body(jsonBody).build();
        genericPost(context, request, successCallback, errorCallback, LineupResultREST.class);
    }

    /**
     * Looks up a waiting-list entry by its uuid, which is appended to the query string.
     */
    public static void getLineInfo(Context context, String uuid, String storeId,
            final AsyncTaskCallback<LineupResultREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/waitinglist/?myUuId=" + uuid;
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(context, request, successCallback, errorCallback, LineupResultREST.class);
    }

    /**
     * Same lookup as getLineInfo, keyed by the lineup code instead of the uuid.
     */
    public static void getLineInfoByCode(Context context, String lineupCode, String storeId,
            final AsyncTaskCallback<LineupResultREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/waitinglist/?myLineupCode=" + lineupCode;
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(context, request, successCallback, errorCallback, LineupResultREST.class);
    }


    /**
     * Fetches a deep-link command with no store or user-specific arguments beyond the standard
     * headers.
     */
    public static void getDeepLinkCommand(Context context, final AsyncTaskCallback<DeeplinkCommand> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/system/deeplink";
        SnappyRequest request = new SnappyRequest.Builder(url).build();
        genericGet(context, request, successCallback, errorCallback, DeeplinkCommand.class);
    }

    /**
     * DELETE on the waiting-list URL with action=cancel and the uuid in the query. The callback
     * receives the raw response text.
     */
    public static void removeFromLine(Context context, String uuid, String storeId,
            final SnappyRequestCallback<String> callback) {
        String url = "https://api.orders.example/v1/waitinglist/?action=cancel&myUuId=" + uuid;
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericDelete(context, request, callback);
    }

    /**
     * Asks whether the menu has changed since a time in milliseconds. Only status 200 gives true;
     * any other 2xx, such as 204, gives false. The library sends statuses of 300 and above to the
     * failure path, so those reach errorCallback instead.
     */
    public static void checkMenuExpired(Context context, String menuPath, long lastUpdateTimeMillis,
            String storeId,
            final AsyncTaskCallback<Boolean> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        // The check URL is the menu path plus "/ischanged/". For example, "/menu/7" with 1000
        // gives ".../v1/menu/7/ischanged/?lastUpdateDate=1000".
        String url = "https://api.orders.example/v1" + menuPath + "/ischanged/?lastUpdateDate=" + lastUpdateTimeMillis;
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(context, request, new AsyncHttpTaskCallback<Void>() {
            @Override
            public void onCallback(Void object, Header[] headers, int statusCode) {
                if (statusCode == 200) {
                    successCallback.onCallback(true);
                } else {
                    successCallback.onCallback(false);
                }
            }
        }, errorCallback, null);
    }

    /**
     * Post-payment details for an order. The order id picks the URL and the store rides in the
     * storeID header.
     */
    public static void getPostPaymentInfo(Context context, String orderId, String storeId,
            final AsyncTaskCallback<PostPaymentInfo> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = AppConstants.postPaymentURL(orderId);
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(context, request, successCallback, errorCallback, PostPaymentInfo.class);
    }

    /**
     * Rewards profiles across all stores, filtered by the group id in the whiteLabelGroupId query
     * parameter. No storeID header is sent.
     */
    public static void getCustomerRewardsProfileForAllStores(Context context, String groupId, final SnappyRequestCallback<CustomerStoreRewardsREST[]> callback) {
        String url = "https://api.orders.example/v1/customer/rewards/profile/all";
        RequestParams params = new RequestParams();
        params.put("whiteLabelGroupId", groupId);
        SnappyRequest request = new SnappyRequest.Builder(url).params(params).build();
        genericGet(client, context, request, callback, CustomerStoreRewardsREST[].class);
    }

    /**
     * Rewards profile for a single store, chosen only by the storeID header.
     */
    public static void getCustomerRewardsProfileForStore(Context context, String storeId, final SnappyRequestCallback<CustomerStoreRewardsREST> callback) {
        String url = "https://api.orders.example/v1/customer/rewards/profile/store";
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(client, context, request, callback, CustomerStoreRewardsREST.class);
    }

    /**
     * Older single-profile endpoint, parsed into CustomerRewards instead of
     * CustomerStoreRewardsREST.
     */
    @Deprecated
    public static void getCustomerRewards(Context context, String storeId,
            final AsyncTaskCallback<CustomerRewards> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/customer/rewards/profile";
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(context, request, successCallback, errorCallback, CustomerRewards.class);
    }

    /**
     * Reward options for one store, selected by the storeID header.
     */
    public static void getStoreRewardOptions(Context context, String storeId,
            final AsyncTaskCallback<StoreRewardOption[]> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/rewards/options";
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(context, request, successCallback, errorCallback, StoreRewardOption[].class);
    }

    /**
     * Group-wide reward options. No store is sent, so the server scopes them from the standard
     * headers.
     */
    public static void getGroupRewardOptions(Context context, final AsyncTaskCallback<StoreRewardOption[]> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/cp/rewards/group_options";
        SnappyRequest request = new SnappyRequest.Builder(url).build();
        genericGet(context, request, successCallback, errorCallback, StoreRewardOption[].class);
    }

    /**
     * Paged reward transactions for a store. size and page go out as query parameters, and the
     * headers and status reach the caller.
     */
    public static void getRewardsHistory(Context context, String storeId,
            int size, int page,
            final AsyncHttpTaskCallback<RewardTransaction[]> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/customer/rewards/allTransactions";
        RequestParams params = new RequestParams();
        params.put("size", size);
        params.put("page", page);
        SnappyRequest request = new SnappyRequest.Builder(url).params(params).storeId(storeId).build();
        genericGet(context, request, successCallback, errorCallback, RewardTransaction[].class);
    }

    /**
     * The store travels only in the URL, and the body is {"points":n}; for example, 250 gives
     * {"points":250}. The reply is parsed into the customer's updated rewards.
     */
    public static void redeemPoints(Context context, String storeId, int points,
            final AsyncTaskCallback<CustomerRewards> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = AppConstants.redeemPoints(storeId);
        HashMap<String, Integer> params = new HashMap<>();
        params.put("points", points);
        String json = new Gson().toJson(params);

        SnappyRequest request = new SnappyRequest.Builder(url).body(json).build();
        genericPost(context, request, successCallback, errorCallback, CustomerRewards.class);
    }

    /**
     * Fire-and-forget report. Both callbacks are empty, so the outcome never reaches the caller. A
     * failure is still logged by handleResponseFailure, and can still clear the current user when
     * the error code matches.
     */
    public static void reportCrash(final Context context, CrashReport report) {
        String url = "https://api.orders.example/v1/system/crashreport/";
        String jsonBody = new Gson().toJson(report);
        SnappyRequest request = new SnappyRequest.Builder(url).body(jsonBody).build();
        AsyncTaskCallback<Boolean> successCallback = (Boolean object) -> {
        };
        AsyncTaskCallback<ErrorREST> errorCallback = (ErrorREST object) -> {
        };
        genericPost(context, request, successCallback, errorCallback, Boolean.class);
    }

    /**
     * Reloads a user by id. The request carries no user of its own set here.
     */
    public static void refreshUser(Context context, String userId,
            AsyncTaskCallback<UserREST> successCallback, AsyncTaskCallback<ErrorREST> errorCallback) {
        String refreshUserUrl = AppConstants.getRefreshUserUrl(userId);
        SnappyRequest request = new SnappyRequest.Builder(refreshUserUrl).build();
        genericGet(context, request, successCallback, errorCallback, UserREST.class);
    }

    /**
     * GET whose reply is parsed into a generic Object. The store goes in the storeID header.
     */
    public static void logUserActions(Context context, String storeId,
            final AsyncTaskCallback<Object> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = AppConstants.userAction();
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(context, request, successCallback, errorCallback, Object.class);
    }

    /**
     * Checks the API version and returns an UpdateResultREST. Only the standard headers go with
     * it.
     */
    public static void checkForUpdate(Context context,
            final AsyncTaskCallback<UpdateResultREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/system/checkAPIVersion";
        SnappyRequest request = new SnappyRequest.Builder(url).build();
        genericGet(context, request, successCallback, errorCallback, UpdateResultREST.class);
    }

    /**
     * The user's waiting-list entries for a store, as an array. An empty body gives null.
     */
    public static void getLineupForUser(Context context, String storeId,
            final AsyncTaskCallback<LineupResultREST[]> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/cp/lineup";
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(context, request, successCallback, errorCallback, LineupResultREST[].class);
    }

    /**
     * The user's reservations for a store, as an array. An empty body gives null.
     */
    public static void getReservationForUser(Context context, String storeId,
            final AsyncTaskCallback<ReservationREST[]> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/cp/reservation";
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(context, request, successCallback, errorCallback, ReservationREST[].class);
    }

    /**
     * Coupons for the user at a store. The caller's callback receives headers and status too.
     */
    public static void getCouponsForUser(final Context context, String storeId, final SnappyRequestCallback<StoreCouponREST[]> callback) {
        String url = "https://api.orders.example/v1/cp/coupon";
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(client, context, request, callback, StoreCouponREST[].class);
    }

    /**
     * Posts the search criteria as JSON. The headers and status of the reply are passed through
     * with the parsed stores.
     */
    public static void searchForStore(final Context context, StoreSearch search,
            final AsyncHttpTaskCallback<StoreREST[]> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/cp/store/search";
        String jsonBody = new Gson().toJson(search);
        SnappyRequest request = new SnappyRequest.Builder(url).body(jsonBody).build();
        genericPost(context, request, successCallback, errorCallback, StoreREST[].class);
    }

    /**
     * Fetches several stores in one POST. For example, ["a","b"] is sent as
     * {"storeIds":["a","b"]}.
     */
    public static void getStoreList(Context context, List<String> storeIdList, SnappyRequestCallback<StoreREST[]> callback) {
        String url = "https://api.orders.example/v1/cp/store/list_stores";
        Map<String, List<String>> map = new HashMap<>();
        map.put("storeIds", storeIdList);
        String json = new Gson().toJson(map);
        SnappyRequest request = new SnappyRequest.Builder(url).body(json).build();
        genericPost(client, context, request, callback, StoreREST[].class);
    }

    /**
     * Available reservation slots. The date string is passed as given, the guest count as a
     * number, and uuId is added only when non-null.
     */
    public static void getAvailableReservations(Context context, String date, int numberOfGuests,
            String uuId, String storeId,
            final AsyncTaskCallback<ReservationTimeSlotsREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/reservation/timeslots";
        RequestParams params = new RequestParams();
        params.put("reservedDate", date);
        params.put("numberOfGuests", numberOfGuests);
        if (uuId != null) {
            params.put("uuId", uuId);
        }
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).params(params).build();
        genericGet(context, request, successCallback, errorCallback, ReservationTimeSlotsREST.class);
    }

    /**
     * Posts the reservation as JSON with the store in the storeID header, and returns the stored
     * reservation.
     */
    public static void addReservation(Context context, ReservationREST reservation, String storeId,
            final AsyncTaskCallback<ReservationREST> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/reservation/";
        String jsonBody = new Gson().toJson(reservation);
        SnappyRequest request = new SnappyRequest.Builder(url).body(jsonBody).storeId(storeId).build();
        genericPost(context, request, successCallback, errorCallback, ReservationREST.class);
    }

    /**
     * Posts the update as JSON. No response type is given, so the success callback receives null.
     */
    public static void updateReservation(Context context, CPReservationUpdateRequest reservation, String storeId,
            final AsyncTaskCallback<Void> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/cp/reservation/update";
        String jsonBody = new Gson().toJson(reservation);
        SnappyRequest request = new SnappyRequest.Builder(url).body(jsonBody).storeId(storeId).build();
        genericPost(context, request, successCallback, errorCallback, null);
    }

    /**
     * DELETE on the reservation URL with uuId and action=cancel as query parameters. The callback
     * receives the raw response text.
     */
    public static void cancelReservation(Context context, String uuId, String storeId,
            final SnappyRequestCallback<String> callback) {
        String url = "https://api.orders.example/v1/reservation/";
        RequestParams params = new RequestParams();
        params.put("uuId", uuId);
        params.put("action", "cancel");
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).params(params).build();
        genericDelete(context, request, callback);
    }

    /**
     * Search hints capped at 10 results by topK. The store id is "", so an empty storeID header is
     * still sent.
     */
    public static void getSearchHint(final Context context, String queryString,
            final AsyncTaskCallback<String[]> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String navItemHintGetURL = "https://api.orders.example/v1/rt/store/searchhints/";
        RequestParams params = new RequestParams();
        params.put("queryString", queryString);
        params.put("topK", 10);
        SnappyRequest request = new SnappyRequest.Builder(navItemHintGetURL).storeId("").params(params).build();
        genericGet(context, request, successCallback, errorCallback, String[].class);
    }

    /**
     * Joins a lineup by code. JSONObject.quote wraps and escapes each value, so an id like ab"c is
     * sent as "ab\"c". No response type is given, so the Boolean callback always receives null,
     * not a parsed value.
     */
    public static void joinLineupAsGuest(final Context context, final String lineupCode, final String storeId,
            final AsyncTaskCallback<Boolean> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/waitinglist/join";
        String json = "{\"storeId\":" + JSONObject.quote(storeId) + ",\"lineupCode\":" + JSONObject.quote(lineupCode) + "}";
        SnappyRequest request = new SnappyRequest.Builder(url).body(json).storeId(storeId).build();
        genericPost(context, request, successCallback, errorCallback, null);
    }

    /**
     * Store news for a range given by from and to, sent as query parameters. groupId is added only
     * when it is neither null nor empty.
     */
    public static void getStoreNews(Context context,
            int from, int to, String storeId, String groupId,
            AsyncHttpTaskCallback<StoreNewsREST[]> successCallback,
            AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/rt/store/news";
        RequestParams params = new RequestParams();
        params.put("from", from);
        params.put("to", to);
        if (!TextUtils.isEmpty(groupId)) {
            params.put("groupId", groupId);
        }
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).params(params).build();
        genericGet(context, request, successCallback, errorCallback, StoreNewsREST[].class);
    }

    /**
     * Asks for a login code for a mobile number. referCode is included only when non-empty: "555"
     * alone gives {"mobileNumber":"555"}, and adding "X1" gives
     * {"mobileNumber":"555","referCode":"X1"}. The success callback receives null.
     */
    public static void loginWithMobile(Context context, String mobileNumber, String referCode,
            AsyncTaskCallback<Void> successCallback, AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/cp/customer/login/request";
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"mobileNumber\":").append(JSONObject.quote(mobileNumber));
        if (!TextUtils.isEmpty(referCode)) {
            builder.append(",\"referCode\":").append(JSONObject.quote(referCode));
        }
        builder.append("}");
        String json = builder.toString();
        SnappyRequest request = new SnappyRequest.Builder(url).body(json).build();
        genericPost(context, request, successCallback, errorCallback, null);
    }

    /**
     * Completes mobile login with the code. The body uses the key validationCode, and any
     * Authorization header in the reply becomes the returned user's token.
     */
    public static void loginWithMobileAndVerificationCode(final Context context, String mobileNumber,
            String verificationCode,
            AsyncTaskCallback<UserREST> successCallback, AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/cp/customer/login/validate";
        String json = "{\"mobileNumber\":" + JSONObject.quote(mobileNumber) + ",\"validationCode\":" + JSONObject.quote(verificationCode) + "}";
        SnappyRequest request = new SnappyRequest.Builder(url).body(json).build();
        genericPost(context, request, (UserREST user, Header[] headers, int statusCode) -> {
            if (user != null && headers != null) {
                for (Header header : headers) {
                    if ("Authorization".equalsIgnoreCase(header.getName())) {
                        user.setAccessToken(context, header.getValue());
                        break;
                    }
                }
            }
            successCallback.onCallback(user);
        }, errorCallback, UserREST.class);
    }

    /**
     * Posts {"tableNo":…} to the service-request URL. The success callback receives null.
     */
    public static void callForService(Context context, String tableNumber, AsyncTaskCallback<Boolean> successCallback,
            AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/order/servicerequest";
        String json = "{\"tableNo\":" + JSONObject.quote(tableNumber) + "}";
        SnappyRequest request = new SnappyRequest.Builder(url).body(json).build();
        genericPost(context, request, successCallback, errorCallback, null);
    }

    /**
     * GET on the same URL as callForService, with the body parsed as a Boolean. The three
     * service-request calls differ only by HTTP method.
     */
    public static void hasCalledForService(Context context, AsyncTaskCallback<Boolean> successCallback,
            AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/order/servicerequest";
        SnappyRequest request = new SnappyRequest.Builder(url).build();
        SnappyRESTClient.genericGet(context, request, successCallback, errorCallback, Boolean.class);
    }

    /**
     * DELETE on the service-request URL. The callback receives the raw response text.
     */
    public static void cancelCalledForService(Context context, final SnappyRequestCallback<String> callback) {
        String url = "https://api.orders.example/v1/order/servicerequest";
        SnappyRequest request = new SnappyRequest.Builder(url).build();
        genericDelete(context, request, callback);
    }

    /**
     * Same URL and store header as getStoreRewardOptions, but parsed into RewardsOptionREST[].
     */
    public static void getRewardOptions(Context context, String storeId, AsyncTaskCallback<RewardsOptionREST[]> successCallback,
            AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/rewards/options";
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(context, request, successCallback, errorCallback, RewardsOptionREST[].class);
    }

    /**
     * Fetches the current user's QR code. Only the standard headers are sent.
     */
    public static void getUserQRCode(Context context, AsyncTaskCallback<UserQRCode> successCallback,
            AsyncTaskCallback<ErrorREST> errorCallback) {
        String url = "https://api.orders.example/v1/customer/qrcode";
        SnappyRequest request = new SnappyRequest.Builder(url).build();
        genericGet(context, request, successCallback, errorCallback, UserQRCode.class);
    }

    /**
     * The group id is appended to the path without a trailing slash, for example
     * ".../store/group/g1".
     */
    public static void getStoreGroup(Context context, String storeGroupId, final SnappyRequestCallback<StoreGroup> callback) {
        String url = "https://api.orders.example/v1/cp/store/group/" + storeGroupId;
        SnappyRequest request = new SnappyRequest.Builder(url).build();
        genericGet(client, context, request, callback, StoreGroup.class);
    }

    /**
     * Fetches the store's rating questions, selected by the storeID header.
     */
    public static void getStoreRatings(Context context, String storeId, final SnappyRequestCallback<StoreRating> callback) {
        String url = "https://api.orders.example/v1/cp/store/ratingtypes/";
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(client, context, request, callback, StoreRating.class);
    }

    /**
     * Sends the answers to a store's rating questions, given as question code to rating, as a JSON
     * list of {code, rating}.
     */
    public static void sendStoreRating(Context context, String storeId, Map<String, Integer> ratings, final SnappyRequestCallback<Void> callback) {
        // Each map entry becomes one object in a list, so {"food":4} is sent as
        // [{"code":"food","rating":4}]. An empty map sends []. The list follows the given map's
        // iteration order.
        String url = "https://api.orders.example/v1/cp/store/rating";
        List<Map<String, Object>> answers = new ArrayList<>();
        for (Map.Entry<String, Integer> rating : ratings.entrySet()) {
            Map<String, Object> answer = new HashMap<>();
            answer.put("code", rating.getKey());
            answer.put("rating", rating.getValue());
            answers.add(answer);
        }
        String jsonBody = new Gson().toJson(answers);
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).body(jsonBody).build();
        genericPost(client, context, request, callback, Void.class);
    }

    /**
     * Links an external account to the current user. The body is
     * {"accessToken":…,"accountType":…}, and on success the returned user replaces the app's
     * current user.
     */
    public static void link3PPAccount(final Context context, String accessToken, String accountType, final SnappyRequestCallback<UserREST> callback) {
        String url = "https://api.orders.example/v1/cp/customer/linkExternal";
        String json = "{\"accessToken\":" + JSONObject.quote(accessToken) + ",\"accountType\":" + JSONObject.quote(accountType) + "}";
        SnappyRequest request = new SnappyRequest.Builder(url).body(json).build();
        SnappyRequestCallback<UserREST> resultCallback = new SnappyRequestCallback<UserREST>() {
            @Override
            public void onSuccess(UserREST user, Header[] headers, int statusCode) {
                // The request carries the current user, whose token the POST path has already
                // refreshed from the response; it is copied to the returned user, which is then
                // stored as the app's current user before the caller is notified.
                if (user != null) {
                    //Keep the token of the request's user on the returned user
                    if (request.user != null) {
                        user.setAccessToken(context, request.user.getAccessToken());
                    }
                    SnappySingleton.getInstance().setUser(context, user);
                }
                callback.onSuccess(user, headers, statusCode);
            }

            @Override
            public void onError(ErrorREST error) {
                callback.onError(error);
            }
        };
        genericPost(client, context, request, resultCallback, UserREST.class);
    }

    /**
     * Guest tags for a store, selected by the storeID header.
     */
    public static void getGuestTags(Context context, String storeId, final SnappyRequestCallback<GuestTag[]> callback) {
        String url = "https://api.orders.example/v1/cp/store/guest_tags/";
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(client, context, request, callback, GuestTag[].class);
    }

    /**
     * Posts the payment request to the intent endpoint and parses the reply into a
     * PayResponseREST.
     */
    public static void createPaymentIntent(final Context context, PayREST payRequest, final SnappyRequestCallback<PayResponseREST> callback) {
        String url = "https://api.orders.example/v1/cp/payment/intent";
        String jsonBody = new Gson().toJson(payRequest);
        SnappyRequest request = new SnappyRequest.Builder(url).body(jsonBody).build();
        genericPost(client, context, request, callback, PayResponseREST.class);
    }

    /**
     * Gift card purchase options for a store, selected by the storeID header.
     */
    public static void getGiftCardCustomization(Context context, String storeId, final SnappyRequestCallback<GiftcardSelfcareCustomization> callback) {
        String url = "https://api.orders.example/v1/cp/selfcare/giftcard/customization";
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(client, context, request, callback, GiftcardSelfcareCustomization.class);
    }

    /**
     * Posts the gift card request as JSON with the store header, and returns the payment response.
     */
    public static void purchaseGiftCard(Context context, String storeId,
            GiftcardSelfcareRequest selfcareRequest, final SnappyRequestCallback<GiftcardPaymentResponse> callback) {
        String url = "https://api.orders.example/v1/cp/selfcare/purchase";
        String jsonBody = new Gson().toJson(selfcareRequest);
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).body(jsonBody).build();
        genericPost(client, context, request, callback, GiftcardPaymentResponse.class);
    }

    /**
     * Deposit purchase options for a store, selected by the storeID header.
     */
    public static void getMembershipDepositCustomization(Context context, String storeId, final SnappyRequestCallback<DepositCustomizationResponse> callback) {
        String url = "https://api.orders.example/v1/cp/selfcare/deposit/customization";
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).build();
        genericGet(client, context, request, callback, DepositCustomizationResponse.class);
    }

    /**
     * Posts the deposit request as JSON with the store header, and returns the payment transaction
     * response.
     */
    public static void purchaseMembershipDeposit(Context context, String storeId,
            MembershipDepositSelfcareRequest selfcareRequest,
            final SnappyRequestCallback<RWSelfcarePaymentTransactionResponse> callback) {
        String url = "https://api.orders.example/v1/cp/selfcare/deposit/purchase";
        String jsonBody = new Gson().toJson(selfcareRequest);
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).body(jsonBody).build();
        genericPost(client, context, request, callback, RWSelfcarePaymentTransactionResponse.class);
    }

    /**
     * Posts the address as JSON for the store given in the header. Only success or error matters
     * to the caller.
     */
    public static void validateAddress(Context context, Address address, String storeId, final SnappyRequestCallback<Void> callback) {
        String url = "https://api.orders.example/v1/cp/validate_address";
        String jsonBody = new Gson().toJson(address);
        SnappyRequest request = new SnappyRequest.Builder(url).storeId(storeId).body(jsonBody).build();
        genericPost(client, context, request, callback, Void.class);
    }

    /**
     * The bill id is appended to the path, and the reply is parsed into a BPOrderREST.
     */
    public static void getBill(Context context, String billId, final SnappyRequestCallback<BPOrderREST> callback) {
        String url = "https://api.orders.example/v1/cp/bill/" + billId;
        SnappyRequest request = new SnappyRequest.Builder(url).build();
        genericGet(client, context, request, callback, BPOrderREST.class);
    }

    /**
     * The transaction id is appended to the path, and the reply is parsed into a
     * TransactionDBRecord.
     */
    public static void getPaymentStatus(Context context, String transactionId, final SnappyRequestCallback<TransactionDBRecord> callback) {
        String url = "https://api.orders.example/v1/cp/payment/" + transactionId;
        SnappyRequest request = new SnappyRequest.Builder(url).build();
        genericGet(client, context, request, callback, TransactionDBRecord.class);
    }

    /**
     * Reads the stored date of birth. The setter below posts to the same URL.
     */
    public static void getUserDOB(Context context, final SnappyRequestCallback<CustomerDobREST> callback) {
        String url = "https://api.orders.example/v1/cp/customer/dob";
        SnappyRequest request = new SnappyRequest.Builder(url).build();
        genericGet(client, context, request, callback, CustomerDobREST.class);
    }

    /**
     * Posts the date of birth as JSON to the same URL that getUserDOB reads.
     */
    public static void setUserDOB(Context context, CustomerDobREST dob, final SnappyRequestCallback<Void> callback) {
        String url = "https://api.orders.example/v1/cp/customer/dob";
        String json = new Gson().toJson(dob);
        SnappyRequest request = new SnappyRequest.Builder(url).body(json).build();
        genericPost(client, context, request, callback, Void.class);
    }

    /**
     * Adapts a success callback that wants headers and status, plus a separate error callback,
     * into one SnappyRequestCallback. The request always goes through the shared client. clazz may
     * be a Class, a Type or null.
     */
    private static <T> void genericGet(Context context,
            SnappyRequest request, final AsyncHttpTaskCallback<T> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback, Object clazz) {
        SnappyRequestCallback<T> callback = new SnappyRequestCallback<T>() {
            @Override
            public void onSuccess(T object, Header[] headers, int statusCode) {
                successCallback.onCallback(object, headers, statusCode);
            }

            @Override
            public void onError(ErrorREST error) {
                errorCallback.onCallback(error);
            }
        };
        genericGet(client, context, request, callback, clazz);
    }

    /**
     * Same adapter, for success callbacks that take only the parsed object; the headers and status
     * are dropped here.
     */
    private static <T> void genericGet(Context context,
            SnappyRequest request, final AsyncTaskCallback<T> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback, Object clazz) {
        SnappyRequestCallback<T> callback = new SnappyRequestCallback<T>() {
            @Override
            public void onSuccess(T object, Header[] headers, int statusCode) {
                successCallback.onCallback(object);
            }

            @Override
            public void onError(ErrorREST error) {
                errorCallback.onCallback(error);
            }
        };
        genericGet(client, context, request, callback, clazz);
    }

    /**
     * POST counterpart of the adapter above, bound to the shared client.
     */
    private static <T> void genericPost(Context context, SnappyRequest request,
            final AsyncHttpTaskCallback<T> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback, Class<T> responseClass) {
        genericPost(client, context, request, successCallback, errorCallback, responseClass);
    }

    /**
     * The same adapter, sent through the given client.
     */
    private static <T> void genericPost(AsyncHttpClient httpClient, Context context, SnappyRequest request,
            final AsyncHttpTaskCallback<T> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback, Class<T> responseClass) {
        SnappyRequestCallback<T> resultCallback = new SnappyRequestCallback<T>() {
            @Override
            public void onSuccess(T object, Header[] headers, int statusCode) {
                successCallback.onCallback(object, headers, statusCode);
            }

            @Override
            public void onError(ErrorREST error) {
                errorCallback.onCallback(error);
            }
        };
        genericPost(httpClient, context, request, resultCallback, responseClass);
    }

    /**
     * POST adapter that drops headers and status before calling the success callback, always
     * through the shared client.
     */
    private static <T> void genericPost(Context context, SnappyRequest request,
            final AsyncTaskCallback<T> successCallback,
            final AsyncTaskCallback<ErrorREST> errorCallback, Class<T> responseClass) {
        SnappyRequestCallback<T> resultCallback = new SnappyRequestCallback<T>() {
            @Override
            public void onSuccess(T object, Header[] headers, int statusCode) {
                successCallback.onCallback(object);
            }

            @Override
            public void onError(ErrorREST error) {
                errorCallback.onCallback(error);
            }
        };
        genericPost(client, context, request, resultCallback, responseClass);
    }

    /**
     * Core GET: builds the headers, sends the request's parameters as the query string, and
     * converts the reply. On success it refreshes the request user's token from an Authorization
     * header, then parses the body. Failures go to handleResponseFailure.
     */
    private static <T> void genericGet(final AsyncHttpClient httpClient,
            final Context context, final SnappyRequest request, final SnappyRequestCallback<T> callback, Object clazz) {

        Header[] httpHeaders = buildHeaders(context, request);
        httpClient.get(context, request.url, httpHeaders, request.requestParams,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                        handleResponseFailure(context, statusCode, "GET",
                                request.url, headers, responseBody, throwable, callback);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                        // The loop stops at the first Authorization header even when the request
                        // has no user, so at most one token is applied.
                        if (headers != null) {
                            //If there is an old token available, replace it
                            for (Header header : headers) {
                                if ("Authorization".equalsIgnoreCase(header.getName())) {
                                    if (request.user != null) {
                                        request.user.setAccessToken(context, header.getValue());
                                    }
                                    break;
                                }
                            }
                        }
                        // A null clazz means no body is parsed; the callback gets null with the
                        // real headers and status.
                        if (clazz == null) {
                            // we don't expect anything back as nothing to serialize
                            callback.onSuccess(null, headers, statusCode);
                        } else {
                            Gson gson = new Gson();
                            try {
                                // If clazz is neither a Class nor a Type, response stays null and
                                // success is still reported with null.
                                T response = null;
                                // The Class test must come first: every Class is also a Type, so
                                // testing Type first would route every case to the second branch.
                                if (clazz instanceof Class) {
                                    response = gson.fromJson(responseBody, (Class<T>) clazz);
                                } else if (clazz instanceof Type) {
                                    response = gson.fromJson(responseBody, (Type) clazz);
                                }
                                callback.onSuccess(response, headers, statusCode);
                            } catch (JsonSyntaxException e) {
                                ErrorREST error = new ErrorREST(null, "Unable to parse json", statusCode);
                                callback.onError(error);
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Core POST: turns the body string into a UTF-8 entity, builds the headers, and always
     * declares a JSON content type. The success path mirrors the core GET but takes only a Class.
     */
    private static <T> void genericPost(AsyncHttpClient httpClient,
            final Context context, final SnappyRequest request, final SnappyRequestCallback<T> callback, final Class<T> responseClass) {

        StringEntity entity = null;
        // A request with no body keeps entity null, so the POST goes out empty, as in
        // loginWithHash.
        if (request.requestBody != null) {
            try {
                // If the entity cannot be built, the error is logged and the request is still
                // sent, without a body.
                entity = new StringEntity(request.requestBody, "UTF-8");
            } catch (Exception e) {
                Log.e(LOG_TAG, "body contains non-http charset", e);
            }
        }

        Header[] httpHeaders = buildHeaders(context, request);
        httpClient.post(context, request.url, httpHeaders, entity, "application/json; charset=UTF-8",
                new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                        handleResponseFailure(context, statusCode, "POST", request.url, headers, responseBody, throwable, callback);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                        // Unlike the GET path, the user check comes before the loop. With no user,
                        // the headers are not scanned at all.
                        if (headers != null && request.user != null) {
                            //If there is an old token available, replace it
                            for (Header header : headers) {
                                if ("authorization".equalsIgnoreCase(header.getName())) {
                                    request.user.setAccessToken(context, header.getValue());
                                    break;
                                }
                            }
                        }
                        // A null response class skips parsing, as in sendMobileVerification, and
                        // success receives null.
                        if (responseClass == null) { // we don't expect anything back as nothing to serialize
                            callback.onSuccess(null, headers, statusCode);
                        } else {
                            Gson gson = new Gson();
                            try {
                                // Gson returns null for an empty body, so a 204 reply reaches
                                // onSuccess with a null object.
                                T response = gson.fromJson(responseBody, responseClass);
                                callback.onSuccess(response, headers, statusCode);
                            } catch (JsonSyntaxException e) {
                                ErrorREST error = new ErrorREST(null, "Unable to parse json", statusCode);
                                callback.onError(error);
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Common error handling for REST response failure.
     */
    private static void handleResponseFailure(Context context, int statusCode, String method, String url, Header[] headers, String responseBody, Throwable throwable, SnappyRequestCallback<?> callback) {
        Gson gson = new Gson();
        // A null or empty body, such as when no response arrived, skips parsing and goes to the
        // generic message in the else branch.
        if (!(responseBody == null || responseBody.isEmpty())) {
            try {
                ErrorREST error = gson.fromJson(responseBody, ErrorREST.class);
                // Gson can return null for a body that has no JSON value in it; the raw text then
                // becomes the message.
                if (error == null) {
                    // fall back to the raw response body as the message
                    error = new ErrorREST(null, responseBody, statusCode);
                }
                // The HTTP status replaces any status the error body carried, so callers always
                // see the transport status.
                error.statusCode = statusCode;
                // For this error code the current app user is cleared before the callback runs, so
                // the callback already sees the user removed.
                if ("USR_ERR_0030".equals(error.errorCode)) {
                    SnappySingleton.getInstance().setUser(context, null); // clear the current app user for this error code
                }
                // The callback runs before the log line. If the callback throws, nothing is logged
                // for this failure.
                callback.onError(error);
                Log.e(LOG_TAG, String.format("Error invoking %1$s on %2$s with status %3$s due to %4$s : %5$s", method, url, statusCode, error.errorCode, error.getMessage()), throwable);
            } catch (JsonSyntaxException e) {
                ErrorREST error = new ErrorREST(null, context.getString(R.string.general_error), statusCode);
                error.statusCode = statusCode;
                callback.onError(error);
                Log.e(LOG_TAG, String.format("Error invoking %1$s on %2$s with status %3$s", method, url, statusCode), throwable);
            }
        } else {
            // With an empty body, nothing is logged; only the generic message and the status reach
            // the callback.
            ErrorREST error = new ErrorREST(null, context.getString(R.string.general_error), statusCode);
            error.statusCode = statusCode;
            callback.onError(error);
        }
    }

    /**
     * DELETE passes the raw response body to the callback as a String, without parsing it. The
     * token refresh here looks for a header named "Authorization".
     */
    private static void genericDelete(final Context context, SnappyRequest request, final SnappyRequestCallback<String> callback) {
        // Always uses the shared client. The request parameters are sent as the query string, as
        // cancelReservation does.
        client.delete(context, request.url, buildHeaders(context, request), request.requestParams,
                new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                        handleResponseFailure(context, statusCode, "DELETE", request.url, headers, responseBody, throwable, callback);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                        if (headers != null) {
                            //If there is an old token available, replace it
                            for (Header header : headers) {
                                if ("Authorization".equalsIgnoreCase(header.getName())) {
                                    if (request.user != null) {
                                        request.user.setAccessToken(context, header.getValue());
                                    }
                                    break;
                                }
                            }
                        }
                        // The body is passed on untouched, so it may be empty or null when the
                        // server replies with no content.
                        callback.onSuccess(responseBody, headers, statusCode);
                    }
                });
    }

    /**
     * Builds the full header list for one request, in a fixed order: auth, storeID, userId,
     * language, device and app details, push token, the request's own headers, then the group id.
     */
    private static BasicHeader[] buildHeaders(Context context, SnappyRequest request) {
        List<BasicHeader> headers = new ArrayList<>();

        // Authorization is sent only when there is a user with a non-empty token. userId below
        // follows the same rule with the user's id.
        if (request.user != null && !Utils.isEmpty(request.user.getAccessToken())) {
            headers.add(new BasicHeader("Authorization",
                    request.user.getAccessToken()));
        }
        // Only a null store id is skipped; an empty string still sends an empty storeID header.
        if (request.storeId != null) {
            headers.add(new BasicHeader("storeID", request.storeId));
        }
        if (request.user != null && !Utils.isEmpty(request.user.getId())) {
            headers.add(new BasicHeader("userId", request.user.getId()));
        }
        // Always added, even when the request has no language code, in which case the header value
        // is null.
        headers.add(new BasicHeader("Accept-Language", request.languageCode));
        // The device's default zone ID, for example "Europe/Paris", so the server can read local
        // times.
        headers.add(new BasicHeader("time-zone", TimeZone.getDefault().getID()));
        headers.add(new BasicHeader("os-type", "Android"));
        headers.add(new BasicHeader("os-version", Build.VERSION.RELEASE));
        headers.add(new BasicHeader("sdk-version", String.valueOf(Build.VERSION.SDK_INT)));
        headers.add(new BasicHeader("device-model", getModel()));
        headers.add(new BasicHeader("device-id", getDeviceId(context)));
        headers.add(new BasicHeader("app-name", "CP"));
        headers.add(new BasicHeader("app-version", getVersion(context)));

        // The push token is sent only once it is known; an empty or null token leaves the header
        // out.
        String token = SnappySingleton.getInstance().getGcmToken();
        if (!TextUtils.isEmpty(token)) {
            headers.add(new BasicHeader("device-token", token));
        }

        // The request's own headers are added after the fixed ones, so a duplicate name is sent
        // twice rather than replacing the first. The map must be non-null, possibly empty.
        for (Map.Entry<String, String> entry : request.headers.entrySet()) {
            headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
        }

        // The group header is added only when the app reports itself as white-labeled.
        if (Utils.isWhiteLabeledApp(context)) {
            headers.add(new BasicHeader("white-label-group-id", Utils.getWhiteLabelGroupId(context)));
        }
        return headers.toArray(new BasicHeader[headers.size()]);
    }

    /**
     * Reads ANDROID_ID through the application context, so any Context passed in gives the same
     * value.
     */
    private static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Prefixes the manufacturer unless the model already starts with it. With manufacturer "Acme",
     * model "X1" gives "Acme X1" and "Acme X1" stays as is. The test is case-sensitive, so "acme"
     * with "Acme X1" gives "acme Acme X1".
     */
    private static String getModel() {
        String model = Build.MODEL;
        if (model.startsWith(Build.MANUFACTURER)) {
            return model;
        } else {
            return Build.MANUFACTURER + " " + model;
        }
    }

    /**
     * Returns the app's versionName, or "-1" when the package lookup fails. The value is sent as
     * the app-version header.
     */
    private static String getVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Couldn't find package name", e);
        }

        return info == null ? "-1" : info.versionName;
    }

    /**
     * Returns the value of the first header whose name matches case-insensitively. Null headers or
     * no match give null.
     */
    private static String getHeaderValue(Header[] headers, String headerName) {
        if (headers == null) {
            return null;
        }

        for (Header header : headers) {
            if (headerName.equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * Reads a header as an int, falling back to defaultValue. For example, "Response-Size: 42"
     * gives 42, while "42.0", "", or a missing header gives defaultValue.
     */
    public static int getHeaderIntValue(Header[] headers, String headerName, int defaultValue) {
        String sresult = getHeaderValue(headers, headerName);
        if (sresult == null) {
            return defaultValue;
        }
        int result;
        try {
            result = Integer.parseInt(sresult);
        } catch (NumberFormatException e) {
            return defaultValue;
        }

        return result;
    }

}
