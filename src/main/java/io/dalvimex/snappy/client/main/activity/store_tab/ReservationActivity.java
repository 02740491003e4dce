/*
 * Runs the screen for booking a new reservation, or for editing the one passed in the intent, at
 * the store whose id the intent must carry. Once the store loads, doDataInit fills three wheels
 * (party size, date, quarter-hour time) and the contact fields, then asks the server for open
 * slots near the chosen moment. Scrolling the wheels only updates the summary; closing the wheel
 * panel sends a new slot query. The slot picked in the horizontal selector, not the wheel time, is
 * what create or update sends. Guest tags are fetched once, cached, and shown as chips whose view
 * tags hold the tag codes.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import cz.msebera.android.httpclient.Header;

import io.blackbox_vision.wheelview.LoopScrollListener;
import io.blackbox_vision.wheelview.view.WheelView;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.reservation.ReservationDoneActivity;
import io.dalvimex.snappy.client.main.view.SnappyToggleButtonSelector;
import io.dalvimex.snappy.client.main.view.TagListView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.GuestTag;
import io.dalvimex.snappy.client.model.reservation.CPReservationUpdateRequest;
import io.dalvimex.snappy.client.model.reservation.ReservationREST;
import io.dalvimex.snappy.client.model.reservation.ReservationTimeSlotsREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.Callback;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;

/**
 * reservationDate, reservationTime and minimumReservationDate stay null until populateWheelData
 * runs inside the store callback, and updateSummary and updateAvailableTimes both read them.
 */
public class ReservationActivity extends SnappyActivity {

    public static final String INTENT_RESERVATION_KEY = "reservation";
    public static final String INTENT_STORE_ID_KEY = "storeId";

    /**
     * One time-wheel step in hours, so the wheel holds 24 / 0.25 = 96 entries and position i
     * stands for the hour value i * 0.25; position 73 gives 18.25.
     */
    private static final double TIME_INTERVAL = 0.25;
    /**
     * Inclusive upper end of the party-size wheel; with a minimum of 2 the wheel lists 19 entries.
     */
    private static final int MAX_PEOPLE = 20;

