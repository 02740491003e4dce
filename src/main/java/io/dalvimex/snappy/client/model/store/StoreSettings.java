/*
 * Holds a store's configuration as a tree of nested settings objects and lets the whole tree move
 * between Android components as a Parcel. Each nested class carries its own Parcelable encoding,
 * and StoreSettings writes and reads them as parcelable children in a fixed sequence, so every
 * constructor that takes a Parcel must read fields in exactly the order its writeToParcel writes
 * them. OrderSettings also answers payment-method questions per order type from a private map of
 * tokens. Off-hour checkout is decided from two flags.
 */
package io.dalvimex.snappy.client.model.store;

import android.os.Parcel;
import android.os.Parcelable;

import io.dalvimex.snappy.client.model.Translation;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.ScheduleREST;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreSettings implements Parcelable {

    /**
     * A new StoreSettings starts with a non-null instance of each nested settings class, so
     * callers can read nested fields without null checks; the top-level tips list is the exception
     * and starts null.
     */
    public ReservationSettings reservationSettings = new ReservationSettings();
    public DeliverySettings deliverySettings = new DeliverySettings();
    public PickupSettings pickupSettings = new PickupSettings();
    /**
     * Starts null, unlike the empty tip lists that PickupSettings and DeliverySettings create.
     */
    public List<Tip> tips = null;
    public CPSettings cpSettings = new CPSettings();
    public OrderSettings orderSettings = new OrderSettings();
    public RWASettings rwaSettings = new RWASettings();
    public RewardsSettings rewardsSettings = new RewardsSettings();
    public MembershipSettings membershipSettings = new MembershipSettings();
    /**
     * Default provider name used until something assigns another value.
     */
    public String paymentProvider = "STRIPE";

    public MemoryFlags memoryFlags = new MemoryFlags();

    public static class MemoryFlags implements Parcelable {

        public boolean hasGlobalPaymentSettings = false;

        public MemoryFlags() {

        }

        protected MemoryFlags(Parcel in) {
            // Any non-zero byte reads back as true; the writer only emits 1 or 0.
            hasGlobalPaymentSettings = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (hasGlobalPaymentSettings ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MemoryFlags> CREATOR = new Creator<MemoryFlags>() {
            @Override
            public MemoryFlags createFromParcel(Parcel in) {
                return new MemoryFlags(in);
            }

            @Override
            public MemoryFlags[] newArray(int size) {
                return new MemoryFlags[size];
            }
        };
    }

    public static class RewardsSettings implements Parcelable {

        public boolean cpSharingRewards = false;
        public String sharingMessage = null;
        public String sharingTitle = null;
        public String sharedMessage = null;
        public String sharingImage = null;
        public boolean overlayQRForWeChat = false;
        /**
         * Plain defaults for a new instance; the parcel constructor replaces all three with
         * whatever doubles were written.
         */
        public double overlayQRPercent = 0.5;
        public double overlayXPercent = -1.0;
        public double overlayYPercent = -1.0;

        public RewardsSettings() {

        }

        /**
         * Reads the four strings in the same order writeToParcel writes them, between the two flag
         * bytes; swapping any pair would silently exchange text fields.
         */
        protected RewardsSettings(Parcel in) {
            cpSharingRewards = in.readByte() != 0;
            sharingMessage = in.readString();
            sharingTitle = in.readString();
            sharedMessage = in.readString();
            sharingImage = in.readString();
            overlayQRForWeChat = in.readByte() != 0;
            overlayQRPercent = in.readDouble();
            overlayXPercent = in.readDouble();
            overlayYPercent = in.readDouble();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (cpSharingRewards ? 1 : 0));
            dest.writeString(sharingMessage);
            dest.writeString(sharingTitle);
            dest.writeString(sharedMessage);
            dest.writeString(sharingImage);
            dest.writeByte((byte) (overlayQRForWeChat ? 1 : 0));
            dest.writeDouble(overlayQRPercent);
            dest.writeDouble(overlayXPercent);
            dest.writeDouble(overlayYPercent);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<RewardsSettings> CREATOR = new Creator<RewardsSettings>() {
            @Override
            public RewardsSettings createFromParcel(Parcel in) {
                return new RewardsSettings(in);
            }

            @Override
            public RewardsSettings[] newArray(int size) {
                return new RewardsSettings[size];
            }
        };
    }

    public static class MembershipSettings implements Parcelable {
        /**
         * Amounts are kept as whole cents in Long values, so no floating-point rounding enters
         * preset deposit amounts.
         */
        public List<Long> presetAmountsInCents = null;
        public boolean allowCustomizedDepositAmount = false;

        protected MembershipSettings(Parcel in) {
            // readList appends into an existing list, so a fresh ArrayList is created first; the
            // null class loader is enough for boxed Long values.
            presetAmountsInCents = new ArrayList();
            in.readList(presetAmountsInCents, null);
            allowCustomizedDepositAmount = in.readByte() != 0;
        }

        public MembershipSettings() {
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must stay first so the parcel constructor finds the list before the flag byte.
            dest.writeList(presetAmountsInCents);
            dest.writeByte((byte) (allowCustomizedDepositAmount ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MembershipSettings> CREATOR = new Creator<MembershipSettings>() {
            @Override
            public MembershipSettings createFromParcel(Parcel in) {
                return new MembershipSettings(in);
            }

            @Override
            public MembershipSettings[] newArray(int size) {
                return new MembershipSettings[size];
            }
        };
    }

    public static class RWASettings implements Parcelable {

        public String giftcardCustomImage = null;

        /**
         * Only one nullable string, read back as written.
         */
        protected RWASettings(Parcel in) {
            giftcardCustomImage = in.readString();
        }

        public RWASettings() {

        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(giftcardCustomImage);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<RWASettings> CREATOR = new Creator<RWASettings>() {
            @Override
            public RWASettings createFromParcel(Parcel in) {
                return new RWASettings(in);
            }

            @Override
            public RWASettings[] newArray(int size) {
                return new RWASettings[size];
            }
        };
    }

    /**
     * Order-related switches, plus the payment map that the *PaySupported methods query; the map
     * can only be filled through the parcel constructor, since it is private and no setter is
     * shown.
     */
    public static class OrderSettings implements Parcelable {

        public boolean dineInSingleOrder = false;
        public int scheduledOrderTimeLimitInHours;
        public int scheduledDeliveryTimeLimitInHours;
        /**
         * Keys are either "ALL" or an ORDER_TYPE name; values are payment tokens such as "ONLINE",
         * "OFFLINE", "MEMBERSHIP", "APPLEPAY", "WECHAT" or "GOOGLE". A new instance starts with an
         * empty map, so every query below returns false until a parcel supplies entries.
         */
        private Map<String, List<String>> paymentSettings = new HashMap<>();
        public boolean allowOffHourPickup = false;
        public boolean allowOffHourDelivery = false;
        public int estimatedPickupTimeInMinutes;
        public boolean cutleryOption;
        public boolean allowPickupTips = false;
        public OrderBonus orderBonus = new OrderBonus();
        public ScheduleREST averagePreparationTimes = null;
        public boolean disableSpecialRequestforItem = false;
        public long onlinePickupDisabledUntil = 0L;
        public long onlineDeliveryDisabledUntil = 0L;
        public boolean useDisplayId = false;

        /**
         * Field order mirrors writeToParcel exactly, including the payment map sitting between
         * disableSpecialRequestforItem and the two disabled-until longs.
         */
        protected OrderSettings(Parcel in) {
            dineInSingleOrder = in.readByte() != 0;
            scheduledOrderTimeLimitInHours = in.readInt();
            scheduledDeliveryTimeLimitInHours = in.readInt();
            allowOffHourPickup = in.readByte() != 0;
            allowOffHourDelivery = in.readByte() != 0;
            estimatedPickupTimeInMinutes = in.readInt();
            cutleryOption = in.readByte() != 0;
            allowPickupTips = in.readByte() != 0;
            // May yield null if a null OrderBonus was written, replacing the non-null default.
            orderBonus = in.readParcelable(OrderBonus.class.getClassLoader());
            averagePreparationTimes = in.readParcelable(ScheduleREST.class.getClassLoader());
            disableSpecialRequestforItem = in.readByte() != 0;

            // Decodes the map as a count, then per entry a key, a list size and that many strings;
            // an entry written with size 0 comes back as an empty list, never null.
            int paymentSize = in.readInt();
            for (int i=0; i<paymentSize; i++) {
                String key = in.readString();
                int listSize = in.readInt();
                List<String> value = new ArrayList<>();
                // The list is put into the map before it is filled; this works because the map
                // holds the same list reference that the loop below fills.
                paymentSettings.put(key, value);
                for (int j=0; j<listSize; j++) {
                    value.add(in.readString());
                }
            }
            onlinePickupDisabledUntil = in.readLong();
            onlineDeliveryDisabledUntil = in.readLong();
            useDisplayId = in.readByte() != 0;
        }

        public OrderSettings() {

        }

        /**
         * Returns true if "ALL" lists ONLINE; otherwise only the entry named after the order type
         * decides. Example: ALL=[OFFLINE], DELIVERY=[ONLINE] gives true for DELIVERY and false for
         * PICKUP, which has no entry.
         */
        public boolean onlinePaySupported(OrderREST.ORDER_TYPE type) {
            List<String> value = paymentSettings.get("ALL");
            if (value != null) {
                if (value.contains("ONLINE")) {
                    return true;
                }
            }

            // With no order type, only the "ALL" entry can grant support.
            if (type == null) {
                return false;
            }

            // A missing or empty per-type list means unsupported.
            value = paymentSettings.get(type.name());
            if (value != null) {
                if (value.contains("ONLINE")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Same lookup as onlinePaySupported, testing for the OFFLINE token instead.
         */
        public boolean offlinePaySupported(OrderREST.ORDER_TYPE type) {
            List<String> value = paymentSettings.get("ALL");
            if (value != null) {
                if (value.contains("OFFLINE")) {
                    return true;
                }
            }

            if (type == null) {
                return false;
            }

            value = paymentSettings.get(type.name());
            if (value != null) {
                if (value.contains("OFFLINE")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Same two-step lookup, testing for MEMBERSHIP.
         */
        public boolean membershipPaySupported(OrderREST.ORDER_TYPE type) {
            List<String> value = paymentSettings.get("ALL");
            if (value != null) {
                if (value.contains("MEMBERSHIP")) {
                    return true;
                }
            }

            if (type == null) {
                return false;
            }

            value = paymentSettings.get(type.name());
            if (value != null) {
                if (value.contains("MEMBERSHIP")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Unlike the plain checks, a non-empty "ALL" list settles the answer alone, and per-type
         * entries are ignored. Example: ALL=[OFFLINE] gives true for any type; ALL=[OFFLINE,
         * ONLINE] gives false even if PICKUP=[OFFLINE].
         */
        public boolean onlyOfflinePaySupported(OrderREST.ORDER_TYPE type) {
            List<String> onlyOffline;

            List<String> all = paymentSettings.get("ALL");
            if (all != null && !all.isEmpty()) {
                // Exclusivity means OFFLINE is present and the list has exactly one element; a
                // duplicate such as [OFFLINE, OFFLINE] has size 2 and returns false.
                if (!all.contains("OFFLINE")) {
                    return false;
                } else if (all.size() == 1) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Reached only when "ALL" is missing or empty; then the per-type list must be
                // exactly one OFFLINE token, and a null type gives false.
                if (type != null) {
                    onlyOffline = paymentSettings.get(type.name());
                    if (onlyOffline != null && !onlyOffline.isEmpty()) {
                        if (!onlyOffline.contains("OFFLINE")) {
                            return false;
                        } else if (onlyOffline.size() == 1) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        /**
         * Mirror of onlyOfflinePaySupported for ONLINE: a non-empty "ALL" list decides alone,
         * otherwise the per-type list must hold exactly one ONLINE token.
         */
        public boolean onlyOnlinePaySupported(OrderREST.ORDER_TYPE type) {
            List<String> onlyonline;

            List<String> all = paymentSettings.get("ALL");
            if (all != null && !all.isEmpty()) {
                if (!all.contains("ONLINE")) {
                    return false;
                } else if (all.size() == 1) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (type != null) {
                    onlyonline = paymentSettings.get(type.name());
                    if (onlyonline != null && !onlyonline.isEmpty()) {
                        if (!onlyonline.contains("ONLINE")) {
                            return false;
                        } else if (onlyonline.size() == 1) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        /**
         * Counts ONLINE and the three wallet tokens as in-app payment; any one of them in "ALL" is
         * enough, otherwise the per-type list is checked the same way.
         */
        public boolean inAppPaySupported(OrderREST.ORDER_TYPE type) {
            List<String> value = paymentSettings.get("ALL");
            if (value != null) {
                if (value.contains("ONLINE") || value.contains("APPLEPAY") || value.contains("WECHAT") || value.contains("GOOGLE")) {
                    return true;
                }
            }

            if (type == null) {
                return false;
            }

            value = paymentSettings.get(type.name());
            if (value != null) {
                if (value.contains("ONLINE") || value.contains("APPLEPAY") || value.contains("WECHAT") || value.contains("GOOGLE")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * A null type asks whether any off-hour checkout is allowed, so either flag suffices.
         * PICKUP and DELIVERY each map to their own flag, and any other order type returns false.
         */
        public boolean offHourCheckoutSupported(OrderREST.ORDER_TYPE type) {
            if (type == null && (allowOffHourPickup || allowOffHourDelivery)) {
                return true;
            }

            // Reached with a null type only when both flags are false, in which case neither
            // branch matches and the result is false.
            if (type == OrderREST.ORDER_TYPE.PICKUP && allowOffHourPickup) {
                return true;
            } else if (type == OrderREST.ORDER_TYPE.DELIVERY && allowOffHourDelivery) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Any field added here must be read at the same position in the parcel constructor, or
         * every later field is decoded from the wrong bytes.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (dineInSingleOrder ? 1 : 0));
            dest.writeInt(scheduledOrderTimeLimitInHours);
            dest.writeInt(scheduledDeliveryTimeLimitInHours);
            dest.writeByte((byte) (allowOffHourPickup ? 1 : 0));
            dest.writeByte((byte) (allowOffHourDelivery ? 1 : 0));
            dest.writeInt(estimatedPickupTimeInMinutes);
            dest.writeByte((byte) (cutleryOption ? 1 : 0));
            dest.writeByte((byte) (allowPickupTips ? 1 : 0));
            dest.writeParcelable(orderBonus, flags);
            dest.writeParcelable(averagePreparationTimes, flags);
            dest.writeByte((byte) (disableSpecialRequestforItem ? 1 : 0));

            // Writes the entry count first so the reader knows how many key/list groups follow;
            // HashMap iteration order does not matter since keys travel with their lists.
            dest.writeInt(paymentSettings.size());
            for (Map.Entry<String, List<String>> entry: paymentSettings.entrySet()) {
                dest.writeString(entry.getKey());
                List<String> value = entry.getValue();
                // A null value list is written as size 0, so after a round trip it becomes an
                // empty list; every query treats that the same as a missing entry.
                if (value != null && !value.isEmpty()) {
                    dest.writeInt(value.size());
                    for (String str: value) {
                        dest.writeString(str);
                    }
                } else {
                    dest.writeInt(0);
                }
            }

            // These longs follow the map in the stream, so the map must be fully written before
            // them.
            dest.writeLong(onlinePickupDisabledUntil);
            dest.writeLong(onlineDeliveryDisabledUntil);
            dest.writeByte((byte) (useDisplayId ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Used by the readParcelable call in StoreSettings to rebuild this object through the
         * protected parcel constructor.
         */
        public static final Creator<OrderSettings> CREATOR = new Creator<OrderSettings>() {
            @Override
            public OrderSettings createFromParcel(Parcel in) {
                return new OrderSettings(in);
            }

            @Override
            public OrderSettings[] newArray(int size) {
                return new OrderSettings[size];
            }
        };

        /**
         * Wraps one optional Translation, passed through the parcel as a parcelable child that may
         * be null.
         */
        public static class OrderBonus implements Parcelable {
            public Translation lossMessage = null;

            protected OrderBonus(Parcel in) {
                lossMessage = in.readParcelable(Translation.class.getClassLoader());
            }

            public OrderBonus() {

            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeParcelable(lossMessage, flags);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public static final Creator<OrderBonus> CREATOR = new Creator<OrderBonus>() {
                @Override
                public OrderBonus createFromParcel(Parcel in) {
                    return new OrderBonus(in);
                }

                @Override
                public OrderBonus[] newArray(int size) {
                    return new OrderBonus[size];
                }
            };
        }
    }

    public static class CPSettings implements Parcelable {

        public boolean showCategoryNameInCart = false;
        public boolean hideReservationExtraRequest = false;
        public boolean showCouponInMenu = false;
        public boolean allowTags = false;
        public Translation checkoutDisclaimer = null;
        public Translation tagTitle = null;
        public String contactEmail = null;
        public boolean skipCheckout = false;
        /**
         * Delivery and pickup start enabled, unlike the other flags here, which start false.
         */
        public boolean deliveryEnabled = true;
        public boolean pickupEnabled = true;

        protected CPSettings(Parcel in) {
            showCategoryNameInCart = in.readByte() != 0;
            hideReservationExtraRequest = in.readByte() != 0;
            showCouponInMenu = in.readByte() != 0;
            allowTags = in.readByte() != 0;
            // Both Translation fields are nullable; readParcelable returns null when null was
            // written.
            checkoutDisclaimer = in.readParcelable(Translation.class.getClassLoader());
            tagTitle = in.readParcelable(Translation.class.getClassLoader());
            contactEmail = in.readString();
            skipCheckout = in.readByte() != 0;
            deliveryEnabled = in.readByte() != 0;
            pickupEnabled = in.readByte() != 0;
        }

        public CPSettings() {

        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (showCategoryNameInCart ? 1 : 0));
            dest.writeByte((byte) (hideReservationExtraRequest ? 1 : 0));
            dest.writeByte((byte) (showCouponInMenu ? 1 : 0));
            dest.writeByte((byte) (allowTags ? 1 : 0));
            dest.writeParcelable(checkoutDisclaimer, flags);
            dest.writeParcelable(tagTitle, flags);
            dest.writeString(contactEmail);
            dest.writeByte((byte) (skipCheckout ? 1 : 0));
            dest.writeByte((byte) (deliveryEnabled ? 1 : 0));
            dest.writeByte((byte) (pickupEnabled ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<CPSettings> CREATOR = new Creator<CPSettings>() {
            @Override
            public CPSettings createFromParcel(Parcel in) {
                return new CPSettings(in);
            }

            @Override
            public CPSettings[] newArray(int size) {
                return new CPSettings[size];
            }
        };
    }

    /**
     * Pickup tips, encoded with the Tip CREATOR as a typed list.
     */
    public static class PickupSettings implements Parcelable {

        public List<Tip> tips = new ArrayList<>();

        protected PickupSettings(Parcel in) {
            // createTypedArrayList returns null if a null list was written, so a caller that sets
            // tips to null gets null back instead of the empty default.
            tips = in.createTypedArrayList(Tip.CREATOR);
        }

        public PickupSettings() {

        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(tips);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PickupSettings> CREATOR = new Creator<PickupSettings>() {
            @Override
            public PickupSettings createFromParcel(Parcel in) {
                return new PickupSettings(in);
            }

            @Override
            public PickupSettings[] newArray(int size) {
                return new PickupSettings[size];
            }
        };
    }

    /**
     * Delivery addresses, provider name and delivery tips, encoded in a fixed order of string
     * list, string, typed list and flag byte.
     */
    public static class DeliverySettings implements Parcelable {

        public List<String> deliveryAddresses = new ArrayList<>();
        public String currentDeliveryProvider = null;
        public List<Tip> tips = new ArrayList<>();
        public boolean enableTipForStore = false;

        protected DeliverySettings(Parcel in) {
            // Reading must follow the write order in writeToParcel; a null address list written
            // there comes back null here.
            deliveryAddresses = in.createStringArrayList();
            currentDeliveryProvider = in.readString();
            tips = in.createTypedArrayList(Tip.CREATOR);
            enableTipForStore = in.readByte() != 0;
        }

        public DeliverySettings() {

        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(deliveryAddresses);
            dest.writeString(currentDeliveryProvider);
            dest.writeTypedList(tips);
            dest.writeByte((byte) (enableTipForStore ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<DeliverySettings> CREATOR = new Creator<DeliverySettings>() {
            @Override
            public DeliverySettings createFromParcel(Parcel in) {
                return new DeliverySettings(in);
            }

            @Override
            public DeliverySettings[] newArray(int size) {
                return new DeliverySettings[size];
            }
        };
    }

    public static class ReservationSettings implements Parcelable {

        /**
         * Default used by new instances; a parceled copy carries whatever value was written.
         */
        public int reservationRestrictionInDays = 30;

        protected ReservationSettings(Parcel in) {
            reservationRestrictionInDays = in.readInt();
        }

        public ReservationSettings() {

        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(reservationRestrictionInDays);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ReservationSettings> CREATOR = new Creator<ReservationSettings>() {
            @Override
            public ReservationSettings createFromParcel(Parcel in) {
                return new ReservationSettings(in);
            }

            @Override
            public ReservationSettings[] newArray(int size) {
                return new ReservationSettings[size];
            }
        };
    }

    /**
     * Leaves every field at the defaults declared above.
     */
    public StoreSettings() {

    }

    /**
     * Each child is rebuilt through its own CREATOR, found through its class loader; the order
     * must match writeToParcel, and a child written as null comes back null.
     */
    protected StoreSettings(Parcel in) {
        reservationSettings = in.readParcelable(ReservationSettings.class.getClassLoader());
        deliverySettings = in.readParcelable(DeliverySettings.class.getClassLoader());
        pickupSettings = in.readParcelable(PickupSettings.class.getClassLoader());
        cpSettings = in.readParcelable(CPSettings.class.getClassLoader());
        orderSettings = in.readParcelable(OrderSettings.class.getClassLoader());
        rwaSettings = in.readParcelable(RWASettings.class.getClassLoader());
        rewardsSettings = in.readParcelable(RewardsSettings.class.getClassLoader());
        membershipSettings = in.readParcelable(MembershipSettings.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same sequence the parcel constructor reads; reordering either side mismatches every
        // nested object.
        dest.writeParcelable(reservationSettings, flags);
        dest.writeParcelable(deliverySettings, flags);
        dest.writeParcelable(pickupSettings, flags);
        dest.writeParcelable(cpSettings, flags);
        dest.writeParcelable(orderSettings, flags);
        dest.writeParcelable(rwaSettings, flags);
        dest.writeParcelable(rewardsSettings, flags);
        dest.writeParcelable(membershipSettings, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Entry point Android uses to recreate a StoreSettings from a Parcel or to allocate arrays of
     * them.
     */
    public static final Creator<StoreSettings> CREATOR = new Creator<StoreSettings>() {
        @Override
        public StoreSettings createFromParcel(Parcel in) {
            return new StoreSettings(in);
        }

        @Override
        public StoreSettings[] newArray(int size) {
            return new StoreSettings[size];
        }
    };
}
