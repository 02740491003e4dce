/*
 * A single price for a menu item, with the conditions under which it counts: member-only,
 * promotional, limited to certain order types, or limited to weekdays and an hour range.
 * MenuItem.getPrice keeps only charges where appliesForOrderType and doesApply hold and ranks
 * those with MenuItemChargeComparator.
 */
package io.dalvimex.snappy.client.model.menu;

import io.dalvimex.snappy.client.model.SnappyDateTime;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.util.Utils;

import java.util.Calendar;

public class MenuItemCharge {

    private double price;
 
	// Whether this is a promotional charge
    public boolean promotional;

    // Whether this charge is for members only
    public boolean forMembership;

    public OrderREST.ORDER_TYPE[] orderTypes;

    private SnappyDateTime validDayTime;

    public boolean isPromotional() {
        return this.promotional;
    }
    
    public boolean doesApply() {
        // Without validDayTime the charge applies at any time; otherwise today's weekday must be
        // listed and the hour must pass isValidTime, and null days means it never applies.
        if (this.validDayTime == null) {
            return true;
        }

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
        SnappyDateTime.SNAPPY_DATE currentDay = SnappyDateTime.convertDayToSnappyDay(weekDay);

        if (isValidTime(hour) && this.validDayTime.days != null) {
            for (SnappyDateTime.SNAPPY_DATE day: this.validDayTime.days) {
                if (currentDay == day) {
                    if (isValidTime(hour)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * If this charge applies for given order type
     * @param orderType
     * @return
     */
    public boolean appliesForOrderType(OrderREST.ORDER_TYPE orderType) {
        // An empty or null list means the charge fits every order type, including a null one.
        if (Utils.isEmpty(this.orderTypes)) {
            return true;
        }else if (orderType == null) {
        	return Utils.isEmpty(this.orderTypes);
        }
        
        for (OrderREST.ORDER_TYPE currentOrderType: this.orderTypes) {
            if (currentOrderType == orderType) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Unlike appliesForOrderType, an empty list matches nothing.
     */
    public boolean containsOrderType( OrderREST.ORDER_TYPE orderType) {
        if (Utils.isEmpty(this.orderTypes)) {
            return false;
        }
        
        for (OrderREST.ORDER_TYPE currentOrderType: this.orderTypes) {
            if (currentOrderType == orderType) {
                return true;
            }
        }

        return false; 
    }

    private boolean isValidTime(int hour) {

        // Both bounds are inclusive, so hours {9, 17} accept 17; a missing or wrong-length array
        // rejects every hour.
        return this.validDayTime.hours != null && this.validDayTime.hours.length == 2
                && hour >= this.validDayTime.hours[0] && hour <= this.validDayTime.hours[1];

    }

	public double getPrice() {
		return price;
	}
}
