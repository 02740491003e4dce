/*
 * Menu entry model that works out its display prices from its charges, checks whether the current
 * local weekday and hour fall inside its sale window, and finds which schedule applies. getPrice
 * keeps charges that match the membership flag, the order type and the current time, then ranks
 * them with MenuItemChargeComparator. getSchedule falls back from the item to parentGroup and then
 * to parentMenu, so those links must be set for the fallback to reach them.
 */
package io.dalvimex.snappy.client.model.menu;

import io.dalvimex.snappy.client.model.Images;
import io.dalvimex.snappy.client.model.SnappyDateTime;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.ScheduleREST;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MenuItem implements MenuConfigurableItem {

    // the menu this item belongs to
    public transient StoreMenuREST parentMenu;

    // the menu group this item belongs to
    public transient StoreMenuGroup parentGroup;

    public String code;

    public String name;

    public String description;

    public boolean outOfStock;

    public boolean hasCondition;

    public List<String> groupingTags;

    public List<String> tags;

    public boolean composite;

    public Images images;

    private SnappyDateTime saleTime;

    // order types this item can be sold for
    public SALE_TYPE saleType = SALE_TYPE.ALL;

    private MenuItemCharge[] charges;

    public List<ItemRelation> relations;

    public MenuAttributeGroup attributes;

    public ScheduleREST schedule;
    
    @Override
    public MenuAttributeGroup getAttributes() {
        return attributes;
    }

    @Override
    public Collection<? extends ConfigurableRelation> getRelations() {
      return relations;
    }

    /**
     * @return [0] is the price of the lowest-priority charge. [1] is the price of the
     * highest-priority charge if it differs, otherwise null.
     */
    public Double[] getPrice(boolean includeMembership, OrderREST.ORDER_TYPE orderType) {

        Double[] prices = new Double[2];

        if (Utils.isEmpty(charges)) {
            return prices;
        }

        // Include MenuItemCharges that match the criteria
        List<MenuItemCharge> validCharges = new ArrayList<>();
        //FIXME: MULTIPLE CHARGE FUNCTION NEEDS TO BE OPTIMIZED
        for (MenuItemCharge charge: charges) {
        	if (includeMembership || !charge.forMembership) {
        		if (charge.appliesForOrderType(orderType) && charge.doesApply()) {
        			validCharges.add(charge);
        		}
        	}
        }

        if (!validCharges.isEmpty()) {
            // sorted with the highest priority first
            Collections.sort(validCharges, new MenuItemChargeComparator());

            // After the sort the first entry has the highest priority and the last the lowest;
            // e.g. a plain 5.0 charge and a member 4.0 charge with includeMembership true give
            // prices [5.0, 4.0].
            Double preferredPrice = validCharges.get(0).getPrice();
            Double basePrice = validCharges.get(validCharges.size()-1).getPrice() ;

            // With a single valid charge both ends are the same charge, so the second slot stays
            // null; with no valid charges both slots stay null.
            if (basePrice.equals(preferredPrice)) {
                preferredPrice = null;
            }

            prices[0] = basePrice;
            prices[1] = preferredPrice;
        }

        return prices;
    }

    public String getImageURL() {

        // Uses the first MAIN image only, and returns null when images or its MAIN array is
        // missing or empty.
        if (this.images != null && this.images.MAIN != null && this.images.MAIN.length > 0) {
            return this.images.MAIN[0].url;
        }

        return null;
    }

    public boolean isValid() {
        // With no sale window, or no days in it, the item is always on sale.
        if (this.saleTime == null || this.saleTime.days == null) {
            return true;
        }

        Calendar cal = Calendar.getInstance();
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Produce current SNAPPY_DATE
        SnappyDateTime.SNAPPY_DATE currentDay = SnappyDateTime.convertDayToSnappyDay(weekDay);
        for (SnappyDateTime.SNAPPY_DATE dateItem: this.saleTime.days) {
            // Only the first entry equal to today is checked; the end hour is exclusive, so hours
            // {9, 17} accept 16 but not 17.
            if (dateItem == currentDay) {
                // check hour
                if (hour >= this.saleTime.hours[0] && hour < this.saleTime.hours[1]) {
                    return true;
                }

                break;
            }
        }

        return false;
    }

    public MenuAttribute getAttributeByCode(String productAttributeCode) {
    	MenuAttribute itemAttribute = null;
    	// Returns the first configurable attribute whose code matches, or null;
    	// productAttributeCode must not be null because equals is called on it.
    	if (this.attributes != null && this.attributes.Configurable != null) {
    		for (MenuAttribute a: this.attributes.Configurable) {
    			if (productAttributeCode.equals(a.code)) {
    				itemAttribute = a;
    				break;
    			}
    		}
    	}
    	
    	return itemAttribute;
    }
    
    public ScheduleREST getSchedule() {
    	// A schedule counts only if its items are not empty; an item with an empty schedule
    	// inherits the group's, then the menu's, and otherwise gets null.
    	if (this.schedule != null && !Utils.isEmpty(this.schedule.items)) {
    		return this.schedule ;
    	} else if (this.parentGroup != null && this.parentGroup.getSchedule() != null && !Utils.isEmpty(this.parentGroup.getSchedule().items)) {
    		return this.parentGroup.getSchedule() ;
    	} else if (this.parentMenu != null && this.parentMenu.getSchedule() != null && !Utils.isEmpty(this.parentMenu.getSchedule().items)) {
    		return this.parentMenu.getSchedule() ;
    	}
    	
    	return null;
    }

    public enum SALE_TYPE {
    	DINE_IN,
    	DELIVERY,
    	PICKUP,
    	TAKE_OUT,
    	DELIVERY_DINE_IN,
    	PICKUP_DINE_IN,
    	ALL
    }
}
