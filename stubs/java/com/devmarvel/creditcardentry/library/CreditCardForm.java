// Stand-in for com.devmarvel.creditcardentry.library.CreditCardForm, which the registry can't serve:
// a card entry row with three fields (number, expiry "MM/YY", security code). isCreditCardValid checks what
// was entered: a 13-19 digit number passing the Luhn check, an expiry month not in the past, a 3-4 digit code.
package com.devmarvel.creditcardentry.library;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

public class CreditCardForm extends LinearLayout {

    private final EditText cardNumber;
    private final EditText expDate;
    private final EditText securityCode;

    public CreditCardForm(Context context) {
        this(context, null);
    }

    /**
     * Three plain EditTexts: unlike the library, the number is not grouped or checked for card
     * type as typed, focus does not move on by itself, and XML attributes are ignored.
     */
    public CreditCardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        cardNumber = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER, 23, 3f);
        expDate = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 5, 1.2f);
        securityCode = addField(context, "CVC", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4, 1f);
    }

    private EditText addField(Context context, String hint, int inputType, int maxLength, float weight) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public void setCardNumber(String number, boolean nextField) {
        cardNumber.setText(number);
        if (nextField) {
            expDate.requestFocus();
        }
    }

    public void setExpDate(String date, boolean nextField) {
        expDate.setText(date);
        if (nextField) {
            securityCode.requestFocus();
        }
    }

    public void setSecurityCode(String code, boolean nextField) {
        securityCode.setText(code);
        if (nextField) {
            securityCode.clearFocus();
        }
    }

    public CreditCard getCreditCard() {
        return new CreditCard(getNumberDigits(), getExpMonth(), getExpYear(), securityCode.getText().toString().trim());
    }

    public boolean isCreditCardValid() {
        return isNumberValid(getNumberDigits()) && isExpiryValid() && securityCode.getText().toString().trim().matches("\\d{3,4}");
    }

    private String getNumberDigits() {
        return cardNumber.getText().toString().replaceAll("[\\s-]", "");
    }

    private String[] getExpParts() {
        String value = expDate.getText().toString().trim();
        if (!value.matches("\\d{1,2}/\\d{2}")) {
            return null;
        }
        return value.split("/");
    }

    private Integer getExpMonth() {
        String[] parts = getExpParts();
        return parts == null ? null : Integer.valueOf(parts[0]);
    }

    private Integer getExpYear() {
        String[] parts = getExpParts();
        return parts == null ? null : Integer.valueOf(parts[1]);
    }

    private boolean isExpiryValid() {
        Integer month = getExpMonth();
        Integer year = getExpYear();
        if (month == null || year == null || month < 1 || month > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int fullYear = 2000 + year;
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        // The card is good through the end of its expiry month.
        return fullYear > currentYear || (fullYear == currentYear && month >= currentMonth);
    }

    private static boolean isNumberValid(String number) {
        if (!number.matches("\\d{13,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
