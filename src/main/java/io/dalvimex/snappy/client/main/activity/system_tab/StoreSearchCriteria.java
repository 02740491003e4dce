/*
 * Holds the state of a store search: query text, a set of filter flags, a map location and a sort
 * order. Two criteria can be compared, and one can be copied into another. Filters live in one
 * EnumSet that setFilters and copy clear and refill rather than replace, so duplicates collapse.
 * StoreSearchFilter supplies its own display text and parcels itself as its ordinal, which lets
 * lists of filters travel through Intents.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.Utils;

import java.util.EnumSet;
import java.util.List;

public class StoreSearchCriteria {
    public String queryString;
    /**
     * Never reassigned: every write path clears and refills this same instance, so a reference
     * obtained from getFilters stays current.
     */
    private EnumSet<StoreSearchFilter> filters = EnumSet.noneOf(StoreSearchFilter.class);
    public LatLng location;

    /**
     * Package-private and starts at DISTANCE; in the code shown, only copy and equals touch it.
     */
    StoreSortBy sortBy = StoreSortBy.DISTANCE;

    public StoreSearchCriteria() {
    }

    /**
     * A null list just empties the set. Duplicate entries collapse, so [HAS_LINEUP, HAS_LINEUP,
     * ONE_KM] leaves two filters.
     */
    public void setFilters(List<StoreSearchFilter> listFilters) {
        filters.clear();
        if (listFilters != null) {
            filters.addAll(listFilters);
        }
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * Returns the live set, not a copy, so a caller that adds to it changes this criteria and what
     * equals compares.
     */
    public EnumSet<StoreSearchFilter> getFilters() {
        return filters;
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StoreSearchCriteria)) {
            return false;
        }

        boolean ret;
        StoreSearchCriteria cr = (StoreSearchCriteria) o;

        // Two criteria match only when all four parts agree. TextUtils.equals counts two null
        // queries as equal, and the filter sets compare by their members regardless of the order
        // they were added.
        ret = TextUtils.equals(cr.queryString, this.queryString)
                && Utils.isEqual(cr.sortBy, this.sortBy)
                && Utils.isEqual(cr.filters, this.filters)
                && Utils.isEqual(this.location, cr.location);

        return ret;
    }


    /**
     * Takes every field from cr. The filters are copied into this object's own set, so later
     * filter changes on either side stay separate, while location ends up as the same reference.
     */
    public void copy(StoreSearchCriteria cr) {
        this.queryString = cr.queryString;
        this.sortBy = cr.sortBy;

        this.filters.clear();
        this.filters.addAll(cr.filters);

        this.location = cr.location;
    }

    public enum StoreSortBy {
        DISTANCE, PRICE, RATING, BEST_MATCH
    }


    public enum StoreSearchFilter implements Parcelable {
        HALF_KM, ONE_KM, FIVE_KM, FIFTEEN_KM,
        HAS_RESERVATION, HAS_LINEUP, HAS_ORDER, HAS_TAKEOUT, HAS_ORDER_AHEAD, HAS_DELIVERY, HAS_DINE_IN,
        PRICE_ONE, PRICE_TWO, PRICE_THREE, PRICE_FOUR,
        HAS_REWARDS;

        public String getDisplayString(Context ctx) {
            switch (this) {
                case HALF_KM:
                    return ctx.getString(R.string.within_km, 0.5d);
                case ONE_KM:
                    return ctx.getString(R.string.within_km, 1d);
                case FIVE_KM:
                    return ctx.getString(R.string.within_km, 5);
                case FIFTEEN_KM:
                    return ctx.getString(R.string.within_km, 15);
                case HAS_RESERVATION:
                    return ctx.getString(R.string.has_reservation);
                case HAS_LINEUP:
                    return ctx.getString(R.string.has_lineup);
                case HAS_ORDER:
                    return ctx.getString(R.string.has_order);

                case HAS_TAKEOUT:
                    return ctx.getString(R.string.has_takeout);
                case HAS_ORDER_AHEAD:
                    return ctx.getString(R.string.has_order_ahead);
                case HAS_DELIVERY:
                    return ctx.getString(R.string.has_delivery);
                case HAS_DINE_IN:
                    return ctx.getString(R.string.has_dine_in);

                // Price levels are not localized; the number of dollar signs matches the
                // constant's level.
                case PRICE_ONE:
                    return "$";
                case PRICE_TWO:
                    return "$$";
                case PRICE_THREE:
                    return "$$$";
                case PRICE_FOUR:
                    return "$$$$";
                case HAS_REWARDS:
                    return ctx.getString(R.string.has_rewards);
                default:
                    return "";
            }

        }

        /**
         * Rebuilds a constant from the ordinal that writeToParcel wrote, so reordering or
         * inserting constants changes which filter a parcel decodes to. An int outside the range
         * throws ArrayIndexOutOfBoundsException.
         */
        public static final Creator<StoreSearchFilter> CREATOR = new Creator<StoreSearchFilter>() {

            @Override
            public StoreSearchFilter createFromParcel(Parcel source) {
                return StoreSearchFilter.values()[source.readInt()];
            }

            @Override
            public StoreSearchFilter[] newArray(int size) {
                return new StoreSearchFilter[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());

        }
    }

}
