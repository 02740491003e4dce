// Stand-in for com.stripe.android.model.PaymentMethod, part of the billing service stand-in (the registry serves
// stripe-android 16.x, but its resources need themes from its 3DS2 package and a newer material than
// aapt links). There is no billing service here: nothing is charged and no confirmation ever succeeds.
// Only its BillingDetails (name and address) are used.
package com.stripe.android.model;

public class PaymentMethod {

    private PaymentMethod() {
    }

    public static class BillingDetails {
        private final String name;
        private final Address address;

        private BillingDetails(String name, Address address) {
            this.name = name;
            this.address = address;
        }

        public static class Builder {
            private String name;
            private Address address;

            public Builder setName(String name) {
                this.name = name;
                return this;
            }

            public Builder setAddress(Address address) {
                this.address = address;
                return this;
            }

            public BillingDetails build() {
                return new BillingDetails(name, address);
            }
        }
    }
}
