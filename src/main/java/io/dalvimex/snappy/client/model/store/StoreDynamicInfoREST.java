/*
 * Gson model of a store's live wait data that turns the min and max wait and the per-table lineup
 * counts into display strings through Android string resources.
 */
package io.dalvimex.snappy.client.model.store;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class StoreDynamicInfoREST {
    /**
     * SerializedName maps the JSON keys onto these shorter field names during Gson parsing.
     */
    @SerializedName("estimatedMinWaitingTime")
    public int minWaitTime;

    @SerializedName("estimatedMaxWaitingTime")
    public int maxWaitTime;

    @SerializedName("currentLineup")
    public int lineSize;

    public String storeId;

    public double userRanking;

    public Map<String, Integer> tableLineup = new HashMap<>();

    /**
     * With both times zero it shows the tables-available text. Equal times append the minute text
     * with no space, as in "15" plus the text, while a range gives "10 - 20 " plus the text.
     */
    public String getWaitTimeAsString(Context context) {
        if (!hasWaitTime()){
            return context.getResources().getString(R.string.tables_available);
        }
        if (minWaitTime == maxWaitTime) {
            return minWaitTime + context.getResources().getString(R.string.minute);
        } else {
            return new StringBuilder().append(minWaitTime).append(" - ").append(maxWaitTime)
                    .append(" ").append(context.getResources().getString(R.string.minute)).toString();
        }
    }

    public String getStoreWaitInfoAsString(Context context) {
        int parties = getParties();
        if (parties == 0) {
            return context.getResources().getString(R.string.store_seats_available);
        } else if (parties == 1) {
            return 1 + " " + context.getResources().getString(R.string.party_inline);
        } else {
            return parties + " " + context.getResources().getString(R.string.parties_inline);
        }
    }

    public boolean hasWaitTime() {
        return minWaitTime != 0 || maxWaitTime != 0;
    }

    /**
     * Adds up every value in tableLineup, and an empty map gives 0; for example, values 3 and 1
     * give 4 parties.
     */
    public int getParties() {
        if (Utils.isEmpty(tableLineup)) {
            return 0;
        }
        int parties = 0;
        for (Integer partySize : tableLineup.values()) {
            parties += partySize;
        }
        return parties;
    }
}
