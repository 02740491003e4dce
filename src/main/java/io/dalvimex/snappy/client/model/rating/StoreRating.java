/*
 * Splits a table of rating questions into long and short groups by each item's category property.
 * Both getters sort the shared codes list in place before filtering, so either call leaves codes
 * sorted for every later reader.
 */
package io.dalvimex.snappy.client.model.rating;

import io.dalvimex.snappy.client.model.SnappyCodeTable;
import io.dalvimex.snappy.client.model.SnappyCodeTableCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoreRating extends SnappyCodeTable<StoreRating.StoreRatingItem> {
    public boolean isEmpty() {
        return codes.isEmpty();
    }

    /**
     * An item goes here only when isLongQuestion is true, so items without properties always fall
     * into the short list.
     */
    public List<StoreRatingItem> getLongQuestions() {
        List<StoreRatingItem> result = new ArrayList<>();
        Collections.sort(codes);
        for (StoreRatingItem sr : codes) {
            if (sr.isLongQuestion()) {
                result.add(sr);
            }
        }
        return result;
    }

    public List<StoreRatingItem> getShortQuestions() {
        List<StoreRatingItem> result = new ArrayList<>();
        Collections.sort(codes);
        for (StoreRatingItem sr : codes) {
            if (!sr.isLongQuestion()) {
                result.add(sr);
            }
        }
        return result;
    }

    public static class StoreRatingItem extends SnappyCodeTableCode {
        StoreRatingProperty properties;

        /**
         * The comparison ignores case, so "l" and "L" both count as long, and a null properties
         * object makes the result false.
         */
        public boolean isLongQuestion() {
            return (properties != null) && StoreRatingProperty.CATEGROY_LARGE.equalsIgnoreCase(properties.category);
        }
    }

    public static class StoreRatingProperty {
        String min;
        String max;
        String category;

        public static String CATEGORY_SMALL = "S";
        public static String CATEGROY_LARGE = "L";
    }
}
