/*
 * Builds a single-choice list from the current store's delivery address strings and pre-checks the
 * one passed in. A tap on any row returns that exact string. Back returns RESULT_CANCELED with no
 * data. Without a store the list is empty, so only back is possible.
 */
package io.dalvimex.snappy.client.main.activity.shoppingcart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the fixed delivery addresses of the current store. The address passed in "selectedAddress"
 * is marked; a tap returns RESULT_OK with the chosen address in "selectedAddress".
 */
public class SelectAddressActivity extends SnappyActivity {

    public static final String INTENT_SELECTED_ADDRESS = "selectedAddress";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setTitle(R.string.select_address);
        actionBarController.setPreviousVisibility(View.VISIBLE);
        actionBarController.setPreviousClickListener(v -> onBackPressed());

        StoreREST store = SnappySingleton.getStore();
        // The list is created before the store check so the adapter always gets a non-null list.
        final List<String> addresses = new ArrayList<>();
        if (store != null) {
            // With a store present, settings, deliverySettings and the address list are
            // dereferenced directly, so all three must exist.
            addresses.addAll(store.settings.deliverySettings.deliveryAddresses);
        }

        ListView list = findViewById(R.id.select_address_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, addresses));
        // The match uses String.equals. For example, with addresses ["A", "B"] and extra "B", row
        // 1 is checked. A null or unknown extra gives -1 and nothing is checked, and with
        // duplicate strings only the first is checked.
        int selected = addresses.indexOf(getIntent().getStringExtra(INTENT_SELECTED_ADDRESS));
        if (selected >= 0) {
            list.setItemChecked(selected, true);
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            // The position indexes the same list the adapter shows, so the returned string is the
            // tapped one.
            data.putExtra(INTENT_SELECTED_ADDRESS, addresses.get(position));
            setResult(RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        });
    }

    @Override
    public void onBackPressed() {
        // This is also reached through the action bar's previous button.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}
