/*
 * refreshList first fills the list with the local choices (membership balance, then pay in
 * person). For a signed-in user it then asks the backend for saved cards and shows the local
 * choices followed by those cards. isCurrent decides which rows get the check mark by comparing
 * each row with the method passed in: local choices by brand, cards by payment method id. A row
 * tap finishes with that row's object, a successful add-card round trip reloads the whole list,
 * and back returns RESULT_CANCELED with no data.
 */
package io.dalvimex.snappy.client.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.payment.AddPaymentActivity;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethodPreview;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick how to pay: one of the saved cards from the backend, the membership balance
 * ("membershipIntent" holds the formatted balance) or paying in person ("showOfflinePay"). The
 * current choice comes in "paymentMethodId" and is marked. A tap returns RESULT_OK with the choice
 * in "SelectedPaymentMethodId". New cards are added through AddPaymentActivity.
 */
public class SelectPaymentMethodActivity extends SnappyActivity {

    public static final String INTENT_PAYMENT_METHOD = "paymentMethodId";
    public static final String INTENT_MEMBERSHIP = "membershipIntent";
    public static final String INTENT_SHOW_OFFLINE_PAY = "showOfflinePay";
    public static final String INTENT_RESULT_SELECTED = "SelectedPaymentMethodId";

    /**
     * Request code for AddPaymentActivity; only a RESULT_OK from it triggers a reload.
     */
    private static final int REQUEST_ADD_PAYMENT = 6;

    /**
     * The method passed in by the caller. It may be null, and then no row is checked.
     */
    private PaymentMethodPreview currentMethod;
    private ListView list;

    public SelectPaymentMethodActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_payment_method);

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setTitle(R.string.select_payment_method);
        actionBarController.setPreviousVisibility(View.VISIBLE);
        actionBarController.setPreviousClickListener(v -> onBackPressed());

        currentMethod = getIntent().getParcelableExtra(INTENT_PAYMENT_METHOD);

        list = findViewById(R.id.select_payment_method_list);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            // The tapped adapter item itself is returned, so local choices come back as the
            // objects built in refreshList rather than as ids.
            data.putExtra(INTENT_RESULT_SELECTED, (PaymentMethodPreview) parent.getItemAtPosition(position));
            setResult(RESULT_OK, data);
            finish();
        });

        findViewById(R.id.select_payment_method_add).setOnClickListener(v ->
                startActivityForResult(new Intent(this, AddPaymentActivity.class), REQUEST_ADD_PAYMENT));

        refreshList();
    }

    private void refreshList() {
        // Local choices are gathered first and kept, so the backend cards can be appended after
        // them. For example, a balance, offline pay and two cards give four rows in that order.
        final List<PaymentMethodPreview> methods = new ArrayList<>();
        String membershipBalance = getIntent().getStringExtra(INTENT_MEMBERSHIP);
        if (membershipBalance != null) {
            methods.add(PaymentMethodPreview.createSnappyBrand(membershipBalance));
        }
        if (getIntent().getBooleanExtra(INTENT_SHOW_OFFLINE_PAY, false)) {
            methods.add(PaymentMethodPreview.createOfflinePay(getString(R.string.pay_in_person)));
        }
        // Shown at once, so the local choices are usable before the network call ends or when it
        // is never made.
        list.setAdapter(new PaymentMethodAdapter(this, methods));

        UserREST user = SnappySingleton.getUser();
        // A guest has no saved cards to fetch, so only the local choices remain.
        if (user == null) {
            return;
        }
        showLoading();
        SnappyRESTClient.getPaymentMethod(this, user, response -> {
            hideLoading();
            // A new list copies the local choices each time, so a repeated refresh never doubles
            // them.
            List<PaymentMethodPreview> all = new ArrayList<>(methods);
            if (response != null) {
                all.addAll(Arrays.asList(response));
            }
            list.setAdapter(new PaymentMethodAdapter(this, all));
        }, error -> {
            // On failure the local-only adapter set above stays in place, and the error message is
            // shown over it.
            hideLoading();
            UIUtils.showErrorMessage(this, error.getMessage());
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_PAYMENT && resultCode == RESULT_OK) {
            refreshList();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Local choices have no card id of their own, so they match on brand, while cards match on
     * payment method id. TextUtils.equals treats two nulls as equal.
     */
    private boolean isCurrent(PaymentMethodPreview method) {
        if (currentMethod == null) {
            return false;
        }
        if (method.isSnappyBrand() || method.isOfflinePay()) {
            return TextUtils.equals(method.getBrand(), currentMethod.getBrand());
        }
        return TextUtils.equals(method.getPaymentMethodId(), currentMethod.getPaymentMethodId());
    }

    private class PaymentMethodAdapter extends ArrayAdapter<PaymentMethodPreview> {
        PaymentMethodAdapter(Context context, List<PaymentMethodPreview> methods) {
            super(context, 0, methods);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ListView recycles row views. Every field is set again below on each call, so
            // nothing carries over from a previous row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.payment_method_item, parent, false);
            }
            PaymentMethodPreview method = getItem(position);
            ImageView icon = convertView.findViewById(R.id.payment_method_icon);
            TextView number = convertView.findViewById(R.id.payment_method_number);
            ImageView check = convertView.findViewById(R.id.payment_method_check);

            if (method.isSnappyBrand()) {
                icon.setImageResource(R.drawable.snappy_membership_pay_icon);
            } else if (method.isOfflinePay()) {
                icon.setImageResource(R.drawable.baseline_account_balance_wallet_black_18);
            } else if ("VISA".equalsIgnoreCase(method.getBrand())) {
                icon.setImageResource(R.drawable.visa);
            } else if ("MasterCard".equalsIgnoreCase(method.getBrand())) {
                icon.setImageResource(R.drawable.master_card);
            } else if ("AMEX".equalsIgnoreCase(method.getBrand())) {
                icon.setImageResource(R.drawable.amex);
            } else {
                icon.setImageDrawable(null);
            }
            number.setText(method.getDisplayString());
            // INVISIBLE rather than GONE keeps the check mark's space, so checked and unchecked
            // rows lay out alike.
            check.setVisibility(isCurrent(method) ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
