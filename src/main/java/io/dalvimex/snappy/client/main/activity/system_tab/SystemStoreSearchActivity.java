/*
 * Lets the user pick a store search query and a search address, and returns the query to the
 * calling activity as the result. Two edit boxes share the screen, and whichever has focus shows
 * its own list. The query box shows saved history when empty. Otherwise it shows server hints,
 * fetched after a short typing pause. The address box shows saved addresses, headed by a
 * current-location row, when empty and Places autocomplete predictions otherwise. Choosing a query
 * saves it to history and finishes, while choosing an address saves it and moves focus back to the
 * query box.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.PlacesClient;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.GooglePlaceAdapter;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class SystemStoreSearchActivity extends SnappyActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code for the fine-location prompt, matched again in onRequestPermissionsResult so
     * that only this prompt's answer triggers the current-location choice.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 100;
    /**
     * Same key for both directions: the caller passes the starting query under it, and
     * finishActivity returns the chosen query under it.
     */
    public static final String INTENT_QUERY_STRING_KEY = "queryString";

    private EditText searchBox;
    private EditText addressBox;

    private ListView searchList;
    private ListView addressList;

    private SearchAdapter searchAdapter;
    private GooglePlaceAdapter addressAdapter;
    private AddressHistoryAdapter addressHistoryAdapter;

    /**
     * Created in onCreate on the main thread, so posted hint lookups run there and can touch the
     * views directly; it also lets pending lookups be cancelled as a group.
     */
    private Handler searchHandler;

    protected PlacesClient placesClient;

    public SystemStoreSearchActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept off here, presumably so taps on the suggestion lists do not close the keyboard
        // while typing; the flag is read by the base activity.
        dismissKeyboardOnTouchOutside = false;
        // Construct a PlacesClient
        placesClient = Places.createClient(this);
        setContentView(R.layout.activity_system_store_search);

        Intent intent = getIntent();
        String queryString = intent.getStringExtra(INTENT_QUERY_STRING_KEY);

        SnappyActionBarController mActionBar = new SnappyActionBarController(this);
        mActionBar.setPreviousClickListener(v -> finish());
        mActionBar.setPreviousVisibility(View.VISIBLE);
        mActionBar.setTitle("");

        // Search
        searchBox = findViewById(R.id.search_box);
        ImageView searchDelete = findViewById(R.id.search_delete);
        searchList = findViewById(R.id.search_list);
        searchHandler = new Handler();

        searchAdapter = new SearchAdapter(this, new ArrayList<>());
        searchList.setAdapter(searchAdapter);
        searchAdapter.addAll(getHistoryItems());

        // A tapped row, history or hint alike, becomes the final query and is saved to history
        // first.
        searchList.setOnItemClickListener((parent, view, position, id) -> {
            String selectedItem = searchAdapter.getItem(position);
            saveSearchItem(selectedItem);
            finishActivity(selectedItem);
        });

        searchDelete.setOnClickListener(view -> searchBox.setText(""));

        // The keyboard search key submits whatever is typed, even text not in the list;
        // saveSearchItem skips empty text, but the empty string is still returned.
        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                final String queryString1 = v.getText().toString();
                saveSearchItem(queryString1);
                finishActivity(queryString1);
                return true;
            }
            return false;
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce: every keystroke cancels the pending lookup. Typing "a" then "b" 100 ms
                // apart drops the "a" lookup, so only "ab" is sent, 300 ms after the last key.
                searchHandler.removeCallbacksAndMessages(null);
                if (TextUtils.isEmpty(s)) {
                    // Notifications are paused so that clear and addAll cause one list refresh
                    // instead of one per change.
                    searchAdapter.setNotifyOnChange(false);
                    searchAdapter.clear();
                    searchAdapter.addAll(getHistoryItems());
                    searchAdapter.setNotifyOnChange(true);
                    searchAdapter.notifyDataSetChanged();
                } else {
                    long delay = 300;
                    searchHandler.postDelayed(() -> {
                        String query = s.toString();
                        SnappyRESTClient.getSearchHint(SystemStoreSearchActivity.this, query, results -> {
                            // Drops a late response whose query no longer matches the box, so an
                            // older reply cannot overwrite newer hints or the history shown after
                            // clearing.
                            if (!query.equals(searchBox.getText().toString())) return;
                            if (results != null) {
                                searchAdapter.setNotifyOnChange(false);
                                searchAdapter.clear();
                                searchAdapter.addAll(results);
                                searchAdapter.setNotifyOnChange(true);
                                searchAdapter.notifyDataSetChanged();
                            } else {
                                // A null result empties the list; notify-on-change is on again at
                                // this point, so the clear refreshes the view.
                                searchAdapter.clear();
                            }
                        }, error -> {
                            // Errors are ignored
                        });
                    }, delay);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Address
        addressBox = findViewById(R.id.address_box);

        ImageView addressDelete = findViewById(R.id.address_delete);
        addressList = findViewById(R.id.address_list);
        addressAdapter = new GooglePlaceAdapter(this, placesClient, null, true);
        List<PreferenceUtils.AddressInfo> historyItems = new ArrayList<>(getAddressHistoryItems());
        // Index 0 is a fixed current-location entry with no place id; the item click handler and
        // AddressHistoryAdapter both treat position 0 as this entry.
        historyItems.add(0, new PreferenceUtils.AddressInfo(getString(R.string.current_location), null));
        addressHistoryAdapter = new AddressHistoryAdapter(this, historyItems);
        searchList.setAdapter(searchAdapter);
        searchAdapter.addAll(getHistoryItems());

        // The search key on the address box submits the query box text, not the address, since the
        // address was already saved when picked.
        addressBox.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                saveSearchItem(searchBox.getText().toString());
                finishActivity(searchBox.getText().toString());
                return true;
            }
            return false;
        });

        addressBox.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Switches adapters instead of refilling one: empty text shows saved addresses,
                // and any text shows Places predictions filtered on that text. The identity checks
                // avoid resetting the list on every keystroke.
                if (TextUtils.isEmpty(s)) {
                    if (addressList.getAdapter() != addressHistoryAdapter)
                        addressList.setAdapter(addressHistoryAdapter);
                } else {
                    if (addressList.getAdapter() != addressAdapter)
                        addressList.setAdapter(addressAdapter);
                    addressAdapter.getFilter().filter(s);
                }
            }
        });

        addressDelete.setOnClickListener(view -> {
            // Passing null clears the box and also passes null as the saved search address,
            // without touching history; focus stays on the address box.
            setAddress(null, false);
            addressBox.requestFocus();
        });

        addressList.setOnItemClickListener((parent, view, position, id) -> {
            PreferenceUtils.AddressInfo selectedItem = null;
            // The check is on position alone, so the first row of whichever adapter is showing
            // takes the current-location path. Without permission the choice waits for
            // onRequestPermissionsResult.
            if (position == 0) {
                // Use Current Location
                if (ContextCompat.checkSelfPermission(SystemStoreSearchActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(SystemStoreSearchActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                else setAddress(null, true);
            } else {
                // History rows already hold an AddressInfo; predictions are converted using their
                // plain full text, with no styling because of the null, and their place id.
                if (parent.getAdapter().getItem(position) instanceof PreferenceUtils.AddressInfo) {
                    selectedItem = (PreferenceUtils.AddressInfo) parent.getAdapter().getItem(position);
                } else if (parent.getAdapter().getItem(position) instanceof AutocompletePrediction) {
                    AutocompletePrediction autocompletePrediction = (AutocompletePrediction) parent.getAdapter().getItem(position);
                    selectedItem = new PreferenceUtils.AddressInfo(autocompletePrediction.getFullText(null).toString(), autocompletePrediction.getPlaceId());
                }
                setAddress(selectedItem, true);
            }
        });

        // Focus decides which list is visible, so moving focus in setAddress also swaps the lists.
        searchBox.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                searchList.setVisibility(View.VISIBLE);
                addressList.setVisibility(View.GONE);
            }
        });
        addressBox.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                addressList.setVisibility(View.VISIBLE);
                searchList.setVisibility(View.GONE);
            }
        });

        // Setting the text fires the query watcher, so a non-empty starting query starts a hint
        // lookup right away.
        searchBox.setText(queryString);
        PreferenceUtils.AddressInfo lastSearchedAddress = PreferenceUtils.getSavedSearchAddress(this);
        // Restores the last chosen address name; this also fires the address watcher.
        addressBox.setText(lastSearchedAddress != null ? lastSearchedAddress.name : null);
    }

    @Override
    public void onPause() {
        super.onPause();
        UIUtils.hideKeyboard(this);
    }

    /**
     * A null address means current location or cleared, and shows an empty box. When requestFocus
     * is true the query box takes focus, which brings its list back.
     */
    private void setAddress(PreferenceUtils.AddressInfo addressInfo, boolean requestFocus) {
        addressBox.setText(addressInfo == null ? null : addressInfo.name);
        saveAddressItem(addressInfo);
        if (requestFocus) {
            searchBox.requestFocus();
        }
    }

    private List<String> getHistoryItems() {
        return PreferenceUtils.getStoreSearchHistory(this);
    }

    private List<PreferenceUtils.AddressInfo> getAddressHistoryItems() {
        return PreferenceUtils.getAddressSearchHistory(this);
    }

    /**
     * Empty queries are never stored in history.
     */
    private void saveSearchItem(String item) {
        if (!TextUtils.isEmpty(item))
            PreferenceUtils.updateStoreSearchHistory(this, item, true);
    }

    /**
     * Only real addresses go into history, but the saved search address is always overwritten,
     * including with null for current location.
     */
    private void saveAddressItem(PreferenceUtils.AddressInfo addressInfo) {
        if (addressInfo != null)
            PreferenceUtils.updateAddressSearchHistory(this, addressInfo, true);
        PreferenceUtils.saveSearchAddress(this, addressInfo);
    }

    private void removeSearchItem(String item) {
        PreferenceUtils.updateStoreSearchHistory(this, item, false);
    }

    private void removeAddressItem(PreferenceUtils.AddressInfo addressInfo) {
        PreferenceUtils.updateAddressSearchHistory(this, addressInfo, false);
    }

    /**
     * The result is always RESULT_OK with the query; backing out through the action bar or Back
     * calls finish without a result.
     */
    private void finishActivity(String queryString) {
        Intent i = new Intent();
        i.putExtra(INTENT_QUERY_STRING_KEY, queryString);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("StoreSearch", "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

        Toast.makeText(this, getString(R.string.error_google_api, connectionResult.getErrorMessage()), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant in the first slot selects current location; an empty result array means the
        // prompt was cancelled and nothing changes.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAddress(null, true);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Row layout depends on the query box: with text, rows are plain hint lines; when empty, rows
     * are history entries with a delete button. convertView is ignored, so every row is inflated
     * anew.
     */
    private class SearchAdapter extends ArrayAdapter<String> {
        SearchAdapter(@NonNull Context context, List<String> products) {
            super(context, 0, products);
        }

        @SuppressLint("InflateParams")
        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            String item = getItem(position);
            // Reads the activity's query field; the local TextView declared below shadows that
            // name only from its own line on.
            String queryString = searchBox.getText().toString();

            TextView searchBox;
            View itemView;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (!TextUtils.isEmpty(queryString)) {
                itemView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                searchBox = (TextView) itemView;
            } else {
                itemView = inflater.inflate(R.layout.search_history_item, parent, false);
                LinearLayout deleteButton = itemView.findViewById(R.id.search_history_delete);
                // Deletion removes the entry from stored history and from the adapter; position is
                // the one captured when this row was built.
                deleteButton.setOnClickListener(view -> {
                    String searchItem = getItem(position);
                    removeSearchItem(searchItem);
                    remove(searchItem);
                    notifyDataSetChanged();
                });
                searchBox = itemView.findViewById(R.id.search_history_item);
            }
            searchBox.setText(item);

            return itemView;
        }
    }

    /**
     * Position 0 is always the current-location row with its own layout; the other rows show saved
     * addresses with a delete button, and convertView is never reused.
     */
    private class AddressHistoryAdapter extends ArrayAdapter<PreferenceUtils.AddressInfo> {
        AddressHistoryAdapter(@NonNull Context context, List<PreferenceUtils.AddressInfo> resource) {
            super(context, 0, resource);
        }

        @SuppressLint("InflateParams")
        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (position == 0) {
                return inflater.inflate(R.layout.current_location_list_item, parent, false);
            } else {
                final PreferenceUtils.AddressInfo addressInfo = getItem(position);

                View itemView = inflater.inflate(R.layout.search_history_item, parent, false);
                LinearLayout deleteButton = itemView.findViewById(R.id.search_history_delete);
                // Removes the address from stored history and from the list; the position is the
                // one captured when this row was built.
                deleteButton.setOnClickListener(view -> {
                    PreferenceUtils.AddressInfo selectedItem = getItem(position);
                    removeAddressItem(selectedItem);
                    remove(selectedItem);
                    notifyDataSetChanged();
                });

                TextView addressBox = itemView.findViewById(R.id.search_history_item);
                addressBox.setText(addressInfo == null ? "" : addressInfo.name);
                // The row text handles its own click and applies the address directly, saving it
                // to history and focusing the query box.
                addressBox.setOnClickListener(view -> setAddress(addressInfo, true));

                return itemView;
            }
        }
    }
}
