/*
 * Builds store search parameters from a StoreSearchCriteria. The white-label group id is fixed
 * when the object is built, and setSearch copies the query, an optional GPS coordinate and an
 * optional feature filter, replacing the values from any earlier call.
 */
package io.dalvimex.snappy.client.model.store;

import android.content.Context;

import io.dalvimex.snappy.client.main.activity.system_tab.StoreSearchCriteria;
import io.dalvimex.snappy.util.Utils;

import java.util.EnumSet;

public class StoreSearch {
    String queryString;
    public String whiteLabelGroupId;
    StoreGPSCoordinate coordinate;
    private SearchFilter filter;

    /**
     * Reads the white-label group id once here, so setSearch never changes it.
     */
    public StoreSearch(Context context){
        whiteLabelGroupId = Utils.getWhiteLabelGroupId(context);
    }

    public void setSearch(StoreSearchCriteria criteria){
        queryString = criteria.queryString;

        // With no location the coordinate is reset to null, so a coordinate from an earlier call
        // does not carry over.
        if (criteria.location != null){
            coordinate = new StoreGPSCoordinate(criteria.location.latitude, criteria.location.longitude);
        } else {
            coordinate = null;
        }

        EnumSet<StoreSearchCriteria.StoreSearchFilter> filters = criteria.getFilters();
        // An empty filter set leaves filter null rather than an object with every flag false.
        if (filters.size() == 0){
            filter = null;
        } else {
            // Each flag is true only when its matching criteria filter is in the set.
            filter = new SearchFilter();

            filter.orderingSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_ORDER);
            filter.orderAheadSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_ORDER_AHEAD);
            filter.pickupSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_TAKEOUT);
            filter.deliverySupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_DELIVERY);
            filter.cpLineupSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_LINEUP);
            filter.cpReservationSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_RESERVATION);
            filter.dineInSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_DINE_IN);
            filter.guestRewardsSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_REWARDS);

        }
    }

    public int from;

    public int to;

    private class SearchFilter {

        boolean orderingSupported;
        boolean orderAheadSupported;
        boolean pickupSupported;
        boolean deliverySupported;
        boolean inAppPaySupported;

        boolean cpLineupSupported;
        boolean cpReservationSupported;
        boolean dineInSupported;
        boolean guestRewardsSupported;
    }
}
