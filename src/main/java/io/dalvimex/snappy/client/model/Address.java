/*
 * A plain holder of seven string fields with no checks; any of them may be null. The full
 * constructor takes its arguments in the order the fields are declared.
 */
package io.dalvimex.snappy.client.model;

/**
 * Delivery address sent to the server for validation (cp/validate_address).
 */
public class Address {

    public String addressLine1;
    public String addressLine2;
    public String city;
    public String postCode;
    public String province;
    public String country;
    public String notes;

    /**
     * Leaves every field null; the public fields are then set one by one.
     */
    public Address() {

    }

    public Address(String addressLine1, String addressLine2, String city, String postCode, String province, String country, String notes) {
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.city = city;
        this.postCode = postCode;
        this.province = province;
        this.country = country;
        this.notes = notes;
    }
}
