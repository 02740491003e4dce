/*
 * Collects the customer details for a cart order (phone, name, scheduled time, and for delivery an
 * address and drop-off instructions), writes them onto the order and hands off to payment or back
 * to the caller. onCreate first checks that the inherited order and store carry what the screen
 * needs, then prefills fields from the signed-in user and saved preferences and wires every click
 * listener. A free-typed address goes through the Places autocomplete overlay and is then checked
 * with the server; only a successful check sets addressModel. Stores that list fixed delivery
 * addresses use a separate picker screen instead. On continue, validate gates populateAddressInfo,
 * which fills the order and saves choices to preferences for the next visit.
 */
package io.dalvimex.snappy.client.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.button.MaterialButton;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.shoppingcart.SelectAddressActivity;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ShoppingCartBaseActivity;
import io.dalvimex.snappy.client.model.Address;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.SnappyAddress;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreGPSCoordinate;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.DateTimeWheelHandler;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;
import io.dalvimex.snappy.util.wheelview.WheelView;

import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Screen for the delivery or pickup details of the current cart order, backed by the base class's
 * order and store.
 */
public class DeliveryActivity extends ShoppingCartBaseActivity implements DateTimeWheelHandler.DateTimeWheelHandlerListener {

    /**
     * Result code returned to the caller when an order-ahead order finishes here instead of going
     * on to payment.
     */
    public static final int RESULT_ORDER_AHEAD = 6;

    /**
     * Fixed phrases appended to the free-text delivery instructions when the matching drop-off
     * button is checked.
     */
    private static final String LEAVE_AT_DOOR_INSTRUCTION = "Leave At Door";
    private static final String MEET_AT_DOOR_INSTRUCTION = "Meet At Door";
    private static final String MEET_OUTSIDE_INSTRUCTION = "Meet Outside";

    private EditText mobile;
    private EditText customerName;
    private EditText devMsg;
    private EditText deliveryInstructions;
    private TextView scheduledTimeText;
    private MaterialButton leaveDoorButton;
    private MaterialButton meetDoorButton;
    private MaterialButton meetOutsideButton;
    /**
     * The drop-off button currently shown as selected, or null before any tap; changeCheckedButton
     * keeps at most one styled as checked.
     */
    private MaterialButton checkedButton;
    private View deliveryTimeDivider;
    private LinearLayout deliveryTimeSection;
    private Button doneButton;
    private TextView address;
    private TextView addressDetails;
    private ImageView addressIcon;
    /**
     * The last address the server accepted; stays null until validateAddress succeeds, so validate
     * can tell a typed-but-unchecked address from a real one.
     */
    private Address addressModel;
    private LinearLayout deliveryAddressSection;
    private LinearLayout deliverySelectionSection;
    private TextView deliverySelectionLabel;
    private LinearLayout deliveryOptionsSection;
    private LinearLayout deliveryInstructionsSection;

    /**
     * Order type read once in onCreate, then used for the labels, validation and what
     * populateAddressInfo writes.
     */
    private OrderREST.ORDER_TYPE type;

    View wheelContainer;
    WheelView dateWheel;
    WheelView timeWheel;
    DateTimeWheelHandler dateTimeWheelHandler;

