/*
 * Holds one customer order as a list of sub-orders whose last entry, when its status is "NEW", is
 * the editable cart that item, coupon and count methods work on. Server calls go through
 * SnappyRESTClient, and their callbacks merge the reply back into this same object with copy,
 * either fully or partially, before the caller's callback runs. Modifying methods only act while
 * orderStatus is UNPAID, and clean resets the object to a fresh unpaid order after payment or when
 * the server reports the order archived or completed. The object can cross process or activity
 * boundaries as a Parcelable, so the write and read orders must stay in step.
 */
package io.dalvimex.snappy.client.model.order;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.SnappyAddress;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.shoppingcart.CheckoutREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayResponseREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class OrderREST implements Parcelable {
    public static final String DELIVERY_STATUS_BELOW_MINIMUM = "BELOW_MINIMUM";

    /**
     * UNPAID is the only status in which items, coupons and the active sub-order may be changed;
     * see sanityCheckForModify and ensureActiveSubOrder.
     */
    public static final String ORDER_STATUS_UNPAID = "UNPAID";
    public static final String ORDER_STATUS_PAY_REQUEST = "PAY_REQUEST";
    /**
     * ARCHIVED and COMPLETED, when returned by getShoppingCartView, make the local order reset
     * itself rather than merge the reply.
     */
    public static final String ORDER_STATUS_ARCHIVED = "ARCHIVED";
    public static final String ORDER_STATUS_PAID = "PAID";
    public static final String ORDER_STATUS_COMPLETED = "COMPLETED";
    private static final String ANDROID_DEVICE_TYPE = "ANDROID";

    @SuppressWarnings("WeakerAccess")
    public enum ORDER_TYPE implements Parcelable {
        DELIVERY,
        PICKUP,
        DINE_IN,
        ORDER_AHEAD;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(ordinal());
        }

        public static final Parcelable.Creator<ORDER_TYPE> CREATOR = new Parcelable.Creator<ORDER_TYPE>() {
            public ORDER_TYPE createFromParcel(Parcel in) {
                // A stored int outside 0 to 3 makes this index throw
                // ArrayIndexOutOfBoundsException.
                return ORDER_TYPE.values()[in.readInt()];
            }

            public ORDER_TYPE[] newArray(int size) {
                return new ORDER_TYPE[size];
            }
        };
    }

    private Date createTime;
    private String customerId;
    private String storeId;
    /**
     * The last element is the active sub-order only if its status is "NEW"; earlier elements are
     * sub-orders already sent to the server.
     */
    private List<SubOrder> subOrderList = new ArrayList<>();

    public double subTotal = 0;

    private String orderId;
    private String displayId;
    private String billId;
    public String tableNo;
    private String server;
    /**
     * Starts as UNPAID so a new order accepts items straight away.
     */
    private String orderStatus = ORDER_STATUS_UNPAID;
    private boolean hasError = false;
    private ORDER_TYPE orderType = null;
    private String telephone;
    private SnappyAddress deliveryAddress;
    public String deliveryStatus = null;
    private String deliveryMessage;
    private String scheduledTime;
    private String customerName;
    public String deviceType = ANDROID_DEVICE_TYPE;
    private String deviceToken;
    public Date clientSaveTime;
    public String orderNotes;
    public Boolean includeCutlery;
    public String deliveryInstructions;

    public TimeSlotResponse validTimeSlots;

    public String couponCode;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null date is written as -1, and the reader turns any negative value back into null, so
        // a date before the epoch would also come back as null.
        out.writeLong(createTime == null ? -1 : createTime.getTime());
        out.writeLong(clientSaveTime == null ? -1 : clientSaveTime.getTime());
        out.writeString(customerId);
        out.writeString(storeId);
        out.writeTypedList(subOrderList);
        out.writeDouble(subTotal);
        out.writeString(orderId);
        out.writeString(displayId);
        out.writeString(billId);
        out.writeString(tableNo);
        out.writeString(server);
        out.writeString(orderStatus);
        out.writeByte((byte) (hasError ? 1 : 0));
        out.writeParcelable(orderType, flags);
        out.writeString(telephone);
        out.writeParcelable(deliveryAddress, flags);
        out.writeString(deliveryStatus);
        out.writeString(deliveryMessage);
        out.writeString(scheduledTime);
        out.writeString(customerName);
        out.writeString(deviceType);
        out.writeString(deviceToken);
        out.writeString(orderNotes);
        // Tri-state encoding for the nullable Boolean: 0 for null, 1 for true, 2 for false,
        // matching the decoding in the Parcel constructor.
        out.writeByte(
            (byte) (includeCutlery == null ? 0 : (includeCutlery ? 1 : 2)));
        out.writeString(deliveryInstructions);
        out.writeParcelable(validTimeSlots, flags);
        out.writeString(couponCode);
    }

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<OrderREST> CREATOR = new Parcelable.Creator<OrderREST>() {
        public OrderREST createFromParcel(Parcel in) {
            return new OrderREST(in);
        }

        public OrderREST[] newArray(int size) {
            return new OrderREST[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; moving or adding one on
     * only one side shifts every later value.
     */
    protected OrderREST(Parcel in) {
        long tempDate = in.readLong();
        createTime = tempDate >= 0 ? new Date(tempDate) : null;
        tempDate = in.readLong();
        clientSaveTime = tempDate >= 0 ? new Date(tempDate) : null;
        customerId = in.readString();
        storeId = in.readString();
        subOrderList = in.createTypedArrayList(SubOrder.CREATOR);
        subTotal = in.readDouble();
        orderId = in.readString();
        displayId = in.readString();
        billId = in.readString();
        tableNo = in.readString();
        server = in.readString();
        orderStatus = in.readString();
        hasError = in.readByte() != 0;
        orderType = in.readParcelable(ORDER_TYPE.class.getClassLoader());
        telephone = in.readString();
        deliveryAddress = in.readParcelable(SnappyAddress.class.getClassLoader());
        deliveryStatus = in.readString();
        deliveryMessage = in.readString();
        scheduledTime = in.readString();
        customerName = in.readString();
        deviceType = in.readString();
        deviceToken = in.readString();
        orderNotes = in.readString();
        // 0 = not set, 1 = true, anything else = false
        byte cutlery = in.readByte();
        includeCutlery = cutlery != 0 ? Boolean.valueOf(cutlery == 1) : null;
        deliveryInstructions = in.readString();
        validTimeSlots = in.readParcelable(TimeSlotResponse.class.getClassLoader());
        couponCode = in.readString();
    }

    public OrderREST() {
    }

    /**
     * A new order starts with one empty sub-order to collect items into, and no table number.
     */
    public OrderREST(String storeId, String customerId, String deviceToken) {
        this.storeId = storeId;
        this.customerId = customerId;

        subOrderList.add(new SubOrder());

        this.deviceToken = deviceToken;
        tableNo = null;
    }

    /**
     * Resets order content and server identity to an empty unpaid order with one new sub-order,
     * but leaves storeId, customerId, deviceType, deviceToken and clientSaveTime untouched so the
     * next order keeps the same store and customer.
     */
    private void clean() {
        subOrderList = new ArrayList<>();
        subOrderList.add(new SubOrder());
        createTime = null;

        subTotal = 0.0;
        orderId = null;
        displayId = null;
        billId = null;
        tableNo = null;
        server = null;
        orderStatus = ORDER_STATUS_UNPAID;
        hasError = false;
        orderType = null;
        deliveryAddress = null;
        telephone = null;
        customerName = null;
        deliveryStatus = null;
        deliveryMessage = null;
        scheduledTime = null;
        orderNotes = null;
        includeCutlery = null;
        deliveryInstructions = null;
        validTimeSlots = null;
        couponCode = null;
    }

    /*
        Asks the server for the last status of the order
     */
    public void updateFromServer(Context context, UserREST userREST, AsyncTaskCallback<OrderREST> callbackSuccess, AsyncTaskCallback<ErrorREST> callbackError) {
        // Without an orderId no request is made and the caller's error callback is called directly
        // with a locally built ErrorREST.
        if (orderId != null) {
            SnappyRESTClient.updateOrderFromServer(context, userREST, this, new AsyncTaskCallback<OrderREST>() {
                @Override
                public void onCallback(OrderREST parsedResponse) {
                    // A full copy, so server-side identity fields such as orderStatus and
                    // orderType also overwrite local ones; the success callback then gets this
                    // object, not the parsed reply.
                    copy(parsedResponse, false);
                    callbackSuccess.onCallback(OrderREST.this);
                }
            }, callbackError);
        } else {
            Log.e("Order", "Cannot update an order with no orderId");
            ErrorREST errorREST = new ErrorREST(null, "No order id available", 200);
            callbackError.onCallback(errorREST);
        }
    }

    /**
     * Copies server state into this order; with partial set, only content fields (totals,
     * sub-orders, contact and delivery data, notes, coupon) are taken, and ids, status, type,
     * table and schedule stay as they are locally.
     */
    public void copy(OrderREST o, boolean partial) {
        hasError = o.hasError;
        subTotal = o.subTotal;

        // The list object itself is assigned, not copied, so after this call both orders hold the
        // same list.
        subOrderList = o.subOrderList;
        telephone = o.telephone;
        customerName = o.customerName;
        deliveryStatus = o.deliveryStatus;
        deliveryAddress = o.deliveryAddress;
        deliveryMessage = o.deliveryMessage;
        orderNotes = o.orderNotes;
        includeCutlery = o.includeCutlery;
        deliveryInstructions = o.deliveryInstructions;
        validTimeSlots = o.validTimeSlots;
        couponCode = o.couponCode;

        if (!partial) {
            customerId = o.customerId;
            storeId = o.storeId;
            createTime = o.createTime;

            orderId = o.orderId;
            displayId = o.displayId;
            billId = o.billId;
            tableNo = o.tableNo;
            server = o.server;
            orderStatus = o.orderStatus;
            orderType = o.orderType;
            scheduledTime = o.scheduledTime;
        }
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Falls back to orderId unless the store is given, has useDisplayId on and displayId is
     * non-empty; for example a null store always yields orderId.
     */
    public String getDisplayId(StoreREST store) {
        if (store != null && store.settings.orderSettings.useDisplayId && !TextUtils.isEmpty(displayId)) {
            return displayId;
        } else {
            return orderId;
        }
    }

    /**
     * Does nothing unless the order is UNPAID; given a sub-order, it appends it when there is no
     * active one, or swaps it in for the current last element when replace is true; given null, it
     * only appends a new SubOrder when no active one exists.
     */
    public void ensureActiveSubOrder(SubOrder nextActiveSubOrder, boolean replace) {
        if (!ORDER_STATUS_UNPAID.equals(orderStatus)) return;

        SubOrder activeSubOrder = getActiveSubOrder();

        if (nextActiveSubOrder != null) {
            if (activeSubOrder == null) {
                subOrderList.add(nextActiveSubOrder);
            } else {
                if (replace) {
                    // The active sub-order is by definition the last element, so removing index
                    // size-1 removes exactly the one being replaced.
                    subOrderList.remove(subOrderList.size() - 1);
                    subOrderList.add(nextActiveSubOrder);
                }
            }
        } else {
            if (activeSubOrder == null) {
                subOrderList.add(new SubOrder());
            }
        }
    }

    /*
    This function should use with upmost care
    Make sure the current active Sub Order is safe
     */
    private SubOrder ensureActiveSubOrder() {
        SubOrder activeSubOrder = getActiveSubOrder();
        if (activeSubOrder == null) {
            activeSubOrder = new SubOrder();
            subOrderList.add(activeSubOrder);
        }
        return activeSubOrder;
    }

    /**
     * Returns the last sub-order only when its status is "NEW"; an empty list or a last sub-order
     * in any other status gives null.
     */
    public SubOrder getActiveSubOrder() {
        if (subOrderList.isEmpty()) return null;

        SubOrder s = subOrderList.get(subOrderList.size() - 1);

        if ("NEW".equals(s.orderStatus)) {
            return s;
        } else {
            return null;
        }
    }

    public void getShoppingCartView(Activity activity, AsyncTaskCallback<OrderREST> callbackSuccess, AsyncTaskCallback<ErrorREST> callbackError, AsyncTaskCallback<OrderREST> callBackCompleted) {
        SnappyRESTClient.getShoppingCartView(activity, this, parsedResponse -> {
            // Taken before any merge, so it is the locally held cart, whose unsent items must
            // survive whatever the server returns.
            SubOrder activeSubOrder = getActiveSubOrder();
            if (ORDER_STATUS_ARCHIVED.equals(parsedResponse.orderStatus) || ORDER_STATUS_COMPLETED.equals(parsedResponse.orderStatus)) {
                String customerIdTemp = customerId;
                // The server has closed the order, so the object restarts as a new order and the
                // unsent local items are moved into its fresh sub-order.
                clean();
                customerId = customerIdTemp;

                if (activeSubOrder != null) {
                    ensureActiveSubOrder().orderItemList.addAll(activeSubOrder.orderItemList);
                }
                callBackCompleted.onCallback(OrderREST.this);
            } else {
                // Partial copy keeps local ids, status and type while taking the server's
                // sub-orders and totals.
                copy(parsedResponse, true);
                // With replace false, the local cart is re-attached only when the server's
                // sub-order list has no "NEW" last entry, so a server-side active sub-order wins.
                ensureActiveSubOrder(activeSubOrder, false);

                callbackSuccess.onCallback(OrderREST.this);
            }

        }, callbackError);
    }

    public void getCheckoutView(Context activity, SnappyRequestCallback<CheckoutREST> callback) {
        SnappyRESTClient.getBillView(activity, this, callback);
    }

    public void payOrder(final Context context, PayREST payREST, SnappyRequestCallback<PayResponseREST> callback) {
        SnappyRESTClient.payOrder(context, payREST, new SnappyRequestCallback<PayResponseREST>() {
            @Override
            public void onSuccess(PayResponseREST parsedResponse, Header[] headers, int httpStatus) {
                // The local order is cleared and the stored order id removed before the caller
                // hears of success; on error the order is left as it was.
                completeOrder(context);
                callback.onSuccess(parsedResponse, headers, httpStatus);
            }

            @Override
            public void onError(ErrorREST errorObject) {
                callback.onError(errorObject);
            }
        });
    }

    public void submitOrder(Activity activity, final AsyncTaskCallback<OrderREST> callbackSuccess, AsyncTaskCallback<ErrorREST> callbackError) {
        getTableNo();

        // On success all server fields are copied, then a fresh sub-order is added if the reply
        // has no active one so the customer can keep ordering.
        SnappyRESTClient.submitDineInOrder(activity, this, new AsyncTaskCallback<OrderREST>() {
            @Override
            public void onCallback(OrderREST parsedResponse) {
                copy(parsedResponse, false);

                // With no customer account the order id is saved per store in preferences, which
                // completeOrder later clears by setting it to null.
                if (customerId == null) {
                    PreferenceUtils.setOrderId(activity, storeId, orderId);
                }

                ensureActiveSubOrder(null, false);

                // The callback receives the server's parsed object, which after copy shares its
                // sub-order list with this order.
                callbackSuccess.onCallback(parsedResponse);
            }
        }, callbackError);
    }

    public void completeOrder(Context context) {
        PreferenceUtils.setOrderId(context, storeId, null);
        clean();
    }

    public boolean isPickup() {
        return orderType == ORDER_TYPE.PICKUP;
    }

    public boolean isDelivery() {
        return orderType == ORDER_TYPE.DELIVERY;
    }

    /**
     * True for both PICKUP and DELIVERY; DINE_IN, ORDER_AHEAD and null give false.
     */
    public boolean isTakeout() {
        return orderType == ORDER_TYPE.PICKUP || orderType == ORDER_TYPE.DELIVERY;
    }

    /**
     * Silently ignores the call if the order is not UNPAID or there is no "NEW" last sub-order.
     */
    public void addOrderItem(OrderItem orderItem) {
        if (!sanityCheckForModify("add")) return;

        SubOrder s = getActiveSubOrder();
        if (s == null) return;

        boolean foundItem = false;
        for (OrderItem oi : s.orderItemList) {
            // An item equal to one already in the cart adds its quantity to the first match
            // instead of a new line, e.g. adding 2 of an equal item to a line of 1 gives one line
            // of 3.
            if (oi.equals(orderItem)) {
                foundItem = true;
                oi.addQuantity(orderItem.getQuantity());
                break;
            }
        }

        if (!foundItem) {
            s.orderItemList.add(orderItem);
        }
    }

    public void addCoupon(OrderCouponItem coupon) {
        if (!sanityCheckForModify("add")) return;

        SubOrder s = getActiveSubOrder();
        if (s == null) return;

        s.addCoupon(coupon);
    }

    /**
     * Unlike addOrderItem, no merging is done, so equal items end up as separate lines.
     */
    public void addOrderItems(Collection<OrderItem> orderItems) {
        if (!sanityCheckForModify("add")) return;

        SubOrder s = getActiveSubOrder();
        if (s == null) return;

        s.orderItemList.addAll(orderItems);
    }

    /**
     * Returns false and logs an error for any status other than UNPAID; functionName only fills in
     * the log text.
     */
    private boolean sanityCheckForModify(String functionName) {
        if (!ORDER_STATUS_UNPAID.equals(orderStatus)) {
            Log.e("Order", "Attempting to " + functionName + " to readonly order. Should start a new order");
            return false;
        }

        return true;
    }

    public void setDeliveryAddress(SnappyAddress deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setScheduledTime(String scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public String getTableNo() {
        // Treats an empty table number the same as no table number.
        return TextUtils.isEmpty(tableNo) ? null : tableNo;
    }

    /**
     * A dine-in order that already has a server id and at least one counted item is locked; for
     * example a DINE_IN order with orderId set and a count of 2 cannot change its table.
     */
    private boolean canChangeOrder() {
        if (orderType == ORDER_TYPE.DINE_IN && !TextUtils.isEmpty(orderId) && getItemCount() != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ignored when canChangeOrder is false; a non-null table number also switches the order type
     * to DINE_IN.
     */
    public void setTableNumberManually(String tableNo) {
        if (!canChangeOrder()) {
            return;
        }

        if (tableNo != null) {
            setOrderType(ORDER_TYPE.DINE_IN);
        }
        // if tableNo is null, we need to also set tableNo, but don't change order type
        this.tableNo = tableNo;
    }

    /**
     * Returns true or throws an Exception whose message is the localized reason; a null sale type,
     * a null order type, or an unlisted sale type always passes.
     */
    public boolean canAdd(Context context, MenuItem.SALE_TYPE saleType) throws Exception {
        if (saleType == null) return true;
        ORDER_TYPE orderType = getOrderType();
        if (orderType == null) return true;

        switch (saleType) {
            case PICKUP:
                if (orderType == ORDER_TYPE.PICKUP) {
                    return true;
                } else {
                    throw new Exception(context.getString(R.string.pickup_only));
                }

            case DELIVERY:
                if (orderType == ORDER_TYPE.DELIVERY) {
                    return true;
                } else {
                    throw new Exception(context.getString(R.string.delivery_only));
                }

            case DINE_IN:
                // ORDER_AHEAD counts as dine-in here and in the combined cases below.
                if (orderType == ORDER_TYPE.DINE_IN || orderType == ORDER_TYPE.ORDER_AHEAD) {
                    return true;
                } else {
                    throw new Exception(context.getString(R.string.dine_in_only));
                }

            case DELIVERY_DINE_IN:
                if (orderType == ORDER_TYPE.DELIVERY || orderType == ORDER_TYPE.DINE_IN || orderType == ORDER_TYPE.ORDER_AHEAD) {
                    return true;
                } else {
                    throw new Exception(context.getString(R.string.not_for_pickup));
                }

            case TAKE_OUT:
                // For example a TAKE_OUT item on a DINE_IN order falls through to the
                // not_for_dine_in message.
                if (orderType == ORDER_TYPE.DELIVERY || orderType == ORDER_TYPE.PICKUP) {
                    return true;
                } else {
                    throw new Exception(context.getString(R.string.not_for_dine_in));
                }

            case PICKUP_DINE_IN:
                if (orderType == ORDER_TYPE.DINE_IN || orderType == ORDER_TYPE.PICKUP || orderType == ORDER_TYPE.ORDER_AHEAD) {
                    return true;
                } else {
                    throw new Exception(context.getString(R.string.not_for_delivery));
                }

            default:
                return true;
        }
    }

    /**
     * Scans sub-orders in list order, whatever their status, and returns the first coupon of the
     * first one that has any.
     */
    public OrderCouponItem getCoupon() {
        for (SubOrder subOrder : subOrderList) {
            if (!subOrder.coupons.isEmpty()) {
                return subOrder.coupons.get(0);
            }
        }

        return null;
    }

    /**
     * Returns the live list, so changes made through it affect this order directly.
     */
    public List<SubOrder> getSubOrderList() {
        return subOrderList;
    }

    public void setOrderType(ORDER_TYPE orderType) {
        this.orderType = orderType;
    }

    public ORDER_TYPE getOrderType() {
        return orderType;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getStoreId() {
        return storeId;
    }

    /**
     * Removes only the first item in the active sub-order whose uuid matches and returns its
     * former index, or -1 if there is no active sub-order or no match; uuidString must not be null
     * since equals is called on it.
     */
    public int removeItemWithUuid(String uuidString) {
        SubOrder activeSubOrder = getActiveSubOrder();

        if (activeSubOrder == null) return -1;

        for (int i = 0; i < activeSubOrder.orderItemList.size(); i++) {
            if (uuidString.equals(activeSubOrder.getOrderItems().get(i).getUuid())) {
                activeSubOrder.orderItemList.remove(i);
                return i;
            }
        }

        return -1;
    }

    public boolean hasError() {
        return hasError;
    }

    /**
     * Sums quantities, not lines, across all non-cancelled sub-orders, with no check of each
     * item's own status; e.g. quantities 2 and 1 of the same code give 3.
     */
    public int getCountOfItem(String itemCode) {
        int count = 0;

        for (SubOrder subOrder : subOrderList) {
            if (!"CANCELLED".equals(subOrder.getOrderStatus())) {
                for (OrderItem item : subOrder.getOrderItems()) {
                    if (itemCode.equals(item.getCode())) {
                        count += item.getQuantity();
                    }
                }
            }
        }

        return count;
    }

    /**
     * Same sum as getCountOfItem but restricted to the active sub-order, returning 0 when there is
     * none.
     */
    public int getCountOfItemInNew(String itemCode) {
        SubOrder subOrder = getActiveSubOrder();
        if (subOrder == null) {
            return 0;
        }

        int count = 0;

        for (OrderItem item : subOrder.getOrderItems()) {
            if (itemCode.equals(item.getCode())) {
                count += item.getQuantity();
            }
        }

        return count;
    }

    /**
     * Counts coupon quantities, non-cancelled item quantities and redemption quantities over
     * non-cancelled sub-orders; e.g. one coupon of quantity 1, an item of quantity 2 and a
     * cancelled item of quantity 3 give 3.
     */
    public int getItemCount() {
        int count = 0;

        for (SubOrder subOrder : subOrderList) {
            if (!"CANCELLED".equals(subOrder.getOrderStatus())) {
                for (OrderCouponItem couponItem : subOrder.coupons) {
                    count += couponItem.getQuantity();
                }

                for (OrderItem orderItem : subOrder.getOrderItems()) {
                    if (orderItem.status != OrderItem.ORDER_ITEM_STATUS.CANCELLED) {
                        count += orderItem.getQuantity();
                    }
                }

                for (OrderRedemptionItem redemptionItem : subOrder.redemptionItems) {
                    // Redemptions without an attached order item are skipped rather than counted.
                    if (redemptionItem != null && redemptionItem.orderItem != null && redemptionItem.orderItem.status != OrderItem.ORDER_ITEM_STATUS.CANCELLED) {
                        count += redemptionItem.qty;
                    }
                }
            }
        }

        return count;
    }

    public boolean contains(String code) {
        return getCountOfItem(code) > 0;
    }

    public String getDeliveryMessage() {
        return deliveryMessage;
    }

    /**
     * Walks the active sub-order from the end, so the most recently added matching line is the one
     * reduced by one, or removed when its quantity is 1 or less; returns true once a match is
     * handled.
     */
    public boolean deleteLastItem(MenuItem menuItem) {
        SubOrder subOrder = getActiveSubOrder();
        if (subOrder != null) {
            for (int i = subOrder.getOrderItems().size() - 1; i >= 0; i--) {
                OrderItem orderItem = subOrder.getOrderItems().get(i);
                if (menuItem.code.equals(orderItem.getCode())) {
                    int qty = orderItem.getQuantity();
                    if (qty > 1) {
                        orderItem.setQuantity(qty - 1);
                    } else {
                        subOrder.getOrderItems().remove(i);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts matching lines, not quantities, so a single line of quantity 5 gives false while two
     * lines of quantity 1 give true.
     */
    public boolean hasMultipleItemsInNewSubOrder(MenuItem menuItem) {
        SubOrder subOrder = getActiveSubOrder();
        if (subOrder != null) {
            int count = 0;

            for (int i = subOrder.getOrderItems().size() - 1; i >= 0; i--) {
                OrderItem orderItem = subOrder.getOrderItems().get(i);
                if (menuItem.code.equals(orderItem.getCode())) {
                    count++;
                }
            }

            if (count > 1) {
                return true;
            }
        }

        return false;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    /**
     * Clears every coupon in the active sub-order only; coupons in earlier sub-orders stay, and
     * false means nothing was removed.
     */
    public boolean removeCoupon() {
        SubOrder activeSubOrder = getActiveSubOrder();
        if (activeSubOrder != null && !activeSubOrder.coupons.isEmpty()) {
            activeSubOrder.coupons.clear();
            return true;
        }

        return false;
    }

    /**
     * Looks only at the active sub-order, unlike getCoupon, which also finds coupons in sub-orders
     * already sent.
     */
    public boolean hasNewCoupon() {
        SubOrder activeSubOrder = getActiveSubOrder();
        if (activeSubOrder != null) {
            return !activeSubOrder.coupons.isEmpty();
        }

        return false;
    }
}
