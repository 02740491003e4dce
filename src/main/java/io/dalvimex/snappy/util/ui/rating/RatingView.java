package io.dalvimex.snappy.util.ui.rating;

import io.dalvimex.snappy.client.model.rating.StoreRating;

/**
 * A view that asks one rating question of a store and holds the answer.
 */
public interface RatingView {

    void setRatingDefinition(StoreRating.StoreRatingItem definition);

    /**
     * @return the chosen rating, or 0 while none is chosen
     */
    int getRating();

    StoreRating.StoreRatingItem getItem();
}
