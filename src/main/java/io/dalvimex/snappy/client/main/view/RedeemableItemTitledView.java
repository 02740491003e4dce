/*
 * Shows a titled section with the first redeemable reward option and the customer's points.
 * refreshView hides the section unless a user is signed in, a context exists and the app is
 * white-labeled. It then loads options for the set store, or for the whole group when no store is
 * set. updateViewImpl hides the section when there are no options; otherwise it requests the
 * customer's rewards profile and makes the section visible only when that request answers, with or
 * without points. The view-all button appears only when more than one option came back.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.rewards.RedeemItemView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

public class RedeemableItemTitledView extends TitledView {
    private Context context;
    private RedeemItemView redeemItemView;
    /**
     * Null selects group mode in refreshView and updateViewImpl. setStore must be called before
     * refreshView for a store lookup to happen.
     */
    StoreREST store = null;

    public RedeemableItemTitledView(Context context) {
        super(context);
        init(context);
    }

    public RedeemableItemTitledView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RedeemableItemTitledView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor calls this, adding a single full-width RedeemItemView into the inherited
     * content container.
     */
    private void init(Context context) {
        this.context = context;
        title.setText(R.string.rewards_redeemable_options);
        underline.setBackgroundColor(ContextCompat.getColor(context, R.color.new_secondary_color));

        redeemItemView = new RedeemItemView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.addView(redeemItemView, params);
    }

    public void setStore(StoreREST store) {
        this.store = store;
    }

    public void refreshView() {
        // These checks only hide the section; making it visible again happens in the profile
        // callbacks inside updateViewImpl.
        if (SnappySingleton.getUser() == null || context == null || !Utils.isWhiteLabeledApp(context)) {
            this.setVisibility(GONE);
            return;
        }

        if (store != null) {
            // The option list is converted to an array for updateViewImpl; a null list hides the
            // section.
            StoreREST.getRewardOptions(context, store, store.getStoreId(), list -> {
                if (list != null) {
                    updateViewImpl(list.toArray(new StoreRewardOption[list.size()]));
                }
                else {
                    updateViewImpl(null);
                }
            });
        }
        else {
            RedeemableItemTitledView view = this;
            // A 404 is treated as having no options and shows no toast, while other errors show
            // one. Both paths hide the section through updateViewImpl(null).
            SnappyRESTClient.getGroupRewardOptions(context, view::updateViewImpl, error -> {
                if (error != null && error.statusCode != 404) {
                    UIUtils.showToastError(context, error, R.string.error_get_order);
                }
                updateViewImpl(null);
            });
        }
    }

    /**
     * Returns whatever the inner RedeemItemView currently holds, which is the first option once a
     * load has finished.
     */
    public StoreRewardOption getData() {
        return redeemItemView.getData();
    }

    /**
     * Visibility is set inside the callbacks, so the section keeps its previous visibility until
     * the profile request answers. Only options[0] is displayed.
     */
    private void updateViewImpl(StoreRewardOption[] options) {
        if (Utils.isEmpty(options)) {
            this.setVisibility(GONE);
        }
        else {
            if (store != null) {
                SnappyRESTClient.getCustomerRewardsProfileForStore(context, store.getStoreId(),
                        new SnappyRequestCallback<CustomerStoreRewardsREST>() {
                            @Override
                            public void onSuccess(CustomerStoreRewardsREST customerStoreRewardsREST,
                                                  Header[] headers, int statusCode) {
                                setVisibility(VISIBLE);
                                // A null profile still shows the option, with null points.
                                if (customerStoreRewardsREST != null) {
                                    redeemItemView.setData(options[0],
                                            customerStoreRewardsREST.points);
                                }
                                else {
                                    redeemItemView.setData(options[0], null);
                                }
                                // INVISIBLE rather than GONE keeps the button's space in the
                                // layout. For example, 3 options show the button, and 1 option
                                // hides it.
                                viewAllBtn.setVisibility(options.length > 1 ? VISIBLE : INVISIBLE);
                            }

                            @Override
                            public void onError(ErrorREST errorREST) {
                                // A failed profile request still shows the option, just without
                                // points.
                                setVisibility(VISIBLE);

                                redeemItemView.setData(options[0], null);
                                viewAllBtn.setVisibility(options.length > 1 ? VISIBLE : INVISIBLE);
                            }
                        });
            }
            else {
                SnappyRESTClient.getCustomerRewardsProfileForAllStores(context,
                        Utils.getWhiteLabelGroupId(context), new SnappyRequestCallback<CustomerStoreRewardsREST[]>() {
                    @Override
                    public void onSuccess(CustomerStoreRewardsREST[] customerRewards, Header[] headers, int statusCode) {
                        setVisibility(VISIBLE);

                        if (customerRewards != null && customerRewards.length > 0) {
                            // Only the first returned profile's points are shown, even when the
                            // group has several stores.
                            redeemItemView.setData(options[0], customerRewards[0].points);
                        } else {
                            redeemItemView.setData(options[0], null);
                        }
                        viewAllBtn.setVisibility(options.length > 1 ? VISIBLE : INVISIBLE);
                    }

                    @Override
                    public void onError(ErrorREST error) {
                        setVisibility(VISIBLE);

                        redeemItemView.setData(options[0], null);
                        viewAllBtn.setVisibility(options.length > 1 ? VISIBLE : INVISIBLE);
                    }
                });
            }
        }
    }
}
