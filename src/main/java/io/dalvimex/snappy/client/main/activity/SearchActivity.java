/*
 * Searches one store's menu. The store id comes from the intent and the store loads
 * asynchronously; typed text goes to the server after a 300 ms pause, and the returned item codes
 * are turned into names through the loaded store. An empty box shows the saved search history
 * instead. One adapter holds both kinds of row, and an empty item code marks a history row.
 * Picking a row saves its name to history and finishes with its item code as the result.
 */
package io.dalvimex.snappy.client.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends SnappyActivity {
    private EditText searchBox;
    private HistoryAdapter searchAdapter;
    public static final String INTENT_STORE_ID_KEY = "storeId";
    public static final String INTENT_MENU_ITEM_CODE_KEY = "menuItemCode";
    private Handler searchHandler;
    private String storeId;
    private StoreREST store;

    public SearchActivity() {
        super(true);
    }

    /**
     * itemCode is empty for history rows and set for server results; toString returns the name.
     */
    class SearchListItem {
        String itemCode;
        String itemName;

        SearchListItem(String itemCode, String itemName) {
            this.itemCode = itemCode;
            this.itemName = itemName;
        }

        @Override
        public String toString() {
            return itemName;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        storeId = getIntent().getStringExtra(INTENT_STORE_ID_KEY);
        if (storeId == null) {
            // Search cannot run without a store, so a missing extra fails at once.
            throw new RuntimeException("StoreID for search activity cannot be null");
        }
        // Until this callback sets store, non-empty text changes are ignored; on failure store
        // stays null and no search is sent.
        SnappySingleton.getInstance().getStoreFromStoreId(this, true, storeId, store -> {
            if (store != null) {
                this.store = store;
                actionBarController.setTitle(store.getName());
                store.loadMenus(this, null, false);
            } else {
                Toast.makeText(this, getString(R.string.error_loading_store), Toast.LENGTH_SHORT).show();
            }
        });
        actionBarController.setPreviousClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        });

        actionBarController.setPreviousVisibility(View.VISIBLE);
        searchBox = (EditText) findViewById(R.id.search_box);
        ImageView deleteImg = (ImageView) findViewById(R.id.search_delete);
        ListView listView = (ListView) findViewById(R.id.search_list);
        searchHandler = new Handler();
        searchAdapter = getHistoryAdapter();
        listView.setAdapter(searchAdapter);
        // Returns the selected row's item code; for a history row that code is empty.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            SearchListItem item = searchAdapter.getItem(position);
            saveSearchItem(item.itemName);
            finishActivity(item.itemCode);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        });

        deleteImg.setOnClickListener(v -> searchBox.setText(""));

        // The IME search action only saves the typed text to history and hides the keyboard;
        // results come from the text watcher.
        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                saveSearchItem(v.getText().toString());
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
                // Each keystroke cancels the pending search, so only text left unchanged for 300
                // ms reaches the server.
                searchHandler.removeCallbacksAndMessages(null);
                // Clearing the box swaps the results back to the history list, read fresh from
                // preferences.
                if (TextUtils.isEmpty(s)) {
                    searchAdapter.clear();
                    searchAdapter.addAll(getHistoryItems());
                    searchAdapter.notifyDataSetChanged();
                } else {
                    if (store == null) return;
                    searchHandler.postDelayed(() -> {
                        String query = s.toString();
                        SnappyRESTClient.search(SearchActivity.this, query, storeId, 20,
                                result -> {
                                    // Drops a response whose query no longer matches the box, so a
                                    // slow reply cannot replace newer results.
                                    if (!query.equals(searchBox.getText().toString())) return;
                                    searchAdapter.clear();
                                    List<SearchListItem> items = new ArrayList<>();
                                    if (result != null) {
                                        for (String itemCode : result) {
                                            MenuItem menuItem = store.getItemByCode(itemCode);
                                            // Codes not found in the loaded menus are shown as the
                                            // raw code.
                                            String itemName = menuItem != null ? menuItem.name : itemCode;
                                            items.add(new SearchListItem(itemCode, itemName));
                                        }
                                        searchAdapter.addAll(items);
                                    }
                                    searchAdapter.notifyDataSetChanged();
                                },
                                error -> UIUtils.showToastError(SearchActivity.this, error, R.string.error_search_menu));
                    }, 300);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * History entries get an empty item code, which getView uses to draw them with a delete
     * button.
     */
    private List<SearchListItem> getHistoryItems() {
        List<String> searchedItems = PreferenceUtils.getMenuSearchHistory(this);
        List<SearchListItem> items = new ArrayList<>();
        for(String name: searchedItems) {
            items.add(new SearchListItem("",name));
        }
        return items;
    }

    /**
     * Passes true to the preference helper for this name; removeSearchItem passes false.
     */
    private void saveSearchItem(String name) {
        PreferenceUtils.updateMenuSearchHistory(this, name, true);
    }

    private void removeSearchItem(String name) {
        PreferenceUtils.updateMenuSearchHistory(this, name, false);
    }

    private HistoryAdapter getHistoryAdapter() {
        return new HistoryAdapter(this, getHistoryItems());
    }

    class HistoryAdapter extends ArrayAdapter<SearchListItem> {
        HistoryAdapter(Context context, List<SearchListItem> users) {
            super(context,0, users);
        }

        /**
         * Rows are inflated fresh each time, without reusing convertView; result rows use the
         * platform single-line layout, and history rows use the custom layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SearchListItem item = getItem(position);
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            if (!TextUtils.isEmpty(item.itemCode)) {
                TextView view = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, null);
                view.setText(item.itemName);
                return view;
            }
            LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.search_history_item, null);
            LinearLayout deleteBtn = (LinearLayout) layout.findViewById(R.id.search_history_delete);
            // The item is looked up again at click time, removed from preferences and from the
            // adapter, and the list is redrawn.
            deleteBtn.setOnClickListener(v -> {
                SearchListItem item1 = getItem(position);
                removeSearchItem(item1.itemName);
                remove(item1);
                notifyDataSetChanged();
            });
            TextView textView = (TextView) layout.findViewById(R.id.search_history_item);
            textView.setText(item.itemName);
            // Tapping the history text puts it in the box, which starts a new search through the
            // text watcher, and saves it to history again.
            textView.setOnClickListener(v -> {
                searchBox.setText(item.itemName);
                saveSearchItem(item.itemName);
            });
            return layout;
        }
    }

    /**
     * Returns the item code under INTENT_MENU_ITEM_CODE_KEY with RESULT_OK; the caller adds the
     * slide animation.
     */
    private void finishActivity(String itemCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_MENU_ITEM_CODE_KEY, itemCode);
        setResult(RESULT_OK, intent);
        finish();
    }
}
