/*
 * Card details entered to add a payment method. All fields are set once through the constructor
 * and exposed only through getters, so an instance cannot change after it is created.
 */
package io.dalvimex.snappy.client.model.shoppingcart;

/**
 * Card details for adding a payment method.
 */
public class PaymentMethod {

    private String name;
    private String no;
    /**
     * Expiry month and year are kept as strings, as entered; no check on their range or format is
     * made here.
     */
    private String expiredMonth;
    private String expiredYear;
    private String csv;
    private String postalCode;

    public PaymentMethod(String name, String no, String expiredMonth, String expiredYear, String csv, String postalCode) {
        this.name = name;
        this.no = no;
        this.expiredMonth = expiredMonth;
        this.expiredYear = expiredYear;
        this.csv = csv;
        this.postalCode = postalCode;
    }

    public String getName() {
        return name;
    }

    public String getNo() {
        return no;
    }

    public String getExpiredMonth() {
        return expiredMonth;
    }

    public String getExpiredYear() {
        return expiredYear;
    }

    public String getCsv() {
        return csv;
    }

    public String getPostalCode() {
        return postalCode;
    }
}
