// Stand-in for com.stripe.android.model.Address, part of the billing service stand-in (the registry serves
// stripe-android 16.x, but its resources need themes from its 3DS2 package and a newer material than
// aapt links). There is no billing service here: nothing is charged and no confirmation ever succeeds.
// A billing address; only the postal code is set by the app.
package com.stripe.android.model;

public class Address {

    private final String postalCode;

    private Address(String postalCode) {
        this.postalCode = postalCode;
    }

    public static class Builder {
        private String postalCode;

        public Builder setPostalCode(String postalCode) {
            this.postalCode = postalCode;
            return this;
        }

        public Address build() {
            return new Address(postalCode);
        }
    }
}
