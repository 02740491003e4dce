/*
 * Models one store from the REST API: its identity, location, images, opening hours, table
 * sections, languages, settings and menus, and it travels between Android components as a
 * Parcelable. Hour logic reads `hours` against the device clock: `getToday`, `getTomorrow` and
 * `getYesterday` use Calendar weekday numbers, and `getHoursFor` converts Joda dates to the same
 * numbering. Menus come from `sharedMenu` plus the `menus` map. `getMenus` sorts the map's values
 * once into the transient `sortedMenus` cache, which the lookup and loading methods then reuse.
 * `loadAllMenus` keeps the caller's callback in `savedCallback`, and each menu's load callback
 * fires it once `isAllMenusLoaded` turns true.
 */
package io.dalvimex.snappy.client.model.store;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.Image;
import io.dalvimex.snappy.client.model.Images;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.Utils;

import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class StoreREST implements Parcelable {
    /**
     * Status codes for `status`, which starts as `STORE_STATUS_ACT` when the server or parcel does
     * not set it.
     */
    public static final String STORE_STATUS_ACT = "ACT";
    public static final String STORE_STATUS_DEF = "DEF";
    /**
     * Compared with `settings.paymentProvider` in the `is*Supported` checks; only
     * `PAYMENT_PROVIDER_GLOBAL` is tested in this class.
     */
    public static final String PAYMENT_PROVIDER_GLOBAL = "GLOBAL";
    public static final String PAYMENT_PROVIDER_STRIPE = "STRIPE";

    private StoreGPSCoordinate gpsCoordinate;
    private String storeId;
    public String groupId;
    private float costRating = 0;
    private TableSection[] sections;
    /**
     * Starts as an empty array, so the hour loops run without a null check when the field is never
     * assigned.
     */
    private StoreHour[] hours = new StoreHour[0];
    private MenuReference sharedMenu;
    private String address;
    public String country;
    private Images images;
    private float userRating;
    private String name;
    private String phoneNumber;
    private TableCategorySetting[] tableCategorySetting;
    private String nearbyNotification;
    private StoreLanguage[] languages;
    /**
     * Default locale for stores that don't send one.
     */
    public String locale = "en_CA";
    private String timeZone;
    /**
     * Starts as `StoreFeatures.EMPTY`. The `is*Supported` methods read this field directly, while
     * `getFeatures` also covers the case where it was set to null.
     */
    private StoreFeatures features = StoreFeatures.EMPTY;
    private StorePartySettings partySettings;
    public List<StoreCouponREST> coupons;
    private List<StoreRewardOption> rewardOptions;

    public static class SocialMediaLinkType{
        public static final String FACEBOOK = "FACEBOOK";
        public static final String INSTAGRAM = "INSTAGRAM";
        public static final String TWITTER = "TWITTER";
        public static final String YOUTUBE = "YOUTUBE";
        public static final String GOOGLE = "GOOGLE";
    }
    /**
     * A social link parcels as two strings, `type` then `url`. The constructor and `writeToParcel`
     * must keep that order.
     */
    public static class SocialMediaLink implements Parcelable {
        /**
         * Defaults to `FACEBOOK` when no type is given.
         */
        public String type = SocialMediaLinkType.FACEBOOK;

        public String url;

        protected SocialMediaLink(Parcel in) {
            type = in.readString();
            url = in.readString();
        }

        public SocialMediaLink() {
        }

        public static final Creator<SocialMediaLink> CREATOR = new Creator<SocialMediaLink>() {
            @Override
            public SocialMediaLink createFromParcel(Parcel in) {
                return new SocialMediaLink(in);
            }

            @Override
            public SocialMediaLink[] newArray(int size) {
                return new SocialMediaLink[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(url);
        }
    }
    public List<SocialMediaLink> socialMediaLinks = new ArrayList<>();
    /**
     * Created eagerly so `settings.orderSettings` can be read right away; a Parcel read replaces
     * it with whatever was written.
     */
    public StoreSettings settings = new StoreSettings();
    public String paymentGatewayProfileId;
    /**
     * Lazily filled by `getMenus` on its first call and reused after that. Being transient, it is
     * not carried by the parcel.
     */
    private transient MenuReference[] sortedMenus = null;

    private String status = STORE_STATUS_ACT;
    private Map<String, MenuReference> menus;
    /**
     * Set only by `createPlaceHolder`. `writeToParcel` does not write it, so a copy rebuilt from a
     * Parcel reports false.
     */
    private transient boolean isPlaceHolder = false;
    /**
     * Reads fields in exactly the order `writeToParcel` writes them; adding or moving a field
     * needs the same change in both places or later reads go out of step.
     */
    protected StoreREST(Parcel in) {
        gpsCoordinate = in.readParcelable(StoreGPSCoordinate.class.getClassLoader());
        storeId = in.readString();
        groupId = in.readString();
        costRating = in.readFloat();
        sections = in.createTypedArray(TableSection.CREATOR);
        hours = in.createTypedArray(StoreHour.CREATOR);
        sharedMenu = in.readParcelable(MenuReference.class.getClassLoader());
        address = in.readString();
        country = in.readString();
        images = in.readParcelable(Images.class.getClassLoader());
        userRating = in.readFloat();
        name = in.readString();
        phoneNumber = in.readString();
        locale = in.readString();
        tableCategorySetting = in.createTypedArray(TableCategorySetting.CREATOR);
        nearbyNotification = in.readString();
        languages = in.createTypedArray(StoreLanguage.CREATOR);
        features = in.readParcelable(StoreFeatures.class.getClassLoader());
        partySettings = in.readParcelable(StorePartySettings.class.getClassLoader());
        timeZone = in.readString();
        status = in.readString();
        coupons = in.createTypedArrayList(StoreCouponREST.CREATOR);
        rewardOptions = in.createTypedArrayList(StoreRewardOption.CREATOR);
        socialMediaLinks = in.createTypedArrayList(SocialMediaLink.CREATOR);
        settings = in.readParcelable(StoreSettings.class.getClassLoader());
        paymentGatewayProfileId = in.readString();

        // The menu map is sent as a count followed by key/value pairs. A count of zero leaves
        // `menus` null, so an empty map comes back as null.
        int menuCount = in.readInt();
        if (menuCount > 0){
            menus = new HashMap<>();
            for (int i=0; i<menuCount; i++){
                // The key is read before the value, matching the write order in `writeToParcel`.
                menus.put(in.readString(), in.readParcelable(MenuReference.class.getClassLoader()));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(gpsCoordinate, flags);
        dest.writeString(storeId);
        dest.writeString(groupId);
        dest.writeFloat(costRating);
        dest.writeTypedArray(sections, flags);
        dest.writeTypedArray(hours, flags);
        dest.writeParcelable(sharedMenu, flags);
        dest.writeString(address);
        dest.writeString(country);
        dest.writeParcelable(images, flags);
        dest.writeFloat(userRating);
        dest.writeString(name);
        dest.writeString(phoneNumber);
        dest.writeString(locale);
        dest.writeTypedArray(tableCategorySetting, flags);
        dest.writeString(nearbyNotification);
        dest.writeTypedArray(languages, flags);
        dest.writeParcelable(features, flags);
        dest.writeParcelable(partySettings, flags);
        dest.writeString(timeZone);
        dest.writeString(status);
        dest.writeTypedList(coupons);
        dest.writeTypedList(rewardOptions);
        dest.writeTypedList(socialMediaLinks);
        dest.writeParcelable(settings, flags);
        dest.writeString(paymentGatewayProfileId);
        // A null map is written as count 0, which the Parcel constructor turns back into a null
        // `menus`.
        if (menus != null){
            dest.writeInt(menus.size());
            for (Map.Entry<String, MenuReference> entry : menus.entrySet()){
                dest.writeString(entry.getKey());
                dest.writeParcelable(entry.getValue(), flags);
            }
        } else {
            dest.writeInt(0);
        }
    }

    public static class PAYMENT_TYPE{
        public static final String GOOGLE = "GOOGLE";
        public static final String ONLINE = "ONLINE";
        public static final String OFFLINE = "OFFLINE";
        public static final String MEMBERSHIP = "MEMBERSHIP";
        public static final String APPLEPAY = "APPLEPAY";
        public static final String GLOBAL_PAYMENTS = "GLOBAL_PAYMENTS";
        public static final String WECHAT = "WECHAT";

    }

    /**
     * Builds a stub that carries only the store id; every other field keeps its default until real
     * data replaces the object.
     */
    public static StoreREST createPlaceHolder(String storeID) {
        StoreREST placeHolder = new StoreREST();
        placeHolder.isPlaceHolder = true;
        placeHolder.storeId = storeID;
        return placeHolder;
    }
    public StoreREST() {
    }

    /**
     * Pickup needs the feature flag plus one of three things: online-only payment is not required
     * for pickup, the app is white-labeled, or the payment provider is not GLOBAL. Example:
     * online-only true, not white-labeled, provider "GLOBAL" gives false.
     */
    public boolean isPickupSupported(Context context){
        boolean onlyOnline = settings.orderSettings.onlyOnlinePaySupported(OrderREST.ORDER_TYPE.PICKUP);
        return features.isPickupSupported() && (!onlyOnline || Utils.isWhiteLabeledApp(context) || !PAYMENT_PROVIDER_GLOBAL.equals(settings.paymentProvider));
    }

    public boolean isDeliverySupported(Context context){
        boolean onlyOnline = settings.orderSettings.onlyOnlinePaySupported(OrderREST.ORDER_TYPE.DELIVERY);
        return features.isDeliverySupported() && (!onlyOnline || Utils.isWhiteLabeledApp(context) || !PAYMENT_PROVIDER_GLOBAL.equals(settings.paymentProvider));
    }

    public boolean isDineInSupported(Context context){
        boolean onlyOnline = settings.orderSettings.onlyOnlinePaySupported(OrderREST.ORDER_TYPE.DINE_IN);
        return features.isDineInSupported() && (!onlyOnline || Utils.isWhiteLabeledApp(context) || !PAYMENT_PROVIDER_GLOBAL.equals(settings.paymentProvider));
    }

    /**
     * Answers from the store's cached `rewardOptions` when present. Otherwise it fetches by
     * `storeId` and caches the list on `store` if one was given. A failed request hands the
     * callback an empty list. The callback is reached only when the request succeeds with a
     * non-null array or fails.
     */
    public static void getRewardOptions(Context context, StoreREST store, String storeId, AsyncTaskCallback<List<StoreRewardOption>> callback){
        if (store != null && store.rewardOptions != null){
            callback.onCallback(store.rewardOptions);
            return;
        }
        SnappyRESTClient.getStoreRewardOptions(context, storeId, storeRewardOptions -> {
            if (storeRewardOptions != null){
                List<StoreRewardOption> options = new ArrayList<>();
                // Copies the returned array into a modifiable list so it can be cached and shared.
                Collections.addAll(options, storeRewardOptions);
                if (store != null){
                    store.rewardOptions = options;
                }
                callback.onCallback(options);
            }
        }, error -> callback.onCallback(new ArrayList<>()));
    }

    public String getStoreId() {
        return storeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Prefers the first MAIN image and falls back to the first LOGO; returns null when neither
     * array has an entry.
     */
    public String getStoreImage() {
        if (images != null) {
            if (images.MAIN != null && images.MAIN.length > 0) {
                return images.MAIN[0].url;
            } else if (images.LOGO != null && images.LOGO.length > 0) {
                return images.LOGO[0].url;
            }
        }
        return null;
    }

    /**
     * Used to retrieve the thumbnail image.
     * Tries to get the dedicated thumbnails version and if not present, first tries to get the MAIN image.
     * Finally, it tries the LOGO image as it will be the last available image in the API.
     *
     * @return Thumbnails image URL or null if no THUMBS, MAIN, or LOGO were found.
     */
    public String getStoreThumb() {
        if (images != null) {
            if (images.THUMB != null && images.THUMB.length > 0) {
                return images.THUMB[0].url;
            } else if (images.MAIN != null && images.MAIN.length > 0) {
                return images.MAIN[0].url;
            } else if (images.LOGO != null && images.LOGO.length > 0) {
                return images.LOGO[0].url;
            }
        }
        return null;
    }

    public String getStoreIcon() {
        if (images != null) {
            if (images.LOGO != null && images.LOGO.length > 0) {
                return images.LOGO[0].url;
            }
        }
        return null;
    }

    public String getRewardsImage(){
        if (images != null) {
            if (images.REWARD != null && images.REWARD.length > 0) {
                return images.REWARD[0].url;
            }
        }
        return null;
    }

    public float getUserRating() {
        return userRating;
    }

    public String getName() {
        return name;
    }

    public boolean isPlaceHolder() {
        return isPlaceHolder;
    }

    public StoreGPSCoordinate getGPSCoordinate() {
        return gpsCoordinate;
    }

    public TableCategorySetting[] getTableCategorySetting() {
        return tableCategorySetting;
    }

    public String getNearbyNotification() {
        return nearbyNotification;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Never returns null, so callers can chain feature checks directly.
     */
    public StoreFeatures getFeatures() {
        if (features == null){
            return StoreFeatures.EMPTY;
        }
        return features;
    }

    /**
     * Returns the shared `EMPTY` settings instead of null.
     */
    public StorePartySettings getPartySettings() {
        if (partySettings == null){
            return StorePartySettings.EMPTY;
        }
        return partySettings;
    }

    @Override
    public boolean equals(Object obj) {
        // Two stores are equal when their store ids match, so a placeholder equals the full store
        // with the same id.
        return obj instanceof StoreREST && Utils.isEqual(((StoreREST) obj).getStoreId(), getStoreId());
    }

    @Override
    public int hashCode() {
        // Hashes only `storeId`, in line with `equals`; a null id hashes to 0.
        return storeId != null ? storeId.hashCode() : 0;
    }

    public float getCostRating() {
        return costRating;
    }

    public TableSection[] getSections() {
        return sections;
    }

    public StoreHour[] getHours() {
        return hours;
    }

    public MenuReference getSharedMenu() {
        return sharedMenu;
    }

    /**
     * Returns null when there is no menu map. The first call sorts the map values by
     * `MenuReference`'s natural ordering, and later calls return that same cached array, not a
     * copy.
     */
    public MenuReference[] getMenus() {
        if (menus == null){
            return null;
        }
        if (sortedMenus == null){
            sortedMenus = menus.values().toArray(new MenuReference[0]);
            Arrays.sort(sortedMenus);
        }
        return sortedMenus;
    }

    public String getAddress() {
        return address;
    }

    public Images getImages() {
        return images;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public StoreGPSCoordinate getGpsCoordinate() {
        return gpsCoordinate;
    }

    public StoreLanguage[] getLanguages() {
        return languages;
    }

    /**
     * Calendar numbering, Sunday = 1 through Saturday = 7, in the device's default zone.
     * `StoreHour.getDay()` values are compared against this.
     */
    public int getToday() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * An empty or missing id falls back to the device's default zone. The hour checks in this
     * class use the device clock, not this zone.
     */
    public DateTimeZone getTimeZone() {
        if (TextUtils.isEmpty(timeZone)){
            return DateTimeZone.getDefault();
        }

        DateTimeZone zone = DateTimeZone.forID(timeZone);
        return zone != null ? zone : DateTimeZone.getDefault();

    }

    /**
     * Current device time as fractional hours, e.g. 14:30 gives 14.5. `isBeforeOpen` compares it
     * with `StoreHour.getOpen()`.
     */
    private double getTime() {
        Calendar calendar = Calendar.getInstance();
        return (calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0);
    }

    /**
     * A store counts as open if today's hours contain the current time, or if yesterday's
     * overnight hours do, which covers a range that runs past midnight. Current time is the
     * device's local time.
     */
    public boolean isOpen() {
        boolean isOpen = false;
        int day = getToday();
        LocalTime now = LocalTime.now();
        // The loop does not stop at the first match; any matching entry sets the result.
        for (StoreHour storeHours : hours) {
            if (storeHours.getDay() == day && storeHours.isOpen(now)) {
                isOpen = true;
            }

            // A range that started yesterday and crosses midnight can still cover the current time
            // today.
            int yesterday = getYesterday(day);
            if (storeHours.getDay() == yesterday && storeHours.openOvernight() && storeHours.isOpen(now)) {
                isOpen = true;
            }
        }

        return isOpen;
    }


    /**
     * As in isOpen, yesterday's hours only match when they are marked overnight. When several
     * entries match, the last one in hours wins.
     */
    public StoreHour getOpenHours() {
        int day = getToday();
        LocalTime now = LocalTime.now();
        StoreHour ret = null;
        for (StoreHour storeHours : hours) {
            // A later matching entry overwrites an earlier one, so the last match in array order
            // is returned.
            if (storeHours.getDay() == day && storeHours.isOpen(now))
                ret = storeHours;

            int yesterday = getYesterday(day);
            if (storeHours.getDay() == yesterday){
                if (storeHours.openOvernight() && storeHours.isOpen(now)){
                    ret = storeHours;
                }
            }
        }

        return ret;
    }

    /**
     * Wraps Sunday (1) back to Saturday (7); otherwise it just subtracts, e.g. Tuesday 3 gives
     * Monday 2.
     */
    private int getYesterday(int day) {
        return day == Calendar.SUNDAY ? Calendar.SATURDAY : day - 1;
    }

    /**
     * Wraps Saturday (7) forward to Sunday (1); otherwise it adds one.
     */
    private int getTomorrow(int day){
        return day == Calendar.SATURDAY ? Calendar.SUNDAY : day + 1;
    }

    /**
     * Returns the first entry for the day after `day`, or null when the store lists none.
     */
    public StoreHour getTomorrowHours(int day) {
        int tomorrow = getTomorrow(day);
        for (StoreHour storeHours : hours) {
            if (storeHours.getDay() == tomorrow)
                return storeHours;
        }

        return null;
    }

    /**
     * Returns false when there is no entry for today, so an unlisted day is never "before open".
     */
    public boolean isBeforeOpen() {
        StoreHour todayHour = getTodayHour();
        if (todayHour == null) return false;
        return getTime() < todayHour.getOpen();
    }

    /**
     * Returns the first entry whose day matches today's Calendar weekday.
     */
    public StoreHour getTodayHour() {
        int day = getToday();
        for (StoreHour storeHours : hours) {
            if (storeHours.getDay() == day)
                return storeHours;
        }
        return null;
    }

    /**
     * Walks forward one day at a time until some later day has hours. The argument wraps from 7 to
     * 1. Example: day 6 (Friday) with no Saturday entry recurses with 7 and checks Sunday (1).
     */
    public StoreHour getNextDayHours(int day) {
        StoreHour tomorrowHours = getTomorrowHours(day);
        if (tomorrowHours != null) {
            return tomorrowHours;
        }
        return getNextDayHours(day != 7 ? day + 1 : 1);
    }

    public StoreHour getHoursFor(LocalDate date) {
        // Joda's day of week (Monday = 1 ... Sunday = 7) mapped to the Calendar numbering (Sunday = 1 ... Saturday = 7)
        int queryDay = date.getDayOfWeek() == Calendar.SATURDAY ? Calendar.SUNDAY : date.getDayOfWeek() + 1;

        // Example: Joda Sunday (7) maps to Calendar.SUNDAY (1), and Joda Wednesday (3) maps to 4.
        // The loop returns the first entry with that day.
        for (StoreHour hour : hours) {
            if (queryDay == hour.day) {
                return hour;
            }
        }
        return null;
    }

    /**
     * Works in minutes since midnight. First it checks today from now to the end of the window,
     * clipped at midnight (1440). Hours left over spill into the following days: any whole day in
     * that spill counts as soon as it has hours, and the last partial day is checked from 00:00.
     * Example: at 22:00 (1320) with a 5-hour limit, today covers 1320 to 1440, 3 hours remain, and
     * tomorrow is checked from 0 to 180 minutes.
     */
    public boolean openWithinTimeLimit(double timeLimitInHours) {
        StoreHour todayHour = getTodayHour();
        LocalDateTime now = LocalDateTime.now();
        int timeNow = (now.getHourOfDay() * 60) + now.getMinuteOfHour();
        int dayEndTime = 1440;

        if (todayHour != null && todayHour.isOpenDuringTimeRange(timeNow, (int)Math.min(dayEndTime, timeNow + timeLimitInHours * 60), 15)) {
            return true;
        }

        // Goes negative when the limit ends before midnight. The loop is then skipped, and the
        // final check fails because `remainingTimeInHours > 0.0` is false.
        double remainingTimeInHours = timeLimitInHours - ((dayEndTime - timeNow) / 60.0);
        LocalDate date = LocalDate.now();

        int daysOffset = 1;
        // Example: at 22:00 with a 30-hour limit, 28 hours remain. Tomorrow counts if it has any
        // hours; otherwise 4 hours remain, and the day after is checked from 0 to 240 minutes.
        while (remainingTimeInHours >= 24.0){
            if (getHoursFor(date.plusDays(daysOffset)) != null){
                return true;
            }
            remainingTimeInHours -= 24.0;
            daysOffset++;
        }

        StoreHour nextDayHour = getHoursFor(date.plusDays(daysOffset));
        return remainingTimeInHours > 0.0 && nextDayHour != null &&
                nextDayHour.isOpenDuringTimeRange(0, (int) (remainingTimeInHours * 60.0), 15);
    }

    /**
     * Distance in kilometres to one decimal place, always rounded up: 1234 m gives 1.234, shown as
     * "1.3" followed by the localized km suffix.
     */
    public String getDistance(Context context, Location currentLocation) {
        // With no GPS coordinate, the store location keeps a new Location's 0/0 latitude and
        // longitude.
        Location storeLocation = new Location("");
        if (getGPSCoordinate() != null) {
            storeLocation.setLatitude(getGPSCoordinate().getLatitude());
            storeLocation.setLongitude(getGPSCoordinate().getLongitude());
        }
        DecimalFormat format = new DecimalFormat("#.#");
        format.setRoundingMode(RoundingMode.CEILING);

        double distance = currentLocation.distanceTo(storeLocation) / 1000.0f;
        return format.format(distance) + context.getString(R.string.km);
    }

    /**
     * Builds the hours label in priority order: unknown when no hours are listed; today's open
     * range when open now; today's range when it has not opened yet; otherwise the next day with
     * hours, named "tomorrow" when it is the next calendar day.
     */
    public String getOpenHours(Context context) {
        StoreHour openHours = getOpenHours();
        String text;
        if (Utils.isEmpty(getHours())) {
            text = context.getString(R.string.unknown);
        } else if (openHours != null) {
            text = context.getString(R.string.store_from_to, Utils.timeToString(context, openHours.getOpen()), Utils.timeToString(context, openHours.getClose()));
        } else if (isBeforeOpen()) {
            StoreHour todayHours = getTodayHour();
            text = context.getString(R.string.store_from_to, Utils.timeToString(context, todayHours.getOpen()), Utils.timeToString(context, todayHours.getClose()));
        } else {
            StoreHour nextOpenHours = getNextDayHours(getToday());
            DateFormatSymbols dfs = new DateFormatSymbols();
            // `getWeekdays()` is indexed by the Calendar constants 1 to 7 (index 0 is unused), so
            // the Calendar day from `StoreHour` indexes it directly.
            String[] weekdays = dfs.getWeekdays();
            boolean tomorrow = nextOpenHours.getDay() == getTomorrow(getToday());
            String day = tomorrow ? context.getString(R.string.tomorrow) : weekdays[nextOpenHours.getDay()];
            text = context.getString(R.string.store_open_at, day, Utils.timeToString(context, nextOpenHours.getOpen()));
        }

        return text;
    }
    /**
     * Only the shared menu reports back to `callback`. Without a shared menu the callback receives
     * null at once, and the other menus load with no callback.
     */
    public void loadMenus(Activity activity, AsyncTaskCallback<StoreMenuREST> callback, boolean refresh) {
        if (sharedMenu != null){
            sharedMenu.loadMenu(activity, storeId, callback, refresh);
        }else if (callback != null){
            callback.onCallback(null);
        }
        if (getMenus() == null || getMenus().length <= 0)
            return;

        for (MenuReference menu: getMenus()) {
            // Compared by identity, so the shared menu is skipped here only when it is the same
            // object as the map entry; `onPostLoad` makes that so.
            if (menu != sharedMenu) {
                menu.loadMenu(activity, storeId, null, refresh);
            }
        }
    }

    /**
     * Swaps `sharedMenu` for the entry in `menus` with the same code. This lets identity checks
     * elsewhere skip it and lets loaded state be shared; it does nothing when no code matches.
     */
    public void onPostLoad() {
        if (sharedMenu == null) return;

        MenuReference actualMenu = null;
        if (getMenus() != null){
            for (MenuReference menu : getMenus()){
                if (TextUtils.equals(menu.code, sharedMenu.code)){
                    actualMenu = menu;
                    break;
                }
            }
        }

        if (actualMenu != null){
            sharedMenu = actualMenu;
        }
    }
    /**
     * True when there are no menus at all; otherwise every menu, the shared one included, must
     * report loaded.
     */
    public boolean isAllMenusLoaded() {
        if (sharedMenu != null && !sharedMenu.isLoaded())
            return false;
        if (getMenus() != null) {
            for (MenuReference menu: getMenus()) {
                if (!menu.isLoaded()) {
                    return false;
                }
            }
        }

        return true;
    }
    /**
     * Pending completion callback shared by all the per-menu callbacks in `loadAllMenus`. Calling
     * `loadAllMenus` again replaces the one still pending.
     */
    private transient AsyncTaskCallback<Boolean> savedCallback = null;

    public void loadAllMenus(Activity activity, AsyncTaskCallback<Boolean> callback, boolean refresh) {
        // Nothing to load: the caller gets false right away, and `savedCallback` is left
        // unchanged.
        if ((getMenus() == null || getMenus().length == 0) && sharedMenu == null){
            if (callback != null) callback.onCallback(false);
            return;
        }

        savedCallback = callback;
        if (sharedMenu != null) {
            sharedMenu.loadMenu(activity, storeId, new AsyncTaskCallback<StoreMenuREST>() {
                @Override
                public void onCallback(StoreMenuREST storeMenuREST) {
                    // Clears the field before invoking the callback, so only the first callback
                    // that sees every menu loaded reports true; later ones find it null.
                    if (StoreREST.this.isAllMenusLoaded() && savedCallback != null) {
                        final AsyncTaskCallback tmpCb = savedCallback;
                        savedCallback = null;
                        tmpCb.onCallback(true);
                    }
                }
            }, refresh);
        }
        if (getMenus() != null && getMenus().length > 0) {
            for (MenuReference menu : getMenus()) {
                if (menu != sharedMenu) {
                    menu.loadMenu(activity, storeId, new AsyncTaskCallback<StoreMenuREST>() {
                        @Override
                        public void onCallback(StoreMenuREST storeMenuREST) {
                            if (StoreREST.this.isAllMenusLoaded() && savedCallback != null) {
                                final AsyncTaskCallback tmpCb = savedCallback;
                                savedCallback = null;
                                tmpCb.onCallback(true);
                            }
                        }
                    }, refresh);
                }
            }
        }
    }

    /**
     * Retrieve a menu item by its code across all menus.
     *
     * @param itemCode Code of the item we look for.
     * @return MenuItem object.
     */
    public MenuItem getItemByCode(String itemCode) {
        if (sharedMenu != null) {
            MenuItem item = sharedMenu.getItemByCode(itemCode);

            if (item != null) {
                return item;
            }
        }

        if (getMenus() != null && getMenus().length > 0) {
            for (MenuReference menu : getMenus()) {
                MenuItem item = menu.getItemByCode(itemCode);

                if (item != null) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * The argument is an item code, not a menu code. It returns the first menu, shared menu first,
     * that contains the item.
     */
    public MenuReference getMenuByCode(String itemCode){
        if (sharedMenu != null) {
            MenuItem item = sharedMenu.getItemByCode(itemCode);

            if (item != null) {
                return sharedMenu;
            }
        }

        if (getMenus() != null && getMenus().length > 0) {
            for (MenuReference menu : getMenus()) {
                MenuItem item = menu.getItemByCode(itemCode);

                if (item != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    /**
     * Matches on `menu.code` in the sorted menus only, so the shared menu is found only if it is
     * also in the map. `menuCode` must not be null.
     */
    public MenuReference getMenu(String menuCode){
        if (getMenus() != null && getMenus().length > 0) {
            for (MenuReference menu : getMenus()) {
                if (menuCode.equals(menu.code)){
                    return menu;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first language marked selected. If none is marked, it returns the first language
     * only when `autoSelect` is true, and null otherwise.
     */
    public String getDefaultLanguageCode(boolean autoSelect) {
        if (languages != null && languages.length > 0) {
            for (StoreLanguage language : languages) {
                if (language.selected) {
                    return language.code;
                }
            }

            if (autoSelect) {
                return languages[0].code;
            }
        }

        return null;
    }

    public String getLogoUrl() {
        // Same source as `getStoreIcon`, but also allows for a null first image.
        if (images != null && images.LOGO != null && images.LOGO.length > 0) {
            Image image = images.LOGO[0];
            return image != null ? image.url : null;
        }

        return null;
    }

    /**
     * Maps an internal table number to its display number across all sections. It falls back to
     * the input when no table matches or the display number is empty. `table` must not be null.
     */
    public String findTableDisplayId(String table){
        if (sections != null){
            for (TableSection section : sections){
                if (section.getTables() != null){
                    for (Table t : section.getTables()){
                        if (table.equals(t.tableNo)){
                            return !TextUtils.isEmpty(t.displayTableNo) ? t.displayTableNo : table;
                        }
                    }
                }
            }
        }
        return table;
    }

    /**
     * Returns true for every store.
     */
    public boolean canLineup() {
        return true;
    }

    /**
     * Rebuilds stores through the Parcel constructor, which needs the field order used by
     * `writeToParcel`.
     */
    public static final Creator<StoreREST> CREATOR = new Creator<StoreREST>() {
        @Override
        public StoreREST createFromParcel(Parcel in) {
            return new StoreREST(in);
        }

        @Override
        public StoreREST[] newArray(int size) {
            return new StoreREST[size];
        }
    };
}
