/*
 * Shows the current store's coupons for the signed-in user as a menu tab, or a login prompt when
 * no user is set. The view is inflated once in doViewCreate, which sets isViewInitialized. After
 * that, onResume and a returning login screen call onRefresh, which swaps the logged-in and
 * not-logged-in containers and fetches coupons for the store read in onCreate. Tapping a coupon in
 * the list opens its details screen through the hosting activity. The share and selection members
 * of MenuGroupFragment return null or do nothing here.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.rewards.CouponDetailsActivity;
import io.dalvimex.snappy.client.main.activity.rewards.CouponListView;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemBaseTabFragment;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Menu Coupon View
 */

public class MenuCouponViewFragment extends SystemBaseTabFragment implements MenuGroupFragment, CouponListView.CouponListViewListener {

    /**
     * Set at the end of doViewCreate; onResume checks it so onRefresh never runs before the view
     * fields it touches are assigned.
     */
    private boolean isViewInitialized = false;

    /**
     * Read once from SnappySingleton in onCreate; onRefresh needs it non-null to get the store id
     * for the coupon request.
     */
    private StoreREST store;

    private View notLoggedInView;
    private View loggedInView;
    private View noCouponView;
    private CouponListView couponListView;

    /**
     * Both this constructor and createInstance build the fragment as a tab, passing true to the
     * base class.
     */
    public MenuCouponViewFragment(){
        super(true);
    }

    protected MenuCouponViewFragment(boolean isTab) {
        super(isTab);
    }

    public static MenuCouponViewFragment createInstance(){
        return new MenuCouponViewFragment(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        store = SnappySingleton.getStore();
    }

    @Override
    public View doViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.fragment_menu_coupon, container, false);
        notLoggedInView = v.findViewById(R.id.not_logged_container);

        couponListView = v.findViewById(R.id.coupon_list_view);
        couponListView.setListener(this);

        loggedInView = v.findViewById(R.id.coupon_list_sv);

        noCouponView = v.findViewById(R.id.no_results);

        Button mLoginButton = v.findViewById(R.id.login_button);
        // Login is started from the fragment, so its result comes back to this fragment's
        // onActivityResult, which refreshes the list.
        mLoginButton.setOnClickListener((View viewP) -> {
            startActivityForResult(new Intent(getContext(), SpeedLoginActivity.class), AppConstants.INTENT_REQUEST_CODE_LOGIN);
        });

        isViewInitialized = true;

        return v;
    }

    /**
     * Hides the coupon list and shows the login prompt; noCouponView is left as it was.
     */
    private void processNotLoggedIn(){
        loggedInView.setVisibility(View.GONE);
        notLoggedInView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh(boolean forceRefresh) {
        // A null context means the fragment is not attached, and then nothing is refreshed;
        // forceRefresh is not read.
        Context c = getContext();
        if( c != null ) {
            if( SnappySingleton.getUser() == null ){
                processNotLoggedIn();
            }else{
                loggedInView.setVisibility(View.VISIBLE);
                notLoggedInView.setVisibility(View.GONE);

                showLoading();
                SnappyRESTClient.getCouponsForUser(c, store.getStoreId(), new SnappyRequestCallback< StoreCouponREST[] >() {
                    @Override
                    public void onSuccess(StoreCouponREST[] couponREST, Header[] headers, int statusCode) {
                        // Replies can arrive after the fragment has left its host, so isDetached
                        // ends the callback before any view is touched.
                        if( isDetached ){
                            return;
                        }

                        hideLoading();
                        // Null and zero-length replies are treated alike: both show the
                        // empty-results view.
                        if(couponREST == null || couponREST.length == 0) {
                            noCouponView.setVisibility(View.VISIBLE);
                        } else {
                            noCouponView.setVisibility(View.GONE);
                        }

                        // Copying into a new list means a null reply still hands setData an empty
                        // list, clearing coupons shown earlier.
                        List<StoreCouponREST> couponList = new ArrayList<StoreCouponREST>();
                        if( couponREST != null ){
                            Collections.addAll(couponList, couponREST);
                        }

                        couponListView.setData(couponList);
                    }

                    @Override
                    public void onError(ErrorREST error) {
                        if( isDetached ){
                            return;
                        }

                        hideLoading();
                        // requireContext throws if the fragment has no context at this point.
                        Context c = requireContext();
                        UIUtils.showToastError(c, error, R.string.error_get_rewards);
                    }
                });
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Refreshes on every resume so a login or logout made elsewhere is reflected, but only
        // once the views exist.
        if( isViewInitialized ){
            onRefresh(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Any result for the login request refreshes, including a cancelled login; onRefresh then
        // shows the prompt again if no user was set.
        if( requestCode == AppConstants.INTENT_REQUEST_CODE_LOGIN ){
            onRefresh(true);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCouponSelected(StoreCouponREST couponP){
        // Nothing opens unless there is a coupon, a signed-in user with an id, and an attached
        // activity.
        if( couponP == null ){
            return;
        }

        UserREST user = SnappySingleton.getUser();
        if( user == null || user.getId() == null ){
            return;
        }

        Activity a = getActivity();
        if( a == null ){
            return;
        }

        // Started on the activity, so the coupon-details result goes to the activity's
        // onActivityResult rather than this fragment's; the animations slide the new screen in
        // from the right.
        a.startActivityForResult(CouponDetailsActivity.getCreateIntent(a, couponP, user.getId(), true), AppConstants.INTENT_REQUEST_CODE_COUPON_DETAILS);
        a.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * No sharing is offered for the coupon tab, so the three share getters return null.
     */
    @Override
    public String getShareTitle() {
        return null;
    }

    @Override
    public String getShareUrl(String storeTypePathParam) {
        return null;
    }

    @Override
    public String getShareImageUrl() {
        return null;
    }

    @Override
    public void onSelected() {

    }

    @Override
    public void selectItem(String itemCode) {

    }
}