    public static Intent getCreateIntent(Context context) {
        return new Intent(context, DeliveryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery);

        // The screen needs an order with a type and valid time slots, plus a store; without them
        // the rest of setup cannot run.
        boolean requirementsMet = true;

        if (order == null ||
                store == null ||
                order.getOrderType() == null ||
                order.validTimeSlots == null) {
            requirementsMet = false;
        }

        if (!requirementsMet) {
            // The snackbar is shown only on a fresh start, so the error does not appear again
            // after a configuration change recreates the activity.
            if (savedInstanceState == null) {
                UIUtils.showTapToDismissSnackbar(this,
                        rootView,
                        getString(R.string.general_error),
                        R.color.snack_bar_failure_color);
            }
            // Returning here leaves every view field unassigned and no listeners attached, so the
            // screen shows only the layout and the error.
            return;
        }

        type = order.getOrderType();

        // Any type other than ORDER_AHEAD, delivery included, gets the take-out title.
        if (type == OrderREST.ORDER_TYPE.ORDER_AHEAD) {
            setActionTitle(R.string.order_ahead);
        } else {
            setActionTitle(R.string.take_out);
        }

        deliveryAddressSection = findViewById(R.id.delivery_address_section);
        deliveryAddressSection.setOnClickListener(view -> {
            // Only the formatted address and its components are requested, which is all
            // parsePlaceToAddress reads.
            List<Place.Field> fields = Arrays.asList(Place.Field.ADDRESS,
                    Place.Field.ADDRESS_COMPONENTS);

            Autocomplete.IntentBuilder intentBuilder =
                    new Autocomplete.IntentBuilder(
                            AutocompleteActivityMode.OVERLAY, fields);

            // Both corners of the bias rectangle are the store's own coordinate, so suggestions
            // lean toward places near the store.
            if (store != null && store.getGPSCoordinate() != null) {
                StoreGPSCoordinate coord = store.getGPSCoordinate();
                intentBuilder.setLocationBias(RectangularBounds.newInstance(
                        new LatLng(coord.getLatitude(), coord.getLongitude()),
                        new LatLng(coord.getLatitude(), coord.getLongitude())));
            }
            startActivityForResult(intentBuilder.build(DeliveryActivity.this), AppConstants.INTENT_REQUEST_CODE_AUTOCOMPLETE_PLACES);
        });

        deliverySelectionSection = findViewById(R.id.delivery_address_selection);
        deliverySelectionLabel = findViewById(R.id.delivery_address_selection_label);
        deliverySelectionSection.setOnClickListener(view -> {
            Intent intent = new Intent(DeliveryActivity.this, SelectAddressActivity.class);
            // The current label text is passed under "selectedAddress" so the picker can mark it;
            // the chosen value returns under the same key in onActivityResult.
            intent.putExtra("selectedAddress", deliverySelectionLabel.getText().toString());
            startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SELECT_ADDRESS);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        });

        deliveryOptionsSection = findViewById(R.id.delivery_options_section);
        deliveryInstructionsSection = findViewById(R.id.delivery_instructions_section);

        // A delivery order flagged BELOW_MINIMUM shows the server's delivery message in the note
        // view, which is otherwise left as the layout has it.
        if (order.getOrderType() == OrderREST.ORDER_TYPE.DELIVERY &&
                "BELOW_MINIMUM".equals(order.deliveryStatus)) {
            TextView deliveryEligibleNote = findViewById(R.id.delivery_eligible_note);
            deliveryEligibleNote.setVisibility(View.VISIBLE);
            deliveryEligibleNote.setText(order.getDeliveryMessage());
        }

        // Must come after the section views above are found, since onSetOrderType toggles their
        // visibility.
        onSetOrderType(order.getOrderType());

        UserREST user = SnappySingleton.getUser();
        PreferenceUtils.DeliveryInfo deliveryInfo = PreferenceUtils.getDeliveryInfo(this);

        mobile = findViewById(R.id.delivery_phone);
        mobile.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        String pref_mobile = PreferenceUtils.getTelephone(this);

        // A signed-in user's phone number wins over the one saved in preferences; the saved one is
        // used only when there is no user.
        if (user != null) {
            mobile.setText(user.getTelephone());
        } else if (!TextUtils.isEmpty(pref_mobile)) {
            mobile.setText(pref_mobile);
        }

        customerName = findViewById(R.id.delivery_name);
        String pref_cust_name = PreferenceUtils.getCustomerName(this);
        // The user's name is used only when non-empty; otherwise the saved customer name, if any,
        // fills the field.
        if (user != null && !TextUtils.isEmpty(user.getNameString())) {
            customerName.setText(user.getNameString());
        } else if (!TextUtils.isEmpty(pref_cust_name)) {
            customerName.setText(pref_cust_name);
        }

        deliveryTimeSection = findViewById(R.id.delivery_time_section);
        deliveryTimeDivider = findViewById(R.id.delivery_time_divider);

        scheduledTimeText = findViewById(R.id.dt_text);
        doneButton = findViewById(R.id.dt_done);
        // Done only hides the wheels; the selection itself reaches the screen through
        // onDateTimeChanged.
        doneButton.setOnClickListener(view -> setWheelVisible(false));
        wheelContainer = findViewById(R.id.wheel_container);
        dateWheel = findViewById(R.id.date_wheel);
        timeWheel = findViewById(R.id.time_wheel);

        address = findViewById(R.id.delivery_address_label);
        addressDetails = findViewById(R.id.delivery_address_secondary_label);
        addressIcon = findViewById(R.id.delivery_address_image);

