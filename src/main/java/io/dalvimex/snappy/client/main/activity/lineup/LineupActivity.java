/*
 * Runs a store's join-the-line form. onCreate requires the storeId extra, fills in the party sizes
 * and the contact fields, and keeps the join button disabled until the asynchronous store load
 * sets the store field, which the join path later reads for its table categories. A tap on join
 * validates the form and then fetches the store's dynamic info again. When that info shows no
 * wait, the activity finishes at once. Otherwise addToLine posts a LineupREST built from the form
 * and opens the lineup detail on success. Both outcomes set RESULT_OK with the boolean result
 * extra; back sets RESULT_CANCELED.
 */
package io.dalvimex.snappy.client.main.activity.lineup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.lineup.LineupREST;
import io.dalvimex.snappy.client.model.store.StoreDynamicInfoREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.store.TableCategorySetting;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins a store's line: party size, table category (when the store has them), name, mobile and an
 * extra request. If nobody is waiting for the chosen table category (or, without categories,
 * nobody is waiting at all) there is no need to line up, and the screen returns "lineupNeeded"
 * false. Otherwise the party is added to the line, the lineup detail opens and "lineupNeeded" is
 * true.
 */
public class LineupActivity extends SnappyActivity {

    /**
     * Callers must put the store id under this key; onCreate throws if it is absent.
     */
    private static final String INTENT_STORE_ID_KEY = "storeId";
    /**
     * Result extra set with RESULT_OK: false when the line was empty at join time, true after the
     * party was added.
     */
    public static final String INTENT_RESULT_LINEUP_NEEDED = "lineupNeeded";

    /**
     * The spinner lists sizes 1 to 20, so position p stands for p + 1 people.
     */
    private static final int MAX_PARTY_SIZE = 20;

    private String storeId;
    private StoreREST store;

    private TextView storeName;
    private TextView waitInfo;
    private Spinner partySize;
    private View tableCategoryContainer;
    private Spinner tableCategory;
    private EditText name;
    private EditText mobile;
    private EditText additionalRequests;
    private Button joinButton;

