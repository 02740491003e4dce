/*
 * Tree of eligibility results: the top node holds the overall verdict, and each child in
 * ruleResults holds one rule's verdict and description. Children are the same type and may have
 * children of their own. The child list is parcelled through the same CREATOR recursively, so read
 * and write order must stay matched at every level.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of checking a coupon's eligibility rules: the overall result with one entry per rule in
 * ruleResults.
 */
public class StoreEligibilityRuleResult implements Parcelable {

    public String description;

    /**
     * Defaults to eligible, so a result whose verdict is never set counts as passing.
     */
    public boolean isEligible = true;

    public boolean showRuleDescriptionIfEligible;

    public List<StoreEligibilityRuleResult> ruleResults = new ArrayList<>();

    public StoreEligibilityRuleResult() {

    }

    protected StoreEligibilityRuleResult(Parcel in) {
        description = in.readString();
        // Each boolean travels as one byte, and any nonzero byte reads as true.
        isEligible = in.readByte() != 0;
        showRuleDescriptionIfEligible = in.readByte() != 0;
        ruleResults = in.createTypedArrayList(StoreEligibilityRuleResult.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeByte((byte) (isEligible ? 1 : 0));
        dest.writeByte((byte) (showRuleDescriptionIfEligible ? 1 : 0));
        dest.writeTypedList(ruleResults);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoreEligibilityRuleResult> CREATOR = new Creator<StoreEligibilityRuleResult>() {
        @Override
        public StoreEligibilityRuleResult createFromParcel(Parcel in) {
            return new StoreEligibilityRuleResult(in);
        }

        @Override
        public StoreEligibilityRuleResult[] newArray(int size) {
            return new StoreEligibilityRuleResult[size];
        }
    };
}
