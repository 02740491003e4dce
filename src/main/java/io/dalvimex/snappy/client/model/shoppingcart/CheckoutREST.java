package io.dalvimex.snappy.client.model.shoppingcart;

import io.dalvimex.snappy.client.model.order.OrderREST;

import java.util.List;

/**
 * The bill of an order before payment: the server's copy of the order with its totals, points and
 * the customer's payment methods.
 */
public class CheckoutREST {

    private OrderREST order;

    private double totalAmount;

    /**
     * Base for tip percentages.
     */
    private double orderAmount;

    private double totalTax;

    private double deliveryCharge;

    private PaymentMethodPreview[] paymentMethodList;

    public double subTotalAmount;

    /**
     * Negative when a discount applies.
     */
    public double discountAmount;

    public double membershipBalance;

    public int rewardPoints;

    public int membershipRewardPoints;

    public int firstOrderPoints;

    public int referredPoints;

    public List<ServiceCharge> serviceCharges;

    public List<PunchcardEarning> punchCardPoints;

    public List<PunchcardEarning> punchCardPointsRedeemed;

    public static class ServiceCharge {
        /**
         * Empty means the generic "service fee" label is shown.
         */
        public String name;

        public String info;

        public double amount;
    }

    public static class PunchcardEarning {
        public int points;
    }

    public OrderREST getOrder() {
        return order;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public double getTotalTax() {
        return totalTax;
    }

    public double getDeliveryCharge() {
        return deliveryCharge;
    }

    public PaymentMethodPreview[] getPaymentMethodList() {
        return paymentMethodList;
    }
}
