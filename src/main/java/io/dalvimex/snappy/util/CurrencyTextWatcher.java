/*
 * Reformats an EditText as a currency amount after each edit: it keeps only the digits typed,
 * reads them either as cents or as whole units, formats them with the currency formatter and
 * writes the result back with the cursor at the end. The field is held only weakly, so once the
 * view has been collected the watcher does nothing.
 */
package io.dalvimex.snappy.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CurrencyTextWatcher implements TextWatcher {
    private final WeakReference<EditText> editTextWeakReference;

    /**
     * Defaults to the device locale's currency format; setCurrencyFormatter replaces it for later
     * edits.
     */
    private NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();

    boolean hasCents;

    public CurrencyTextWatcher(EditText editText, boolean hasCents) {
        this.hasCents = hasCents;
        editTextWeakReference = new WeakReference<>(editText);
    }

    public void setCurrencyFormatter (NumberFormat currencyFormatter) {
        this.currencyFormatter = currencyFormatter;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        //no op
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        //no op
    }

    @Override
    public void afterTextChanged(Editable s) {
        EditText editText = editTextWeakReference.get();
        if (editText == null) return;
        String ss = s.toString();
        if (ss.isEmpty()) return;
        // Dropping every non-digit also removes the symbol, grouping and decimal separators left
        // by the previous pass, so "$12.34" plus a typed "5" becomes "12345"; text with no digits
        // at all is left as it is.
        String cleanString = ss.replaceAll("[^0-9]", "");
        if (cleanString.isEmpty()) return;
        // Prevent our listener from reacting to any change notifications while updating the view.
        editText.removeTextChangedListener(this);
        // With cents the digits shift two places, so "12345" becomes 12345.00 and then 123.45;
        // without cents "12345" stays the whole number 12345.
        BigDecimal parsed = hasCents?new BigDecimal(cleanString)
                .setScale(2, BigDecimal.ROUND_FLOOR)
                .divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR):new BigDecimal(cleanString);
        String formatted = currencyFormatter.format(parsed);

        // Strip the fraction part when cents are not used.
        if (!hasCents && currencyFormatter instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat) currencyFormatter;
            int separatorIndex = formatted.indexOf(df.getDecimalFormatSymbols().getDecimalSeparator());
            if (separatorIndex >= 0) {
                int fractionEnd = separatorIndex + 1;
                while (fractionEnd < formatted.length() && Character.isDigit(formatted.charAt(fractionEnd))) {
                    fractionEnd++;
                }
                formatted = formatted.substring(0, separatorIndex) + formatted.substring(fractionEnd);
            }
        }
        editText.setText(formatted);
        // Putting the cursor at the end keeps the next typed digit appended to the amount.
        editText.setSelection(formatted.length());
        // Reset our listener to resume reacting to changes after updating the view.
        editText.addTextChangedListener(this);
    }
}
