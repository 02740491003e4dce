package io.dalvimex.snappy.client.main.activity.shoppingcart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.Locale;

/**
 * Common base of the checkout chain: cart, delivery details and payment. It reads the current
 * order, store and the store's locale from SnappySingleton and builds the action bar before the
 * subclass sets its content view.
 *
 * Result codes along the chain: RESULT_OK finishes the whole chain (the order is done), 4 closes
 * it, 3 or RESULT_CANCELED goes back one screen.
 */
public abstract class ShoppingCartBaseActivity extends SnappyActivity {

    public static final int RESULT_CLOSE = 4;

    protected OrderREST order;
    protected StoreREST store;
    protected Locale locale;

    private TextView actionTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        order = SnappySingleton.getOrder();
        store = SnappySingleton.getStore();
        locale = store != null ? Utils.getLocaleFromString(store.locale) : null;
        if (locale == null) {
            locale = Locale.getDefault();
        }

        createActionBar();
    }

    /**
     * Back arrow, title and close button. Subclasses with their own bar override it.
     */
    protected void createActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        UIUtils.setActionBarStyles(this, actionBar, false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_back_exit);
        View view = actionBar.getCustomView();
        view.findViewById(R.id.action_bar_back).setOnClickListener(v -> onBackBtn());
        view.findViewById(R.id.action_bar_exit).setOnClickListener(v -> onCloseBtn());
        actionTitle = view.findViewById(R.id.action_bar_title);
    }

    protected void setActionTitle(int titleRes) {
        setActionTitle(getString(titleRes));
    }

    protected void setActionTitle(String title) {
        if (actionTitle != null) {
            actionTitle.setText(title);
        }
    }

    protected void onBackBtn() {
        setResult(3);
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    protected void onCloseBtn() {
        setResult(RESULT_CLOSE);
        finish();
    }

    @Override
    public void onBackPressed() {
        onBackBtn();
    }

    /**
     * The order is done (paid, or submitted and confirmed): the whole chain closes with RESULT_OK.
     */
    protected void onFinish() {
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
    }

    /**
     * Handles the result of the next screen of the chain. A close (4) closes this screen too, and a
     * finished order (RESULT_OK, which is not an item edit carrying "orderItem") finishes it with
     * the same data. Anything else (back, cancel) leaves this screen open.
     */
    protected void handleActivityFinish(int resultCode, Intent data) {
        if (resultCode == RESULT_CLOSE) {
            setResult(RESULT_CLOSE, data);
            finish();
        } else if (resultCode == RESULT_OK && (data == null || !data.hasExtra("orderItem"))) {
            setResult(RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
        }
    }
}
