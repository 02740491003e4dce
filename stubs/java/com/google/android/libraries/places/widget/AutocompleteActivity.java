// Stand-in for Google Places' com.google.android.libraries.places.widget.AutocompleteActivity, which the
// registry can't serve. Instead of Google's search, a plain screen: one field for the address
// ("street, city, province, postal code, country") and an OK button. OK returns RESULT_OK with the Place made
// from the typed text (Place.fromTypedText, only the requested fields); back returns RESULT_CANCELED.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        EditText address = new EditText(this);
        address.setHint("Street, City, Province, Postal code, Country");
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        root.addView(address, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            String text = address.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                address.setError("Enter an address");
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, Place.fromTypedText(text, getFields())));
            finish();
        });
        root.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private List<Place.Field> getFields() {
        List<Place.Field> fields = new ArrayList<>();
        ArrayList<String> names = getIntent().getStringArrayListExtra(Autocomplete.EXTRA_FIELDS);
        if (names != null) {
            for (String name : names) {
                fields.add(Place.Field.valueOf(name));
            }
        }
        return fields;
    }
}
