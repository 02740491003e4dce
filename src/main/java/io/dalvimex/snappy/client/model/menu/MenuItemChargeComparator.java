/*
 * Orders charges by a computed priority score, highest first, for use with Collections.sort.
 */
package io.dalvimex.snappy.client.model.menu;

import io.dalvimex.snappy.util.Utils;

import java.util.Comparator;

public class MenuItemChargeComparator implements Comparator<MenuItemCharge> {

    /**
     * Priority = [1000 -> has order types] + [100 -> isMember] + [10 -> isPromo]
     *
     * Charges with higher priority are sorted first.
     * */
    @Override
    public int compare(MenuItemCharge lhs, MenuItemCharge rhs) {
        int lhsQualifiedOrder = 0;
        if (lhs.forMembership) lhsQualifiedOrder+=100;
        if (lhs.promotional) lhsQualifiedOrder+=10;

        int rhsQualifiedOrder = 0;
        if (rhs.forMembership) rhsQualifiedOrder+=100;
        if (rhs.promotional) rhsQualifiedOrder+=10;
        
        // Having order types outweighs membership and promotion together: a member promo charge
        // (110) sorts after a plain charge with order types (1000).
        if (!Utils.isEmpty(rhs.orderTypes)) rhsQualifiedOrder+=1000;
        if (!Utils.isEmpty(lhs.orderTypes)) lhsQualifiedOrder+=1000;

        // Descending order: higher priority first.
        if (rhsQualifiedOrder != lhsQualifiedOrder) return rhsQualifiedOrder - lhsQualifiedOrder;

        // Equal scores return 0, and Collections.sort is stable, so tied charges keep their array
        // order.
        return 0;
    }
}
