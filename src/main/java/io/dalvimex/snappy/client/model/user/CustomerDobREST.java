package io.dalvimex.snappy.client.model.user;

/**
 * A customer's birthday, as a "y-M-d" string.
 */
public class CustomerDobREST {

    public String dob;

    public CustomerDobREST() {

    }
}
