/*
 * The charge constructor copies the charge's name, info and amount into the argument bundle.
 * onCreateView reads only that bundle, never the charge object. The price is formatted with the
 * locale of the store held by SnappySingleton when the view is built.
 */
package io.dalvimex.snappy.client.main.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.shoppingcart.CheckoutREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.UIUtils;

/**
 * Bottom sheet explaining a service charge of the bill: its name, its description and its amount.
 * The charge is kept in the arguments, so the sheet survives being re-created.
 */
public class InfoBottomSheetFragment extends BottomSheetDialogFragment {

    private static final String ARG_NAME = "name";
    private static final String ARG_INFO = "info";
    private static final String ARG_AMOUNT = "amount";

    /**
     * Android re-creates fragments through a public no-argument constructor and restores their
     * saved arguments, so this one must stay.
     */
    public InfoBottomSheetFragment() {
    }

    public InfoBottomSheetFragment(CheckoutREST.ServiceCharge serviceCharge) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME, serviceCharge.name);
        args.putString(ARG_INFO, serviceCharge.info);
        // Stored as a double; a bundle without this key reads back as 0.0.
        args.putDouble(ARG_AMOUNT, serviceCharge.amount);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_bottom_sheet, container, false);

        // Without arguments, an empty bundle is used: the title falls back to service_fee, the
        // info is null and the amount reads as 0.0.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String name = args.getString(ARG_NAME);
        StoreREST store = SnappySingleton.getStore();

        TextView title = view.findViewById(R.id.info_sheet_title);
        // A null or empty name shows the generic service_fee title.
        title.setText(TextUtils.isEmpty(name) ? getString(R.string.service_fee) : name);

        TextView info = view.findViewById(R.id.info_sheet_info);
        info.setText(args.getString(ARG_INFO));

        TextView amount = view.findViewById(R.id.info_sheet_amount);
        // With no current store, null is passed as the locale.
        amount.setText(UIUtils.getPriceString(args.getDouble(ARG_AMOUNT), store != null ? store.locale : null));

        view.findViewById(R.id.info_sheet_close).setOnClickListener(v -> dismiss());
        return view;
    }
}
