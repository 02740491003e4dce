package io.dalvimex.snappy.client.model.menu;

import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MenuAttributeValue {

    private MenuItemCharge[] charges;

    public String code;

    public String value;

    // 1 means the user has to order this type of item
    public int minCardinality = 0;

    public int maxCardinality = 1;

    public boolean selected;

    public boolean outOfStock;

    public List<String> tags;

    /***
    *
    * @param includeMembership Whether member prices should even be considered.
    * @return [0] is the price of the lowest-priority charge. [1] is the price of the
    * highest-priority charge if it differs, otherwise null.
    *
    */
    public Double[] getPrice(boolean includeMembership, OrderREST.ORDER_TYPE orderType) {
        // Both slots stay null when no charges exist or none match, so callers must check for null
        // before unboxing.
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

        // After sorting, the first charge has the highest priority and the last the lowest. For
        // example, a member price of 8.0 and a general price of 10.0 give [10.0, 8.0].
        if (!validCharges.isEmpty()) {
            // sorted with the highest priority first
            Collections.sort(validCharges, new MenuItemChargeComparator());

            Double preferredPrice = validCharges.get(0).getPrice();
            Double basePrice = validCharges.get(validCharges.size()-1).getPrice() ;

            // When both prices are equal, slot 1 is null, so a second price is shown only if it
            // differs.
            if (basePrice.equals(preferredPrice)) {
                preferredPrice = null;
            }

            prices[0] = basePrice;
            prices[1] = preferredPrice;
        }

        return prices;
    }



	public boolean isMultiple() {
		// Zero and one are both treated as single selection.
		return this.maxCardinality != 1 && this.maxCardinality != 0 ;
	}
}
