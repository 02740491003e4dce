package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.rewards.PunchCardView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.Utils;

import java.util.List;

/**
 * A titled section that shows the customer's first punch card. With a store id set, the cards
 * come from that store's rewards profile; without one, from the first profile of the white-label
 * group. It is hidden when there is no user or no card.
 */
public class PunchCardTitledView extends TitledView {
    private Context context;
    private PunchCardView punchCardView;
    private String storeId;

    public PunchCardTitledView(Context context) {
        super(context);
        init(context);
    }

    public PunchCardTitledView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PunchCardTitledView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        punchCardView = new PunchCardView(context);
        // A usable card handles its own click, so it is passed on as a content tap.
        punchCardView.setListener(item -> notifyContentClicked());
        setUpSection(R.string.rewards_punch_cards, R.color.new_secondary_color, punchCardView);
        setVisibility(GONE);
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void refreshView() {
        if (SnappySingleton.getUser() == null || context == null) {
            setVisibility(GONE);
            return;
        }

        if (!TextUtils.isEmpty(storeId)) {
            SnappyRESTClient.getCustomerRewardsProfileForStore(context, storeId,
                    new SnappyRequestCallback<CustomerStoreRewardsREST>() {
                        @Override
                        public void onSuccess(CustomerStoreRewardsREST rewards, Header[] headers, int statusCode) {
                            updateViewImpl(rewards != null ? rewards.punchCards : null);
                        }

                        @Override
                        public void onError(ErrorREST error) {
                            updateViewImpl(null);
                        }
                    });
        } else {
            SnappyRESTClient.getCustomerRewardsProfileForAllStores(context, Utils.getWhiteLabelGroupId(context),
                    new SnappyRequestCallback<CustomerStoreRewardsREST[]>() {
                        @Override
                        public void onSuccess(CustomerStoreRewardsREST[] rewards, Header[] headers, int statusCode) {
                            // As elsewhere for the group, only the first store profile is used.
                            updateViewImpl(!Utils.isEmpty(rewards) ? rewards[0].punchCards : null);
                        }

                        @Override
                        public void onError(ErrorREST error) {
                            updateViewImpl(null);
                        }
                    });
        }
    }

    public StorePunchCardREST getData() {
        return punchCardView.getData();
    }

    /**
     * Only the first card is shown. The view-all button appears when there is more than one card.
     */
    private void updateViewImpl(List<StorePunchCardREST> punchCards) {
        if (Utils.isEmpty(punchCards)) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        punchCardView.setData(punchCards.get(0));
        viewAllBtn.setVisibility(punchCards.size() > 1 ? VISIBLE : INVISIBLE);
    }
}