    /**
     * Feeds the horizontal slot selector with hour values as doubles, drawing each as a card and
     * recoloring it when the selector reports a selection change.
     */
    private class AvailableTimesAdapter extends ArrayAdapter<Double>
                                        implements SnappyToggleButtonSelector.SnappyToggleButtonSelectorAdapter {
        AvailableTimesAdapter(@NonNull Context context) {
            // The resource ids are -1 because getView inflates its own card layout and never uses
            // the ArrayAdapter defaults.
            super(context, -1, -1, new ArrayList<Double>());
        }

        void setTimes(List<Double> availableTimes) {
            // Notification is turned off so that clear and addAll don't each refresh the selector;
            // the single notifyDataSetChanged at the end replaces them.
            setNotifyOnChange(false);
            clear();
            addAll(availableTimes);
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Double time = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());

            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.reservation_time_item_card, parent, false);
            }

            TextView textView = (TextView)view.findViewById(R.id.reservation_time_item_card_text);
            // A null entry is drawn as hour 0 instead of failing.
            textView.setText(Utils.timeToString(getContext(), time == null ? 0 : time));

            return view;
        }

        @Override
        public void onViewSelected(View v, boolean selected) {
            // Only a CardView root can take a card background, so any other view is left
            // unchanged.
            if(!(v instanceof CardView)) {
                return;
            }

            CardView cardView = (CardView)v;

            Context context = getContext();
            cardView.setCardBackgroundColor(selected ?
                    ContextCompat.getColor(context, R.color.SnappyDefaultThemePrimary) :
                    ContextCompat.getColor(context, R.color.white) );

            TextView textView = (TextView)v.findViewById(R.id.reservation_time_item_card_text);
            textView.setTextColor(selected ?
                    ContextCompat.getColor(getContext(), R.color.white) :
                    ContextCompat.getColor(getContext(), R.color.black) );
        }
    }

    Chip addTag;
    Chip editTag;
    View tagContainer;
    ChipGroup tagGroup;

    View wheelContainer;
    WheelView partySizeWheel;
    WheelView dateWheel;
    WheelView timeWheel;
    TextView summary;
    Button doneButton;

    Button reservationButtonBar;
    View fieldContainer;
    SnappyToggleButtonSelector<Double> availableTimeScroll;
    TextView messages;
    EditText name;
    EditText mobile;
    EditText additionalRequests;

    List<View> timeViews;
    List<String> timeData;
    List<String> dateData;
    List<String> partySizeData;
    /**
     * Today's date at the time the wheels were built; date wheel position n is this date plus n
     * days.
     */
    LocalDate minimumReservationDate;

    AvailableTimesAdapter availableTimesAdapter;

    // properties
    LocalTime reservationTime;
    /**
     * Holds the current selection; onWheelDataChanged rewrites it from the wheel positions, and
     * populateWheelData seeds it with today.
     */
    LocalDate reservationDate;

    /**
     * A scroll on any of the three wheels rereads all three and refreshes the summary; slot
     * availability is refetched only when the panel closes.
     */
    private LoopScrollListener loopScrollListener = (i) -> onWheelDataChanged();

    /**
     * Starting value before the store loads; initPartyWheel replaces it with max(minimum, 2).
     */
    int partySize = 2;
    int minimumPartySize = 1;
    private ReservationREST reservation;
    private String storeId;
    /**
     * True only while the message line shows the error code that offers a call to the store;
     * onMessageTap checks it.
     */
    boolean messageTapToCall = false;
    /**
     * Null until the store callback, and stays null if the lookup returned none, which leaves tags
     * off and disables calling.
     */
    StoreREST store = null;

    /**
     * Cached one-time guest tags; null means not yet loaded, so the next tag action fetches them.
     */
    List<GuestTag> guestTags;

    public ReservationActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);

        // Null for a new reservation; it decides whether the delete button shows, the bottom
        // button label, and create versus update in doReservation.
        reservation = getIntent().getParcelableExtra(INTENT_RESERVATION_KEY);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_reservation);

            View customActionBar = actionBar.getCustomView();
            View backButton = customActionBar.findViewById(R.id.action_bar_exit);
            backButton.setOnClickListener((v) -> finish());

            View deleteButton  = customActionBar.findViewById(R.id.action_bar_delete);
            if (reservation == null) {
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
            }
            // Cancelling needs a confirmation; only Yes reaches doDeleteReservation.
            deleteButton.setOnClickListener((v) -> {
                if (reservation == null) {
                    return;
                }

                new AlertDialog.Builder(this)
                        .setTitle(R.string.reservation_cancel_title)
                        .setMessage(R.string.reservation_cancel_body)
                        .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.yes, (dialog, which) -> doDeleteReservation(reservation))
                        .show();
            });
        }

        storeId = getIntent().getStringExtra(INTENT_STORE_ID_KEY);
        // Every request is keyed by the store id, so the screen fails at once without it.
        if (storeId == null) {
            throw new RuntimeException("Reservation activity needs storeId to be set");
        }

        timeViews = new ArrayList<>();
        timeData = new ArrayList<>();
        dateData = new ArrayList<>();
        partySizeData = new ArrayList<>();

        summary = (TextView) findViewById(R.id.reservation_summary_info);
        doneButton = (Button) findViewById(R.id.reservation_done_button);
        // Done only closes the wheel panel, and closing it is what refetches available times.
        doneButton.setOnClickListener((View v) -> setWheelVisible(false));

        wheelContainer = findViewById(R.id.reservation_wheel_container);
        partySizeWheel = (WheelView) findViewById(R.id.reservation_party_size_wheel);
        dateWheel = (WheelView) findViewById(R.id.reservation_date_wheel);
        timeWheel = (WheelView) findViewById(R.id.reservation_time_wheel);
        availableTimeScroll = (SnappyToggleButtonSelector<Double>) findViewById(R.id.reservation_times_scroll);

        fieldContainer = findViewById(R.id.reservation_field_container);
        messages = (TextView) findViewById(R.id.reservation_message_view);

        name = (EditText) findViewById(R.id.reservation_name);
        mobile = (EditText) findViewById(R.id.reservation_mobile);
        additionalRequests = (EditText) findViewById(R.id.reservation_additional_request);

        reservationButtonBar = (Button) findViewById(R.id.reservation_bottom_bar);

        findViewById(R.id.reservation_date_container).setOnClickListener((v) -> {
            if (wheelContainer.getVisibility() == View.GONE) {
                setWheelVisible(true);
            } else {
                setWheelVisible(false);
            }
        });

        availableTimesAdapter = new AvailableTimesAdapter(this);
        availableTimeScroll.setAdapter(availableTimesAdapter);

        reservationButtonBar.setText(reservation == null ?
                R.string.reservation_make :
                R.string.reservation_update);
        reservationButtonBar.setOnClickListener((v) -> onReservationClicked());

        partySizeWheel.setLoopListener(loopScrollListener);
        dateWheel.setLoopListener(loopScrollListener);
        timeWheel.setLoopListener(loopScrollListener);

        messages.setOnClickListener((v) -> onMessageTap());

        // A tap on the scroll area also closes the wheels, with the same refetch.
        findViewById(R.id.reservation_scroll).setOnClickListener((v) -> setWheelVisible(false));

        tagContainer = findViewById(R.id.tags);
        tagGroup = (ChipGroup) findViewById(R.id.tags_group);
        addTag = (Chip) findViewById(R.id.add_tag);
        editTag = (Chip) findViewById(R.id.edit_tag);

        // Views are wired first, but data setup waits for the store because the wheel ranges come
        // from its settings.
        showLoading();
        SnappySingleton.getInstance().getStoreFromStoreId(this, true, storeId, (store) -> {
            hideLoading();

            this.store = store;
            if (store != null) {
                if (store.settings.cpSettings.allowTags) {
                    tagContainer.setVisibility(View.VISIBLE);
                } else {
                    tagContainer.setVisibility(View.GONE);
                }
                addTag.setOnClickListener((v) -> onEditTag());
                editTag.setOnClickListener((v) -> onEditTag());

                if (store.settings.cpSettings.hideReservationExtraRequest) {
                    additionalRequests.setVisibility(View.GONE);
                }
            }

            // Runs even when store is null; the date list is then empty, the party minimum is 1
            // and there is no lead time.
            doDataInit(store);
        });
    }

    /**
     * Fetches the store's guest tags, keeps only one-time tags, caches them in guestTags and
     * passes the list to callback; the loading indicator spans the request.
     */
    private void loadGuestTags(Callback<List<GuestTag>> callback) {
        showLoading();
        ReservationActivity self = this;

        SnappyRESTClient.getGuestTags(this, storeId, new SnappyRequestCallback<GuestTag[]>() {
            @Override
            public void onSuccess(GuestTag[] tags, Header[] headers, int statusCode) {
                // The response can arrive after the screen has closed, and views are not touched
                // then.
                if (self.isDestroyed()) {
                    return;
                }

                hideLoading();

                List<GuestTag> tagList = new ArrayList<>();
                if (tags != null) {
                    for (GuestTag tag : tags) {
                        // Only tags flagged oneTimeTag are kept, so doUpdateTags drops any other
                        // code in a reservation's tag list.
                        if (tag.oneTimeTag) {
                            tagList.add(tag);
                        }
                    }
                }

                // With the list cached here, later tag edits reuse it without a request.
                guestTags = tagList;
                callback.onCallback(tagList);
            }

            @Override
            public void onError(ErrorREST error) {
                if (self.isDestroyed()) {
                    return;
                }

                // On error the callback is never called and guestTags stays null, so the next tag
                // action tries the fetch again.
                hideLoading();
            }
        });
    }

    private void onEditTag() {
        if (guestTags == null) {
            loadGuestTags(tags -> showTagDialog(tags));
        } else {
            showTagDialog(guestTags);
        }
    }

    /**
     * Searches by tagCode one by one; returns null when tags are not loaded or the code is not
     * among the one-time tags.
     */
    private GuestTag findTagById(String tagId) {
        if (guestTags == null) {
            return null;
        }
        for (GuestTag tag : guestTags) {
            if (tagId.equals(tag.tagCode)) {
                return tag;
            }
        }
        return null;
    }

    private void updateTags(List<String> tags) {
        if (guestTags == null) {
            loadGuestTags(t -> doUpdateTags(tags));
        } else {
            doUpdateTags(tags);
        }
    }

    /**
     * Builds one chip per known code and stores the code as the chip's view tag so getTagList can
     * read it back. It then appends addTag for a null or empty list and editTag otherwise.
     * Example: codes [A, X] with only A loaded give one chip for A plus editTag, since the list is
     * non-empty even though X is skipped.
     */
    private void doUpdateTags(List<String> tags) {
        // Removing all children also detaches the shared addTag and editTag chips, and that must
        // happen before one is added back below, because an Android view can have only one
        // parent.
        tagGroup.removeAllViews();

        if (tags != null) {
            for (String tagCode : tags) {
                GuestTag tag = findTagById(tagCode);
                if (tag == null) {
                    continue;
                }

                Chip chip = new Chip(this);
                // Falls back to the code when the tag has no display name.
                chip.setText(tag.tagName == null ? tag.tagCode : tag.tagName);
                chip.setTag(tagCode);
                tagGroup.addView(chip);
            }
        }

        if (tags == null || tags.isEmpty()) {
            tagGroup.addView(addTag);
            addTag.setVisibility(View.VISIBLE);
        } else {
            tagGroup.addView(editTag);
            editTag.setVisibility(View.VISIBLE);
        }
    }

    private void showTagDialog(List<GuestTag> tags) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TagListView tagListView = new TagListView(this);

        // The current chips preselect entries; getTagList gives null when tags are off or no chip
        // is present.
        tagListView.setData(tags, getTagList());

        builder.setTitle(R.string.tag_title);
        builder.setView(tagListView);
        // OK replaces the chip row with the dialog's selection; Cancel leaves the row unchanged.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> updateTags(tagListView.getSelectedTags()));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        Dialog dialog = builder.create();
        dialog.show();

        // The window is resized after show() to 90% of screen height, truncated to int, e.g. 1728
        // px on a 1920 px display.
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.9);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, height);
    }

    /**
     * Fills the wheels, then either loads the edited reservation's values into the wheels, fields
     * and chips or fills in defaults for a new one, and finally shows the summary and queries
     * slots.
     */
    private void doDataInit(StoreREST store) {
        // This must come first, because it sets minimumReservationDate and a default
        // reservationTime, which initReservationDate and updateAvailableTimes read.
        populateWheelData(store);
        if (reservation != null) {
            initPartySize(reservation.numberOfGuests);
            if (!TextUtils.isEmpty(reservation.reservedTime)) {
                try {
                    LocalDateTime time = Utils.convertISO8601StringToLocalDateTime(reservation.reservedTime);
                    initReservationTime(new LocalTime(time));
                    initReservationDate(new LocalDate(time));
                } catch (Exception e) {
                    Log.e(ReservationActivity.class.getSimpleName(), "Error parsing reservation date", e);
                }
            }

            name.setText(reservation.customerName);
            mobile.setText(reservation.telephone);
            additionalRequests.setText(reservation.cpAdditionalRequest);

            updateTags(reservation.tagList);
        } else {
            UserREST user = SnappySingleton.getUser();

            String defaultName = PreferenceUtils.getCustomerName(this);
            // A signed-in user's non-empty name beats the stored customer name; for the mobile,
            // any signed-in user's telephone is used, whatever it holds.
            String username = user != null && !TextUtils.isEmpty(user.getNameString()) ? user.getNameString() : defaultName;
            name.setText(username);

            String defaultMobile = PreferenceUtils.getTelephone(this);
            String mobileNumber = user != null ? user.getTelephone() : defaultMobile;
            mobile.setText(mobileNumber);

            // Null leaves only the add-tag chip in the row.
            updateTags(null);
        }

        updateSummary();
        // Queries slots for the starting party, date and time, so the selector fills without the
        // wheels being opened.
        updateAvailableTimes();
    }

    private void setWheelVisible(boolean visible) {
        // Does nothing when the panel is already in the requested state, so repeated taps don't
        // rerun the animation or the slot query.
        if (wheelContainer.getVisibility() == View.VISIBLE && visible || wheelContainer.getVisibility() == View.GONE && !visible) {
            return;
        }

        // INVISIBLE keeps the space of the Done button in the layout while it is hidden.
        doneButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        reservationButtonBar.setVisibility(visible ? View.GONE : View.VISIBLE);

        if (visible) {
            UIUtils.expand(wheelContainer);
            fieldContainer.setVisibility(View.GONE);
        } else {
            UIUtils.collapse(wheelContainer);
            fieldContainer.setVisibility(View.VISIBLE);
            // Closing the panel is the point where wheel choices turn into a slot query.
            updateAvailableTimes();
        }
    }

    /**
     * The position is the offset from the minimum, clamped at 0: party 4 with minimum 2 gives
     * position 2, while party 1 with minimum 2 gives position 0 and partySize stays 1 until a
     * wheel scrolls.
     */
    private void initPartySize(int partySize) {
        this.partySize = partySize;

        int position = Math.max(0, partySize - minimumPartySize);
        partySizeWheel.setInitPosition(position);
    }

    /**
     * Rounds up to the next quarter hour for the wheel: 18:07 is 1087 minutes, 1087 / 15 = 72.47,
     * and ceil gives position 73 (73 * 0.25 = 18.25). reservationTime keeps the exact value, not
     * the rounded one.
     */
    private void initReservationTime(LocalTime time) {
        int minutesFromMiddnight = Minutes.minutesBetween(new LocalTime(0, 0), time).getMinutes();
        if (minutesFromMiddnight < 0) {
            minutesFromMiddnight = 0;
        }
        int quarters = (int) Math.ceil(minutesFromMiddnight / 15.0);

        this.reservationTime = time;
        timeWheel.setInitPosition(quarters);
    }

    private void initReservationDate(LocalDate date) {
        // Offset from today, clamped at 0 so a past date selects the first entry; reservationDate
        // still keeps the past date.
        int days = Days.daysBetween(minimumReservationDate, date).getDays();
        if (days < 0) {
            days = 0;
        }
        dateWheel.setInitPosition(days);

        this.reservationDate = date;
    }

    private void onWheelDataChanged() {
        // Wheel position plus the minimum gives the guest count: position 2 with minimum 2 is 4
        // guests.
        int actualPartySize = partySizeWheel.getSelectedItem() + minimumPartySize;
        partySize = actualPartySize;

        int selectedDate = dateWheel.getSelectedItem();
        reservationDate = minimumReservationDate.plusDays(selectedDate);

        // Position times 0.25 hours, e.g. 73 gives 18.25; this undoes the quarter count from
        // initReservationTime.
        double time = timeWheel.getSelectedItem() * TIME_INTERVAL;
        reservationTime = Utils.doubleToTime(time);

        // Only the summary changes here; slots wait until the panel closes.
        updateSummary();
    }

    private void updateSummary() {
        String dateString = Utils.dateToString(this, reservationDate, true);
        String timeString = Utils.timeToString(this, reservationTime);
        summary.setText(getString(R.string.reservation_date_selection, partySize, dateString, timeString));
    }

    /**
     * Joins the chosen date and time into one ISO 8601 string and asks the server for slots for
     * the current party size, sending the reservation's uuId when editing. An empty or missing
     * slot list takes the unavailable path in updateAvailableTimeSlots.
     */
    private void updateAvailableTimes() {
        DateTime date = reservationDate.toDateTime(reservationTime);

        showLoading();
        SnappyRESTClient.getAvailableReservations(this,
                Utils.convertDateTimeToISO8601String(date),
                partySize,
                reservation == null ? null : reservation.uuId,
                storeId,
                (ReservationTimeSlotsREST response) -> {
                    hideLoading();
                    if (response == null || response.availableSlots == null || response.availableSlots.size() == 0) {
                        updateAvailableTimeSlots(null);
                    } else {
                        availableTimeScroll.setVisibility(View.VISIBLE);
                        updateAvailableTimeSlots(response.availableSlots);
                    }
                },
                (ErrorREST error) -> {
                    // An error hides the selector and shows the server's text; only code
                    // WT_ERR_0019 underlines the line and makes it tappable. Any other code gets
                    // the error color with the underline cleared, because the flag may be left
                    // over from an earlier error.
                    hideLoading();
                    messages.setVisibility(View.VISIBLE);
                    availableTimeScroll.setVisibility(View.GONE);
                    availableTimesAdapter.clear();
                    if (error != null && error.errorCode != null) {
                        messages.setText(error.getMessage());
                        messageTapToCall = "WT_ERR_0019".equals(error.errorCode);
                        if (messageTapToCall) {
                            messages.setPaintFlags(messages.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            messages.setTextColor(ContextCompat.getColor(ReservationActivity.this, R.color.SnappyDefaultThemeTertiary));
                        } else {
                            messages.setPaintFlags(messages.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                            messages.setTextColor(ContextCompat.getColor(ReservationActivity.this, R.color.SnappyDefaultThemeError));
                        }
                    } else {
                        // With no error code, a generic text is shown and tap-to-call is cleared.
                        messageTapToCall = false;
                        messages.setText(R.string.error_get_reservation_times);
                        messages.setTextColor(ContextCompat.getColor(this, R.color.SnappyDefaultThemeError));
                        messages.setPaintFlags(messages.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                    }
                });
    }

    /**
     * Either shows the unavailable message with an empty selector, or fills the selector with
     * slots and preselects the one nearest the chosen time.
     */
    private void updateAvailableTimeSlots(@Nullable List<Double> availableTimes) {
        if (availableTimes == null || availableTimes.isEmpty()) {
            UIUtils.collapse(availableTimeScroll);
            // The adapter is cleared so that validate sees a count of 0 and blocks submission.
            availableTimesAdapter.clear();

            messages.setText(R.string.reservation_date_unavailable);
            messages.setVisibility(View.VISIBLE);
            messageTapToCall = false;
            messages.setTextColor(ContextCompat.getColor(this, R.color.SnappyDefaultThemeError));
            messages.setPaintFlags(messages.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        } else {
            List<Double> finalList = availableTimes;
            // For today, slots earlier than the current time are dropped: at 17.6 in
            // Utils.timeToDouble units, [17.5, 18.0] becomes [18.0].
            if (LocalDate.now().equals(reservationDate)) {
                finalList = new ArrayList<>();
                double currentTime = Utils.timeToDouble(new LocalTime());
                for (Double time : availableTimes) {
                    if (time >= currentTime) {
                        finalList.add(time);
                    }
                }
                if (finalList.isEmpty()) {
                    updateAvailableTimeSlots(null);
                    return;
                }
            }

            availableTimesAdapter.setTimes(finalList);

            // Selects the first slot at or after the chosen time, or else the last one: with
            // [18.0, 18.5, 19.0], 18.25 picks index 1 and 20.0 picks index 2.
            double selectedTime = Utils.timeToDouble(reservationTime);
            int selectedPosition = -1;
            for (int index = 0; index < finalList.size(); index++) {
                if (finalList.get(index) >= selectedTime) {
                    selectedPosition = index;
                    break;
                }
            }

            if (selectedPosition == -1) {
                selectedPosition = finalList.size() - 1;
            }
            availableTimeScroll.setSelectedPosition(selectedPosition);

            messages.setVisibility(View.GONE);
            UIUtils.expand(availableTimeScroll);
        }
    }

    /**
     * Builds the date, party and time wheel contents from the store's settings, with defaults when
     * store is null, and sets the starting selection of each.
     */
    private void populateWheelData(@Nullable StoreREST store) {
        // Both start at today; the wheels or an edited reservation overwrite reservationDate
        // later.
        minimumReservationDate = reservationDate = new LocalDate();
        int numOfDays = 0;
        if (store != null) {
            // The store's restriction sets how many days, counting from today, the date wheel
            // lists; 7 lists today through today plus 6.
            numOfDays = store.settings.reservationSettings.reservationRestrictionInDays;
        }
        for (int days = 0; days < numOfDays; days++) {
            LocalDate date = minimumReservationDate.plusDays(days);
            dateData.add(Utils.dateToString(this, date, true));
        }

        dateWheel.setItems(dateData);
        dateWheel.setInitPosition(0);

        if (store != null) {
            initPartyWheel(store.getPartySettings().getMinimumReservationPartySize());
            initTimeWheel(store.getPartySettings().getMinimumMinutesAheadForReservation());
        } else {
            initPartyWheel(1);
            initTimeWheel(0);
        }
    }

    /**
     * Fills 96 quarter-hour labels and picks as default the first one strictly after now plus the
     * lead time. Example: at 17:05 with 30 minutes the limit is 17:35, so 17:45 is chosen. When
     * now plus the lead reaches 24, the limit is doubleToTime(23.75) and no later entry exists, so
     * the default falls back to 00:00.
     */
    private void initTimeWheel(int reservationDelay) {
        LocalTime now = new LocalTime();
        LocalTime reservable = Utils.timeToDouble(now) + (reservationDelay / 60.0) >= 24 ?
                Utils.doubleToTime(23.75) :
                now.plusMinutes(reservationDelay);
        for (double number = 0; number < 24; number += TIME_INTERVAL) {
            LocalTime time = Utils.doubleToTime(number);
            if (reservationTime == null && time.isAfter(reservable)) {
                reservationTime = time;
            }
            timeData.add(Utils.timeToString(this, time));
        }

        if (reservationTime == null) {
            reservationTime = new LocalTime(0, 0);
        }
        timeWheel.setItems(timeData);
        // Puts the wheel on the default through the same quarter rounding.
        initReservationTime(reservationTime);
    }

    /**
     * Lists sizes from the minimum up to MAX_PEOPLE and uses the singular string only for 1. The
     * starting size is at least 2, so a minimum of 1 still defaults to two guests.
     */
    private void initPartyWheel(int minimumPartySize) {
        this.minimumPartySize = minimumPartySize;
        for (int party = minimumPartySize; party <= MAX_PEOPLE; party++) {
            if (party == 1) {
                partySizeData.add(getString(R.string.one_person));
            } else {
                partySizeData.add(getString(R.string.number_of_people, party));
            }
        }
        partySizeWheel.setItems(partySizeData);

        initPartySize(Math.max(minimumPartySize, 2));
    }

    /**
     * Validation runs before the confirmation dialog, whose texts differ for update and create.
     */
    private void onReservationClicked() {
        if (validate()) {
            boolean update = reservation != null;
            new AlertDialog.Builder(this)
                    .setTitle(update ? R.string.reservation_update_title : R.string.reservation_create_title)
                    .setMessage(update ? R.string.reservation_update_body : R.string.reservation_create_body)
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.yes, (dialog, which) -> doReservation())
                    .show();
        }
    }

    /**
     * Reads codes back from the chips' view tags and skips the add and edit chips. Returns null,
     * not an empty list, when the store is unknown, tags are off or no code chip is present.
     */
    private List<String> getTagList() {
        if (store != null && store.settings.cpSettings.allowTags) {
            List<String> tagList = new ArrayList<>();
            for (int idx = 0; idx < tagGroup.getChildCount(); idx++) {
                View child = tagGroup.getChildAt(idx);
                if (child instanceof Chip &&
                        child != addTag &&
                        child != editTag &&
                        child.getTag() instanceof String) {
                    tagList.add((String) child.getTag());
                }
            }

            return tagList.isEmpty() ? null : tagList;
        }

        return null;
    }

    private void doReservation() {
        showLoading();

        int partySize = this.partySize;
        LocalDate date = reservationDate;
        // The submitted time comes from the selected slot, not the time wheel;
        // onReservationClicked only confirms after validate has required a selection.
        Double time = availableTimeScroll.getSelectedData();
        String reservedTime = Utils.convertDateTimeToISO8601String(date.toDateTime(Utils.doubleToTime(time == null ? 0 : time)));

        if (reservation != null) {
            CPReservationUpdateRequest request = new CPReservationUpdateRequest(
                    reservation.uuId,
                    mobile.getText().toString(),
                    name.getText().toString(),
                    partySize,
                    reservedTime,
                    additionalRequests.getText().toString(),
                    getTagList()
            );

            // On success the caller gets RESULT_OK and the screen closes; on failure the form
            // stays for another try.
            SnappyRESTClient.updateReservation(this, request, storeId, (Void v) -> {
                hideLoading();
                setResult(RESULT_OK);
                finish();
            }, (ErrorREST error) -> {
                hideLoading();
                UIUtils.showToastError(this, error, R.string.error_update_reservation);
            });
        } else {
            ReservationREST reservation = new ReservationREST();
            reservation.storeId = storeId;
            reservation.telephone = mobile.getText().toString();
            reservation.customerName = name.getText().toString();
            reservation.cpAdditionalRequest = additionalRequests.getText().toString();
            reservation.numberOfGuests = partySize;
            reservation.reservedTime = reservedTime;
            reservation.tagList = getTagList();

            SnappyRESTClient.addReservation(this, reservation, storeId, (ReservationREST res) -> {
                hideLoading();

                // A null body, even on success, is treated as a failure and the screen stays open.
                if (res != null) {
                    setResult(RESULT_OK);
                    startActivity(new Intent(this, ReservationDoneActivity.class));
                    finish();
                } else {
                    Toast.makeText(this, R.string.error_create_reservation, Toast.LENGTH_SHORT).show();
                }
            },
            (ErrorREST error) -> {
                hideLoading();
                UIUtils.showToastError(this, error, R.string.error_create_reservation);
            });
        }
    }

    /**
     * All three checks run even after one fails, so every problem is marked at once; the name
     * check runs last, so focus ends on the name field when both fail. Mobile needs at least 10
     * characters, so 9 digits fails.
     */
    private boolean validate() {
        String customerName = name.getText().toString();
        String customerMobile = mobile.getText().toString();

        boolean error = false;
        if (customerMobile.length() < 10) {
            mobile.setError(getString(R.string.error_customer_mobile));
            mobile.requestFocus();
            error = true;
        }
        if (TextUtils.isEmpty(customerName)) {
            name.setError(getString(R.string.error_customer_name));
            name.requestFocus();
            error = true;
        } else {
            name.setError(null);
        }

        // Blocks when no slot is selected or the list is empty, as it is after the unavailable
        // path cleared it.
        if (availableTimeScroll.getSelectedData() == null || availableTimesAdapter.getCount() == 0) {
            Toast.makeText(this, R.string.error_no_time_selected, Toast.LENGTH_SHORT).show();
            error = true;
        }

        return !error;
    }

    private void doDeleteReservation(ReservationREST reservation) {
        // Without a uuId there is nothing to identify on the server, so no request is sent.
        if (reservation.uuId == null) {
            return;
        }

        SnappyRESTClient.cancelReservation(this, reservation.uuId, storeId, new SnappyRequestCallback<String>() {
            @Override
            public void onSuccess(String response, Header[] headers, int statusCode) {
                // The callers toast an update on RESULT_OK and refresh on any result.
                Toast.makeText(ReservationActivity.this, R.string.cancel_reservation_success, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onError(ErrorREST error) {
                UIUtils.showToastError(ReservationActivity.this, error, R.string.error_cancel_reservation);
            }
        });
    }

    /**
     * Offers a call only when the last message carried the tap-to-call code and the store has a
     * phone number.
     */
    private void onMessageTap() {
        if (messageTapToCall && this.store != null && !TextUtils.isEmpty(this.store.getPhoneNumber())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.call_store_title)
                    .setMessage(getString(R.string.call_store_body, this.store.getPhoneNumber()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                    .setPositiveButton(R.string.yes, (dialog, which) -> doCall(this.store.getPhoneNumber()))
                    .show();
        }
    }

    private void doCall(String phoneNumber) {
        // Without CALL_PHONE the method asks for it and returns; onRequestPermissionsResult calls
        // doCall again once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 17 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, 17);
            return;
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Retries the call only for this screen's request code and a granted first result; a
        // denial does nothing.
        if (requestCode == 17 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (this.store != null) {
                doCall(this.store.getPhoneNumber());
            }
        }
    }
}