        devMsg = findViewById(R.id.delivery_msg);
        leaveDoorButton = findViewById(R.id.leave_at_door);
        meetDoorButton = findViewById(R.id.meet_at_door);
        meetOutsideButton = findViewById(R.id.meet_outside);

        deliveryInstructions = findViewById(R.id.delivery_instructions);

        if (deliveryInfo != null) {
            // With no fixed store addresses, the saved free-form address is rebuilt and re-checked
            // silently (notifyError false). If the server accepts it, the labels and addressModel
            // are filled as if the user had picked it.
            if (store.settings.deliverySettings.deliveryAddresses.isEmpty()) {
                Address address = new Address(deliveryInfo.address1,
                        deliveryInfo.address2,
                        deliveryInfo.city,
                        deliveryInfo.postalCode,
                        deliveryInfo.province,
                        null,
                        null);
                validateAddress(address, false);
            } else {
                // Fixed-address stores remember the last pick per store id; with none saved, the
                // label shows the select_address placeholder that validate treats as "nothing
                // chosen".
                String deliverySelection = deliveryInfo.deliverySelectionMap.get(store.getStoreId());
                if (!TextUtils.isEmpty(deliverySelection)) {
                    deliverySelectionLabel.setText(deliverySelection);
                } else {
                    deliverySelectionLabel.setText(R.string.select_address);
                }
            }

            // Saved notes are also keyed by store id, so each store restores its own message.
            String deliveryNote = deliveryInfo.deliveryNotes.get(store.getStoreId());
            if (!TextUtils.isEmpty(deliveryNote)) {
                devMsg.setText(deliveryNote);
            }
        }

        // A tap toggles the wheels on and off; setWheelVisible ignores requests that match the
        // current state.
        scheduledTimeText.setOnClickListener(view -> {
            if (wheelContainer.getVisibility() == View.GONE) {
                setWheelVisible(true);
            } else {
                setWheelVisible(false);
            }
        });

