/*
 * Shows the order total and an editable tip field whose text a CurrencyTextWatcher keeps formatted
 * for the given locale. On save, the sheet parses the formatted text back with a currency
 * NumberFormat for the same locale. It then hands the listener both the text and the number, along
 * with the section flag it was opened with. The four amounts and flags live in the arguments
 * Bundle and are copied into fields in onCreate, before onCreateView reads them.
 */
package io.dalvimex.snappy.client.main.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.CurrencyTextWatcher;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.text.NumberFormat;

/**
 * Bottom sheet that edits a tip amount as currency text for the given locale and reports the
 * parsed value to the listener. The amounts are kept in the arguments, so the sheet survives
 * being re-created; a re-created sheet reports to its activity.
 */
public class EditTipBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * These keys are used only inside this class to write the arguments in the constructor and
     * read them back in onCreate.
     */
    private static final String ARG_ORDER_AMOUNT = "orderAmount";
    private static final String ARG_TIP_AMOUNT = "tipAmount";
    private static final String ARG_PRIMARY_TIP_SECTION = "primaryTipSection";
    private static final String ARG_LOCALE = "locale";

    private double orderAmount;
    private double tipAmount;
    private boolean primaryTipSection;
    private String locale;
    /**
     * Not part of the arguments, so it is lost when the fragment is re-created and must be
     * recovered in onCreate.
     */
    private EditTipListener listener;

    public interface EditTipListener {
        void onTipSaved(String formattedTipAmount, double newTipAmount, boolean primaryTipSection);
    }

    /**
     * The framework uses this no-argument constructor when it re-creates the fragment, which is
     * why all state must come from the arguments.
     */
    public EditTipBottomSheetFragment() {
    }

    public EditTipBottomSheetFragment(double orderAmount, double tipAmount, boolean primaryTipSection, String locale, EditTipListener listener) {
        Bundle args = new Bundle();
        args.putDouble(ARG_ORDER_AMOUNT, orderAmount);
        args.putDouble(ARG_TIP_AMOUNT, tipAmount);
        args.putBoolean(ARG_PRIMARY_TIP_SECTION, primaryTipSection);
        args.putString(ARG_LOCALE, locale);
        setArguments(args);
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        orderAmount = args.getDouble(ARG_ORDER_AMOUNT);
        tipAmount = args.getDouble(ARG_TIP_AMOUNT);
        primaryTipSection = args.getBoolean(ARG_PRIMARY_TIP_SECTION);
        locale = args.getString(ARG_LOCALE);
        // A listener passed to the constructor takes priority; the activity is used only when none
        // was given and it implements the interface.
        if (listener == null && getActivity() instanceof EditTipListener) {
            listener = (EditTipListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_tip_bottom_sheet_fragment, container, false);

        EditText input = view.findViewById(R.id.edit_tip_amount);
        TextView amount = view.findViewById(R.id.order_total_label);
        ImageButton backBtn = view.findViewById(R.id.edit_tip_back_button);
        ConstraintLayout saveBtn = view.findViewById(R.id.save_button);

        // The order total is display-only and is formatted through UIUtils with the same locale
        // string as the tip.
        amount.setText(getString(R.string.order_total, UIUtils.getPriceString(orderAmount, locale)));

        CurrencyTextWatcher currencyTextWatcher = new CurrencyTextWatcher(input, true);
        NumberFormat formatter = NumberFormat.getCurrencyInstance(Utils.getLocaleFromString(locale));
        currencyTextWatcher.setCurrencyFormatter(formatter);
        input.addTextChangedListener(currencyTextWatcher);

        // The text is set after the watcher is attached, so it goes through the currency
        // formatting; two decimals, because the watcher reads the digits as cents.
        input.setText(String.format(java.util.Locale.US, "%.2f", tipAmount));

        backBtn.setOnClickListener(v -> dismiss());
        // Without a listener, tapping save does nothing and the sheet stays open.
        saveBtn.setOnClickListener(v -> {
            if (listener != null) {
                String inputStr = input.getText().toString();
                try {
                    // Uses the same locale as the watcher's formatter, so the formatted text
                    // parses back. For text the formatter cannot parse, parse throws
                    // ParseException, which the catch turns into a toast.
                    NumberFormat f = NumberFormat.getCurrencyInstance(Utils.getLocaleFromString(locale));
                    double dbl = f.parse(inputStr).doubleValue();

                    // The raw formatted text is passed along with the parsed value, and the sheet
                    // closes only after a successful parse.
                    listener.onTipSaved(inputStr, dbl, primaryTipSection);
                    dismiss();
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.error_tip_save, Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }
}
