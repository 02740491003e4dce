/*
 * Models a store coupon that can be listed, redeemed through a QR code and carried between screens
 * in a Parcel. It fulfils StoreRewardItem from its own fields and picks whichever of its two image
 * fields is set. Eligibility comes from an optional rule-check result: with no result the coupon
 * counts as eligible, and the per-rule descriptions are filtered for display. The Parcel
 * constructor reads the fields in the order writeToParcel writes them.
 */
package io.dalvimex.snappy.client.model.coupon;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.dalvimex.snappy.client.model.StoreRewardItem;
import io.dalvimex.snappy.client.model.menu.CatalogItem;
import io.dalvimex.snappy.client.model.order.StoreEligibilityRuleResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A coupon a store offers to a customer. The server sends the image under either imageUrl or
 * imageURL.
 */
public class StoreCouponREST implements Parcelable, StoreRewardItem {

    public String code;
    public String name;
    public String description;
    public String imageUrl;
    public String imageURL;
    public String storeId;
    public String groupId;
    public boolean onlineOnly;
    public CatalogItem menuItem;
    public StoreEligibilityRuleResult ruleResult;

    public StoreCouponREST() {

    }

    protected StoreCouponREST(Parcel in) {
        code = in.readString();
        name = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        imageURL = in.readString();
        storeId = in.readString();
        groupId = in.readString();
        onlineOnly = in.readByte() != 0;
        // menuItem and ruleResult are nested Parcelables; a null is written and read back as null.
        menuItem = in.readParcelable(CatalogItem.class.getClassLoader());
        ruleResult = in.readParcelable(StoreEligibilityRuleResult.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(imageURL);
        dest.writeString(storeId);
        dest.writeString(groupId);
        dest.writeByte((byte) (onlineOnly ? 1 : 0));
        dest.writeParcelable(menuItem, flags);
        dest.writeParcelable(ruleResult, flags);
    }

    /**
     * Eligible unless the rule check says otherwise.
     */
    public boolean isEligible() {
        // Returns true when there is no ruleResult; otherwise the check's own isEligible decides.
        return ruleResult == null || ruleResult.isEligible;
    }

    /**
     * Descriptions of the rules to show: failed rules always, passed rules only when they ask to
     * be shown. Never null.
     */
    public List<String> getRuleDescriptions() {
        List<String> descriptions = new ArrayList<>();
        // Only the nested results are listed; the description of the top-level result is never
        // added.
        if (ruleResult != null && ruleResult.ruleResults != null) {
            for (StoreEligibilityRuleResult result : ruleResult.ruleResults) {
                // Rules with a null or empty description are skipped. For example, a passed rule
                // with showRuleDescriptionIfEligible false is left out, while a failed rule with
                // the text "Min 2 items" is added.
                if (!TextUtils.isEmpty(result.description) && (!result.isEligible || result.showRuleDescriptionIfEligible)) {
                    descriptions.add(result.description);
                }
            }
        }
        return descriptions;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getRedeemURL(String customerId) {
        return "https://shop.example/app/coupon/redeem?customerId=" + customerId + "&code=" + code;
    }

    @Override
    public String getImageUrl() {
        // imageUrl wins when it is non-empty. Otherwise imageURL is returned as it is, so the
        // result can still be null or empty.
        return !TextUtils.isEmpty(imageUrl) ? imageUrl : imageURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoreCouponREST> CREATOR = new Creator<StoreCouponREST>() {
        @Override
        public StoreCouponREST createFromParcel(Parcel in) {
            return new StoreCouponREST(in);
        }

        @Override
        public StoreCouponREST[] newArray(int size) {
            return new StoreCouponREST[size];
        }
    };
}
