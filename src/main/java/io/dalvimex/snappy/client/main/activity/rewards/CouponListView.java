package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;

import java.util.List;

/**
 * Titled vertical list of the customer's coupons, one CouponView per coupon. The whole view hides
 * itself when there is nothing to show, because its hosts never set its visibility.
 */
public class CouponListView extends LinearLayout {

    public interface CouponListViewListener {
        void onCouponSelected(StoreCouponREST coupon);
    }

    private LinearLayout couponContainer;
    private CouponListViewListener listener;

    public CouponListView(Context context) {
        super(context);
        init(context);
    }

    public CouponListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CouponListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.view_coupon_list, this);
        couponContainer = findViewById(R.id.coupon_list_container);
        setVisibility(GONE);
    }

    public void setListener(CouponListViewListener listener) {
        this.listener = listener;
    }

    /**
     * A null or empty list clears the rows and hides the view.
     */
    public void setData(List<StoreCouponREST> coupons) {
        couponContainer.removeAllViews();
        if (coupons == null || coupons.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        int spacing = getResources().getDimensionPixelSize(R.dimen.small_padding);
        for (StoreCouponREST coupon : coupons) {
            CouponView couponView = new CouponView(getContext());
            // CouponView only forwards eligible coupons; ineligible ones show their own dialog.
            couponView.setListener(o -> {
                if (listener != null) {
                    listener.onCouponSelected((StoreCouponREST) o);
                }
            });
            couponView.setData(coupon);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = spacing;
            couponContainer.addView(couponView, params);
        }
    }
}