        scheduledTimeText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                setWheelVisible(true);
            } else {
                setWheelVisible(false);
            }
        });

        // The handler drives both wheels from the order's valid time slots and reports changes
        // back through onDateTimeChanged, since this activity is its listener.
        dateTimeWheelHandler = new DateTimeWheelHandler(this,
                order.validTimeSlots,
                store,
                dateWheel,
                timeWheel,
                this);

        // setChecked(true) marks the tapped button; changeCheckedButton then unchecks and restyles
        // the previous one, so populateAddressInfo sees at most one checked.
        leaveDoorButton.setOnClickListener(view -> {
            leaveDoorButton.setChecked(true);
            changeCheckedButton(leaveDoorButton);
        });

        meetDoorButton.setOnClickListener(view -> {
            meetDoorButton.setChecked(true);
            changeCheckedButton(meetDoorButton);
        });

        meetOutsideButton.setOnClickListener(view -> {
            meetOutsideButton.setChecked(true);
            changeCheckedButton(meetOutsideButton);
        });

        LinearLayout continueSection = findViewById(R.id.delivery_continue_section);
        continueSection.setOnClickListener(view -> {
            // validate must pass before populateAddressInfo, which reads addressModel and would
            // otherwise find it null for a free-form delivery address.
            if (validate()) {
                populateAddressInfo();
                // Order-ahead orders return RESULT_ORDER_AHEAD to the caller; the other types open
                // payment, whose outcome comes back through handleActivityFinish.
                if (order.getOrderType() == OrderREST.ORDER_TYPE.ORDER_AHEAD) {
                    setResult(RESULT_ORDER_AHEAD);
                    finish();
                } else {
                    Intent intent = PayOrderActivity.getCreateIntent(this);
                    startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_PAY_ORDER);
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
            }
        });
    }

    /**
     * Shows or hides the date and time wheels. Nothing happens when they are already in the
     * asked-for state.
     */
    private void setWheelVisible(boolean visible) {
        if (wheelContainer.getVisibility() == View.VISIBLE && visible) {
            return;
        }
        if (wheelContainer.getVisibility() == View.GONE && !visible) {
            return;
        }
        if (visible) {
            // The keyboard is hidden first so it does not cover the wheels.
            UIUtils.hideKeyboard(this);
        }
        // The wheels open only when the handler has hours to offer; the done button turns
        // INVISIBLE rather than GONE, so it keeps its space in the layout.
        if (dateTimeWheelHandler.hasAvailableHours()) {
            doneButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            wheelContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else if (!dateTimeWheelHandler.isOnlyAsap()) {
            Toast.makeText(this, R.string.error_no_available_times, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Delivery shows either the free-form address row (store has no fixed addresses) or the
     * fixed-address picker, plus options and instructions. Every other type hides all four
     * sections.
     */
    private void onSetOrderType(OrderREST.ORDER_TYPE type) {
        if (type == OrderREST.ORDER_TYPE.DELIVERY) {
            if (store.settings.deliverySettings.deliveryAddresses.isEmpty()) {
                deliveryAddressSection.setVisibility(View.VISIBLE);
                deliverySelectionSection.setVisibility(View.GONE);
            } else {
                deliveryAddressSection.setVisibility(View.GONE);
                deliverySelectionSection.setVisibility(View.VISIBLE);
            }
            deliveryOptionsSection.setVisibility(View.VISIBLE);
            deliveryInstructionsSection.setVisibility(View.VISIBLE);
        } else {
            deliveryAddressSection.setVisibility(View.GONE);
            deliverySelectionSection.setVisibility(View.GONE);
            deliveryOptionsSection.setVisibility(View.GONE);
            deliveryInstructionsSection.setVisibility(View.GONE);
        }
    }

    /**
     * Restyles the old checked button as unselected and the tapped one in the primary colour, then
     * records it; tapping the same button again only re-applies its selected style.
     */
    private void changeCheckedButton(MaterialButton button) {
        if (checkedButton != null && checkedButton != button) {
            checkedButton.setChecked(false);
            checkedButton.setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeSuperLightGray));
            checkedButton.setTextColor(getResources().getColor(R.color.tertiary_label_color));
        }
        button.setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemePrimary));
        button.setTextColor(getResources().getColor(android.R.color.white));
        checkedButton = button;
    }

    /**
     * Copies the screen's values onto the order and saves reusable ones to preferences. Called
     * only after validate returns true.
     */
    private void populateAddressInfo() {
        SnappyAddress address;

        // Fixed-address stores send only the picked label as the first line; with no validated
        // address, an all-null address is sent, as happens for non-delivery types where no address
        // was set.
        if (type == OrderREST.ORDER_TYPE.DELIVERY && !store.settings.deliverySettings.deliveryAddresses.isEmpty()) {
            address = new SnappyAddress(deliverySelectionLabel.getText().toString(), null, null, null);
        } else if (addressModel == null) {
            address = new SnappyAddress(null, null, null, null);
        } else {
            address = new SnappyAddress(addressModel.addressLine1,
                    addressModel.addressLine2,
                    addressModel.city,
                    addressModel.postCode);
        }

        order.setDeliveryAddress(address);
        order.setTelephone(mobile.getText().toString());
        order.setCustomerName(customerName.getText().toString());

        LocalDateTime dateTime = dateTimeWheelHandler.getSelectedDateTime();
        // A null selection leaves the scheduled time unset (the screen labels this ASAP or an
        // order-ahead hint); otherwise the local time is sent as an ISO 8601 string.
        if (dateTime == null) {
            order.setScheduledTime(null);
        } else {
            order.setScheduledTime(Utils.convertDateTimeToISO8601String(dateTime.toDateTime()));
        }

        order.setOrderType(type);
        order.orderNotes = devMsg.getText().toString();

        // Builds the instructions from the typed text plus one drop-off phrase, joined by ". "
        // only when text exists. For example "Gate code 12" with Meet Outside gives "Gate code 12.
        // Meet Outside", and empty text with Leave At Door gives just "Leave At Door".
        if (type == OrderREST.ORDER_TYPE.DELIVERY) {
            StringBuilder instructionsBuilder = new StringBuilder();
            instructionsBuilder.append(deliveryInstructions.getText().toString());

            if (leaveDoorButton.isChecked()) {
                if (instructionsBuilder.length() > 0) {
                    instructionsBuilder.append(". ");
                }
                instructionsBuilder.append(LEAVE_AT_DOOR_INSTRUCTION);
            } else if (meetDoorButton.isChecked()) {
                if (instructionsBuilder.length() > 0) {
                    instructionsBuilder.append(". ");
                }
                instructionsBuilder.append(MEET_AT_DOOR_INSTRUCTION);
            } else if (meetOutsideButton.isChecked()) {
                if (instructionsBuilder.length() > 0) {
                    instructionsBuilder.append(". ");
                }
                instructionsBuilder.append(MEET_OUTSIDE_INSTRUCTION);
            }
            order.deliveryInstructions = instructionsBuilder.toString();
        }

        // Starts from the saved info so values for other stores, kept in the per-store maps, are
        // preserved when it is written back.
        PreferenceUtils.DeliveryInfo deliveryInfo = PreferenceUtils.getDeliveryInfo(this);
        if (deliveryInfo == null) {
            deliveryInfo = new PreferenceUtils.DeliveryInfo();
        }

        if (type == OrderREST.ORDER_TYPE.DELIVERY) {
            // addressModel is non-null here because validate fails a free-form delivery without
            // one.
            if (store.settings.deliverySettings.deliveryAddresses.isEmpty()) {
                deliveryInfo.address1 = addressModel.addressLine1;
                deliveryInfo.address2 = addressModel.addressLine2;
                deliveryInfo.city = addressModel.city;
                deliveryInfo.postalCode = addressModel.postCode;
                deliveryInfo.province = addressModel.province;
            } else {
                // The placeholder is never saved as a selection, so a later visit does not restore
                // it as if it were an address.
                if (!getString(R.string.select_address).equals(deliverySelectionLabel.getText().toString())) {
                    deliveryInfo.deliverySelectionMap.put(store.getStoreId(), deliverySelectionLabel.getText().toString());
                }
                // Notes are stored per store id only on this fixed-address branch.
                deliveryInfo.deliveryNotes.put(store.getStoreId(), order.orderNotes);
            }
            PreferenceUtils.setDeliveryInfo(this, deliveryInfo);
        }
        // The phone number is saved for every order type, not only delivery.
        PreferenceUtils.setTelephone(this, mobile.getText().toString());
    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors are marked at
     * once; each passing field also has its earlier error cleared.
     */
    private boolean validate() {
        boolean valid = true;

        String mobileNum = mobile.getText().toString();
        // The number is unformatted before the length check, so only the result counts toward the
        // minimum of 10 characters.
        mobileNum = Utils.getUnformattedPhoneNumber(mobileNum);
        if (TextUtils.isEmpty(mobileNum) || mobileNum.length() < 10) {
            valid = false;
            mobile.setError(getString(R.string.mobile_error));
        } else {
            mobile.setError(null);
        }

        if (TextUtils.isEmpty(customerName.getText().toString())) {
            valid = false;
            customerName.setError(getString(R.string.error_customer_name));
        } else {
            customerName.setError(null);
        }

        if (type == OrderREST.ORDER_TYPE.DELIVERY) {
            // A free-form address fails while the label still shows the enter_address prompt or
            // the server has not accepted an address; the label is coloured as the error.
            if (store.settings.deliverySettings.deliveryAddresses.isEmpty()) {
                String addressText = address.getText().toString();
                if (TextUtils.equals(getString(R.string.enter_address), addressText) || addressModel == null) {
                    valid = false;
                    address.setTextColor(ContextCompat.getColor(this, R.color.SnappyDefaultThemeError));
                } else {
                    address.setTextColor(ContextCompat.getColor(this, R.color.tertiary_label_color));
                }
            } else {
                String selectedAddress = deliverySelectionLabel.getText().toString();
                // For fixed addresses, the placeholder text means nothing was picked.
                if (TextUtils.equals(getString(R.string.select_address), selectedAddress)) {
                    valid = false;
                    deliverySelectionLabel.setTextColor(ContextCompat.getColor(this, R.color.SnappyDefaultThemeError));
                } else {
                    deliverySelectionLabel.setTextColor(ContextCompat.getColor(this, R.color.tertiary_label_color));
                }
            }
        }

        return valid;
    }

    /**
     * Sets the picked address and clears any error colour left by an earlier failed validate.
     */
    private void setSelectedAddress(String address) {
        deliverySelectionLabel.setText(address);
        deliverySelectionLabel.setTextColor(ContextCompat.getColor(this, R.color.tertiary_label_color));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A chosen place is parsed and checked with the server with errors shown; a cancelled
            // overlay does nothing.
            case AppConstants.INTENT_REQUEST_CODE_AUTOCOMPLETE_PLACES:
                if (resultCode == Activity.RESULT_OK) {
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    Address address = parsePlaceToAddress(place);
                    validateAddress(address, true);
                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                    Status status = Autocomplete.getStatusFromIntent(data);
                    UIUtils.showToastError(this, null, status.getStatusMessage());
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_SELECT_ADDRESS:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    setSelectedAddress(data.getStringExtra("selectedAddress"));
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_PAY_ORDER:
                // Payment results go to the base class's handler.
                handleActivityFinish(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDateTimeChanged(DateTimeWheelHandler wheelHandler) {
        // A null selection shows "today at" ASAP, or for order-ahead a hint, so the text never
        // stays empty.
        LocalDateTime dateTime = wheelHandler.getSelectedDateTime();
        if (dateTime == null) {
            scheduledTimeText.setText(getString(R.string.x_day_at_y_time,
                    getString(R.string.today),
                    getString(type == OrderREST.ORDER_TYPE.ORDER_AHEAD
                            ? R.string.scheduled_time_order_ahead_hint
                            : R.string.asap)));
        } else {
            String date = Utils.dateToString(this, dateTime.toLocalDate(), true);
            String time = Utils.timeToString(this, dateTime.toLocalTime());
            scheduledTimeText.setText(getString(R.string.x_day_at_y_time, date, time));
        }
    }

    /**
     * Asks the server whether the store can use the address; only on success are the labels
     * updated and addressModel replaced, so a failed check keeps the previous address.
     */
    private void validateAddress(Address selectedAddress, final boolean notifyError) {
        // Without a store there is no store id to check against, so nothing is shown or sent.
        if (store == null) {
            return;
        }

        // The loading indicator is cleared in both callbacks.
        showLoading();

        SnappyRESTClient.validateAddress(this,
                selectedAddress,
                store.getStoreId(),
                new SnappyRequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void model, Header[] headers, int statusCode) {
                        hideLoading();

                        address.setText(selectedAddress.addressLine1);
                        address.setTypeface(null, Typeface.BOLD);

                        addressDetails.setVisibility(View.VISIBLE);
                        // Details read "city, province" when a city exists, otherwise just the
                        // province.
                        if (!TextUtils.isEmpty(selectedAddress.city)) {
                            addressDetails.setText(selectedAddress.city + ", " + selectedAddress.province);
                        } else {
                            addressDetails.setText(selectedAddress.province);
                        }

                        addressIcon.setImageResource(R.drawable.location_icon);

                        addressModel = selectedAddress;
                    }

                    @Override
                    public void onError(ErrorREST error) {
                        hideLoading();
                        // The silent restore in onCreate passes false, so a saved address the
                        // server now rejects is dropped without a toast.
                        if (notifyError) {
                            UIUtils.showToastError(DeliveryActivity.this, error, error.getMessage());
                        }
                    }
                });
    }

    /**
     * Turns a Places result into an Address by tagging each component with its first matching
     * type, checked in the order shown; a later component of the same type overwrites an earlier
     * one.
     */
    private Address parsePlaceToAddress(Place place) {
        AddressComponents addressComponents = place.getAddressComponents();

        // With no components there is nothing to parse, so an error toast is shown and null is
        // returned.
        if (addressComponents != null) {
            String streetAddr = null;
            String streetNum = null;
            String streetName = null;
            String city = null;
            String postCode = null;
            String province = null;
            String country = null;

            for (AddressComponent component : addressComponents.asList()) {
                if (component.getTypes().contains("street_address")) {
                    streetAddr = component.getName();
                } else if (component.getTypes().contains("street_number")) {
                    streetNum = component.getName();
                } else if (component.getTypes().contains("route")) {
                    streetName = component.getName();
                } else if (component.getTypes().contains("country")) {
                    country = component.getName();
                } else if (component.getTypes().contains("administrative_area_level_1")) {
                    province = component.getName();
                } else if (component.getTypes().contains("locality")) {
                    city = component.getName();
                } else if (component.getTypes().contains("postal_code")) {
                    postCode = component.getName();
                }
            }

            // A full street_address is preferred; otherwise number and route are joined with a
            // space, e.g. "221" and "Baker St" give "221 Baker St".
            String addressLine1 = TextUtils.isEmpty(streetAddr)
                    ? streetNum + " " + streetName
                    : streetAddr;

            return new Address(addressLine1, null, city, postCode, province, country, null);
        } else {
            UIUtils.showToastError(this, null, getString(R.string.general_error));
            return null;
        }
    }
}