    public LineupActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lineup);

        storeId = getIntent().getStringExtra(INTENT_STORE_ID_KEY);
        if (storeId == null) {
            throw new RuntimeException("Lineup activity needs storeId to be set");
        }

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setTitle(R.string.lineup_title);
        actionBarController.setPreviousVisibility(View.VISIBLE);
        actionBarController.setPreviousClickListener(v -> onBackPressed());

        storeName = findViewById(R.id.lineup_store_name);
        waitInfo = findViewById(R.id.lineup_wait_info);
        partySize = findViewById(R.id.lineup_party_size);
        tableCategoryContainer = findViewById(R.id.lineup_table_category_container);
        tableCategory = findViewById(R.id.lineup_table_category);
        name = findViewById(R.id.lineup_name);
        mobile = findViewById(R.id.lineup_mobile);
        additionalRequests = findViewById(R.id.lineup_additional_request);
        joinButton = findViewById(R.id.lineup_join);
        joinButton.setOnClickListener(v -> onJoin());
        // Disabled until the store has loaded, because onJoin and getSelectedTableCategory read
        // the store field. If the load returns null, the button stays disabled.
        joinButton.setEnabled(false);

        List<String> partySizes = new ArrayList<>();
        for (int party = 1; party <= MAX_PARTY_SIZE; party++) {
            // Index 0 gets the singular label, so the entry at position p reads p + 1 people,
            // which addToLine relies on.
            partySizes.add(party == 1 ? getString(R.string.one_person) : getString(R.string.number_of_people, party));
        }
        ArrayAdapter<String> partyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, partySizes);
        partyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        partySize.setAdapter(partyAdapter);

        // Defaults as for a reservation: the signed-in user's name and telephone, otherwise the
        // last ones entered.
        UserREST user = SnappySingleton.getUser();
        // The name falls back to the saved name when nobody is signed in or the user's name is
        // empty. The mobile uses the user's telephone whenever a user is signed in, even an empty
        // one.
        name.setText(user != null && !TextUtils.isEmpty(user.getNameString()) ? user.getNameString() : PreferenceUtils.getCustomerName(this));
        mobile.setText(user != null ? user.getTelephone() : PreferenceUtils.getTelephone(this));

        showLoading();
        SnappySingleton.getInstance().getStoreFromStoreId(this, true, storeId, store -> {
            hideLoading();
            this.store = store;
            if (store == null) {
                Toast.makeText(this, R.string.error_loading_store, Toast.LENGTH_SHORT).show();
                return;
            }
            storeName.setText(store.getName());
            // The spinner entries keep the array's order, so getSelectedTableCategory can map a
            // position straight back to an index.
            initTableCategories(store.getTableCategorySetting());
            joinButton.setEnabled(true);

            // The wait text is for display only. A null info leaves the text unchanged, and a
            // failure shows the server error text; neither affects joining.
            SnappyRESTClient.getStoreDynamicInfo(this, storeId, info -> {
                if (info != null) {
                    waitInfo.setText(getString(R.string.lineup_wait_info, info.getStoreWaitInfoAsString(this), info.getWaitTimeAsString(this)));
                }
            }, error -> waitInfo.setText(R.string.error_contacting_server));
        });
    }

    /**
     * A null or empty array hides the selector, and getSelectedTableCategory then returns null.
     */
    private void initTableCategories(TableCategorySetting[] categories) {
        if (categories == null || categories.length == 0) {
            tableCategoryContainer.setVisibility(View.GONE);
            return;
        }
        tableCategoryContainer.setVisibility(View.VISIBLE);
        List<String> labels = new ArrayList<>();
        for (TableCategorySetting category : categories) {
            labels.add(category.getDisplayString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tableCategory.setAdapter(adapter);
    }

    private TableCategorySetting getSelectedTableCategory() {
        TableCategorySetting[] categories = store.getTableCategorySetting();
        if (categories == null || categories.length == 0) {
            return null;
        }
        int position = tableCategory.getSelectedItemPosition();
        // Guards against INVALID_POSITION (-1) when nothing is selected, returning null, which
        // hasWait and addToLine treat as having no category.
        return position >= 0 && position < categories.length ? categories[position] : null;
    }

    /**
     * Every check runs so that all problems are marked at once, as on the reservation screen.
     */
    private boolean validate() {
        boolean error = false;
        // Any mobile of fewer than 10 characters is rejected; for example, "5551234" (7) fails.
        if (mobile.getText().toString().length() < 10) {
            mobile.setError(getString(R.string.error_customer_mobile));
            mobile.requestFocus();
            error = true;
        }
        if (TextUtils.isEmpty(name.getText().toString())) {
            name.setError(getString(R.string.error_customer_name));
            // Name is checked after mobile, so when both fail the focus ends on the name field.
            name.requestFocus();
            error = true;
        } else {
            name.setError(null);
        }
        return !error;
    }

    private void onJoin() {
        // A null store means the store load is still pending or has failed.
        if (store == null || !validate()) {
            return;
        }

        // Read before the asynchronous call, so the category in effect at the tap is the one
        // checked and submitted.
        final TableCategorySetting category = getSelectedTableCategory();
        showLoading();
        // The line is checked again at the moment of joining, for the chosen table category.
        SnappyRESTClient.getStoreDynamicInfo(this, storeId, info -> {
            // A null info skips the shortcut and falls through to addToLine, so the party joins
            // whenever the line cannot be shown to be empty.
            if (info != null && !hasWait(info, category)) {
                hideLoading();
                Intent data = new Intent();
                data.putExtra(INTENT_RESULT_LINEUP_NEEDED, false);
                setResult(RESULT_OK, data);
                finish();
                return;
            }
            // The loading indicator is still showing here; the addToLine callbacks hide it.
            addToLine(category);
        }, error -> {
            hideLoading();
            UIUtils.showToastError(this, error, R.string.error_join_lineup);
        });
    }

    private boolean hasWait(StoreDynamicInfoREST info, TableCategorySetting category) {
        // Without a category the whole line counts; for example, lineSize 0 means no wait.
        if (category == null) {
            return info.lineSize > 0;
        }
        // A category missing from tableLineup counts as no wait. For example, with tableLineup
        // {"A": 3} and category "B", waiting is null, hasWait is false and no lineup is needed.
        Integer waiting = info.tableLineup == null ? null : info.tableLineup.get(category.code);
        return waiting != null && waiting > 0;
    }

    private void addToLine(TableCategorySetting category) {
        LineupREST lineup = new LineupREST();
        lineup.storeId = storeId;
        lineup.name = name.getText().toString();
        lineup.telephone = mobile.getText().toString();
        // Converts the zero-based spinner position to a count; position 3 becomes a party of 4.
        lineup.size = partySize.getSelectedItemPosition() + 1;
        // Null when the store has no table categories.
        lineup.tableCategoryCode = category != null ? category.code : null;
        lineup.cpAdditionalRequest = additionalRequests.getText().toString();

        SnappyRESTClient.addToLine(this, lineup, storeId, result -> {
            hideLoading();
            if (result == null) {
                Toast.makeText(this, R.string.error_join_lineup, Toast.LENGTH_SHORT).show();
                return;
            }
            // Saved only after a successful join; these become the defaults in onCreate when
            // nobody is signed in.
            PreferenceUtils.setCustomerName(this, lineup.name);
            PreferenceUtils.setTelephone(this, lineup.telephone);

            Intent detail = new Intent(this, LineupDetailActivity.class);
            // The detail screen receives the server's returned lineup, not the locally built one.
            detail.putExtra(LineupDetailActivity.INTENT_LINEUP_INFO, result);
            detail.putExtra(LineupDetailActivity.INTENT_JUST_CREATED, true);
            startActivity(detail);

            // The detail is started before this screen finishes, so the caller gets the result
            // while the detail is opening.
            Intent data = new Intent();
            data.putExtra(INTENT_RESULT_LINEUP_NEEDED, true);
            setResult(RESULT_OK, data);
            finish();
        }, (ErrorREST error) -> {
            hideLoading();
            UIUtils.showToastError(this, error, R.string.error_join_lineup);
        });
    }

    @Override
    public void onBackPressed() {
        // Back always reports a cancel, which the caller can tell apart from both RESULT_OK
        // outcomes.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
