package io.dalvimex.snappy.client.model.shoppingcart;

/**
 * Rating of an order with optional feedback text.
 */
public class RatingREST {

    public double rating;

    public String feedback;

    public RatingREST(double rating, String feedback) {
        this.rating = rating;
        this.feedback = feedback;
    }
}
