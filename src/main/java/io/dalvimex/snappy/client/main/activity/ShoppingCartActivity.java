/*
 * Shows the current order's cart and moves it toward submission or payment. Past sub-orders, new
 * items, punch cards, redemptions and a coupon each appear in their own list. refreshShoppingCart
 * asks the order (held in the base class along with the store) for a fresh cart view. updateOrder
 * then splits sub-orders into new and past lists and decides whether checkout is allowed. Tapping
 * checkout runs getCheckoutStatus, and handleSubmit maps that status to a dialog, a submit call or
 * another screen; each of those screens returns through onActivityResult, which usually refreshes
 * and may resubmit. A local broadcast receiver reloads on order updates and table changes while
 * the screen is resumed.
 */
package io.dalvimex.snappy.client.main.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.rewards.CouponView;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ChooseDiningModeActivity;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ShoppingCartBaseActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.ScanStoreQRCodeActivity;
import io.dalvimex.snappy.client.main.view.OrderItemAdapter;
import io.dalvimex.snappy.client.main.view.OrderItemView;
import io.dalvimex.snappy.client.main.view.PunchCardViewAdapter;
import io.dalvimex.snappy.client.main.view.RedeemOptionViewAdapter;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.menu.CatalogItem;
import io.dalvimex.snappy.client.model.order.OrderCouponItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderPunchCardItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.OrderRedemptionItem;
import io.dalvimex.snappy.client.model.order.SubOrder;
import io.dalvimex.snappy.client.model.shoppingcart.PayREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayResponseREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;
import io.dalvimex.snappy.util.ui.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Cart screen built on ShoppingCartBaseActivity, from which it uses order, store, locale, rootView
 * and the loading helpers. Most methods assume order is non-null, which onCreate checks before
 * wiring any view.
 */
public class ShoppingCartActivity extends ShoppingCartBaseActivity
{
	/**
	 * Boolean extra read in onCreate; true shows the button that sends the caller back to the
	 * menu, and a missing extra counts as false.
	 */
	public static final String INTENT_SHOW_ADD_MORE_BUTTON = "addMore";
	/**
	 * Result extra set to true, together with RESULT_CLOSE, when the user taps the order-more
	 * button.
	 */
	public static final String INTENT_RESULT_SHOW_MENU = "showMenu";

	private ExpandableListView pastItemContainer;
	/**
	 * Created with the activity so onCreate can attach it at once; it lists the items of past,
	 * non-NEW sub-orders.
	 */
	private ShoppingCartExpandableListAdapter pastItemAdapter = new ShoppingCartExpandableListAdapter();

	private RecyclerView pastItemPunchCardContainer;
	private RecyclerView punchCardContainer;
	/**
	 * Two adapters of the same type. This one is built without a listener and with the last flag
	 * true, and shows punch cards from past sub-orders; punchCardAdapter handles punch cards of
	 * the NEW sub-order with delete and edit callbacks.
	 */
	private PunchCardViewAdapter pastItemPunchCardAdapter;
	private PunchCardViewAdapter punchCardAdapter;

	private RecyclerView newItemContainer;
	private OrderItemAdapter newItemAdapter;

	private SwipeLayout couponContainer;
	private CouponView couponView;
	private View editCoupon;
	private ImageView deleteCoupon;

	private RecyclerView redeemableOptionsContainer;
	private RedeemOptionViewAdapter redeemableOptionsAdapter;

	private TextView errorLabel;
	/**
	 * Tappable checkout area. updateCheckoutStatus toggles its clickability and background, and
	 * the submit paths disable it while a request is running.
	 */
	View checkoutSection;
	private TextView checkout;
	private TextView subTotal;
	private TextView table;
	private TextView title;
	/**
	 * Order-type button currently drawn as selected; changeCheckedButton restores its colors
	 * before highlighting the next one.
	 */
	private MaterialButton checkedBtn;

	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * Tracks local receiver registration so onCreate and onResume don't register twice and onPause
	 * unregisters only once.
	 */
	private boolean isReceiverRegistered;

	/**
	 * Opens the cart for a result with a slide-from-top animation; addMore decides whether the
	 * order-more button is shown. onClose and onFinish slide the screen back out to the top.
	 */
	public static void showShoppingCart(Activity activity, int requestCode, boolean addMore)
	{
		Intent intent = new Intent(activity, ShoppingCartActivity.class);
		intent.putExtra(INTENT_SHOW_ADD_MORE_BUTTON, addMore);
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_stay);
	}

	@Override
	protected void createActionBar()
	{
		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.action_bar_shopping_cart);
			UIUtils.setActionBarStyles(this, actionBar, false);

			title = (TextView)actionBar.getCustomView().findViewById(R.id.action_bar_cart_title);
			table = (TextView)actionBar.getCustomView().findViewById(R.id.action_bar_cart_table);

			MaterialButtonToggleGroup materialButtonToggleGroup = actionBar.getCustomView().findViewById(R.id.action_bar_order_type_button_group);
			MaterialButton dineIn = actionBar.getCustomView().findViewById(R.id.dine_in_button);
			MaterialButton pickup = actionBar.getCustomView().findViewById(R.id.pickup_button);
			MaterialButton delivery = actionBar.getCustomView().findViewById(R.id.delivery_button);

			StoreREST store = SnappySingleton.getStore();
			if(store != null) {
				int supportedCount = 0;
				if(store.isDeliverySupported(this)) {
					delivery.setVisibility(View.VISIBLE);
					supportedCount++;
				}
				if(store.isPickupSupported(this)) {
					supportedCount++;
					pickup.setVisibility(View.VISIBLE);
				}
				if(store.isDineInSupported(this)) {
					supportedCount++;
					dineIn.setVisibility(View.VISIBLE);
				}
				// Example: a store supporting delivery and pickup gives supportedCount 2, so the
				// toggle group shows and the table label stays hidden until dine-in is picked.
				if (supportedCount > 1) {
					table.setVisibility(View.INVISIBLE);
					table.setClickable(false);
					materialButtonToggleGroup.setVisibility(View.VISIBLE);
					if(order != null && order.getOrderType() != null) {
						if (order.getOrderType() == OrderREST.ORDER_TYPE.DINE_IN) {
							table.setVisibility(View.VISIBLE);
							table.setClickable(true);
							dineIn.setChecked(true);
							changeCheckedButton(dineIn);
						} else if (order.getOrderType() == OrderREST.ORDER_TYPE.PICKUP) {
							pickup.setChecked(true);
							changeCheckedButton(pickup);
						} else {
							delivery.setChecked(true);
							changeCheckedButton(delivery);
						}
					} else if(order != null){
						if(store.isPickupSupported(this)) {
							pickup.setChecked(true);
							changeCheckedButton(pickup);
							order.setOrderType(OrderREST.ORDER_TYPE.PICKUP);
						} else {
							delivery.setChecked(true);
							changeCheckedButton(delivery);
							order.setOrderType(OrderREST.ORDER_TYPE.DELIVERY);
						}
					}
					// The listener fires for both the unchecked and the checked button, and only
					// the checked event acts. newCheckedButton starts as dineIn, so the dine-in
					// branch needs no assignment.
					materialButtonToggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
						MaterialButton newCheckedButton = dineIn;
						if (isChecked) {
							if(checkedId == dineIn.getId()) {
								order.setOrderType(OrderREST.ORDER_TYPE.DINE_IN);
								// Switching to dine-in refreshes the cart and then runs
								// handleSubmit, which prompts for a table when none is set.
								refreshShoppingCart(shoppingCartView -> handleSubmit());
								updateTableNo();
								table.setClickable(true);
								table.setVisibility(View.VISIBLE);
							} else if(checkedId == pickup.getId()) {
								order.setOrderType(OrderREST.ORDER_TYPE.PICKUP);
								newCheckedButton = pickup;
								refreshShoppingCart(null);
								table.setClickable(false);
								table.setVisibility(View.INVISIBLE);
							} else {
								order.setOrderType(OrderREST.ORDER_TYPE.DELIVERY);
								newCheckedButton = delivery;
								refreshShoppingCart(null);
								table.setClickable(false);
								table.setVisibility(View.INVISIBLE);
							}
							changeCheckedButton(newCheckedButton);
						}
					});
				} else {
					// Single mode or none: there is no toggle group, and the table label doubles
					// as the mode indicator, which updateTableNo keeps current.
					table.setVisibility(View.VISIBLE);
					materialButtonToggleGroup.setVisibility(View.GONE);
					if (order != null && order.getOrderType() == null) {
						if (store.isPickupSupported(this)) {
							order.setOrderType(OrderREST.ORDER_TYPE.PICKUP);
							table.setClickable(false);
						} else if (store.isDeliverySupported(this)) {
							order.setOrderType(OrderREST.ORDER_TYPE.DELIVERY);
							table.setClickable(false);
						} else {
							order.setOrderType(OrderREST.ORDER_TYPE.DINE_IN);
							table.setClickable(true);
						}
					}
				}
			}
			// Tapping the label scans a store QR code to set the table. The result comes back
			// under the plain scan request code, which does not resubmit.
			if(store != null && store.isDineInSupported(this)) {
				table.setOnClickListener(v -> {
					Intent intent = new Intent(this, ScanStoreQRCodeActivity.class);
					intent.putExtra("storeId", store.getStoreId());
					startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE);
				});
			}

			ImageView exit = (ImageView)actionBar.getCustomView().findViewById(R.id.action_bar_cart_exit);
			exit.setOnClickListener(v -> onClose());
		}
	}

	/**
	 * Resets the previously highlighted button to a white background with primary-colored text,
	 * then inverts those colors on the new one; passing null only clears the highlight.
	 */
	private void changeCheckedButton(MaterialButton button) {
		if(checkedBtn != null) {
			checkedBtn.setBackgroundColor(getResources().getColor(R.color.white));
			checkedBtn.setTextColor(getResources().getColor(R.color.SnappyDefaultThemePrimary));
		}
		checkedBtn = button;
		if(checkedBtn != null) {
			checkedBtn.setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemePrimary));
			checkedBtn.setTextColor(getResources().getColor(R.color.white));
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be chosen before super.onCreate and setContentView inflate the views,
		// so the supported-type count is computed here separately. Two or more types select the
		// extended theme, the same condition under which createActionBar shows the toggle group.
		StoreREST store = SnappySingleton.getStore();
		if(store != null) {
			int supportedCount = 0;
			if(store.isDeliverySupported(this)) {
				supportedCount++;
			}
			if(store.isPickupSupported(this)) {
				supportedCount++;
			}
			if(store.isDineInSupported(this)) {
				supportedCount++;
			}
			if (supportedCount > 1) {
				setTheme(R.style.NewAppTheme_Extended);
			}
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_cart);

		// Without an order or store nothing can be shown, so the screen closes with
		// RESULT_CANCELED; the code below may assume both are set.
		if (order == null || store == null)
		{
			UIUtils.showToastError(this, null, R.string.general_error);
			onClose();
			return;
		}

		pastItemContainer = findViewById(R.id.past_item_container);
		pastItemContainer.setAdapter(pastItemAdapter);

		pastItemPunchCardContainer = findViewById(R.id.past_item_punch_card_container);
		pastItemPunchCardAdapter = new PunchCardViewAdapter(this, null, locale, true);
		pastItemPunchCardContainer.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		pastItemPunchCardContainer.setAdapter(pastItemPunchCardAdapter);

		newItemContainer = findViewById(R.id.new_item_container);
		// Lists the new items that are not tied to a punch card. Editing opens item configuration,
		// and the edited item returns through onActivityResult. Deleting removes the item by uuid
		// from the order and, only if it was found, uses the returned index as the adapter
		// position before refreshing.
		newItemAdapter = new OrderItemAdapter(this, new OrderItemAdapter.OrderItemAdapterListener()
		{
			@Override
			public void onEdit(OrderItem orderItem)
			{
				Intent intent = OrderItemConfigurationActivity.getCreateIntent(ShoppingCartActivity.this, orderItem, true, null, order.getOrderType(), true, null, null);
				startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION);
			}

			@Override
			public void onDelete(OrderItem orderItem)
			{
				if (order != null)
				{
					int index = order.removeItemWithUuid(orderItem.getUuid());
					if (index >= 0)
					{
						newItemAdapter.removeItemAt(index);
						refreshShoppingCart(null);
					}
				}
			}
		}, locale);
		newItemContainer.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		newItemContainer.setAdapter(newItemAdapter);

		// Coupon row inside a swipe layout: dragging from the left edge lays the back view with
		// edit and delete underneath, and right swipe is turned off.
		couponContainer = findViewById(R.id.coupon_container);
		couponView = couponContainer.findViewById(R.id.coupon_view);
		couponContainer.setShowMode(SwipeLayout.ShowMode.LayDown);
		couponContainer.setRightSwipeEnabled(false);
		couponContainer.addDrag(SwipeLayout.DragEdge.Left, couponContainer.findViewById(R.id.coupon_back_view));

		redeemableOptionsContainer = findViewById(R.id.redeemable_options_container);
		redeemableOptionsAdapter = new RedeemOptionViewAdapter(this, new RedeemOptionViewAdapter.RedeemOptionViewAdapterListener()
		{
			@Override
			public void onDelete(final OrderRedemptionItem orderRedemptionItem)
			{
				if (order != null && order.getActiveSubOrder() != null)
				{
					// Removes the redemption by code from the active sub-order; a negative index
					// means it was not found and nothing changes.
					int index = order.getActiveSubOrder().removeRedeemableItemWithCode(orderRedemptionItem.code);
					if (index >= 0)
					{
						redeemableOptionsAdapter.removeRedeemableItemAt(index);
						refreshShoppingCart(null);
					}
				}
			}

			@Override
			public void onOrderItemEdit(OrderItem orderItem, CatalogItem menuItem)
			{
				// Redemption items are edited with their catalog item and come back under the
				// redemption request code, where they are matched by item code.
				Intent intent = OrderItemConfigurationActivity.getCreateIntent(ShoppingCartActivity.this, orderItem, true, menuItem, order.getOrderType(), true, null, null);
				startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_REDEMPTION_ITEM_CONFIGURATION);
			}
		});
		redeemableOptionsContainer.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		redeemableOptionsContainer.setAdapter(redeemableOptionsAdapter);
		// Adds a small-padding gap between redemption option rows.
		SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(
				getResources().getDimensionPixelSize(R.dimen.small_padding),
				1);
		redeemableOptionsContainer.addItemDecoration(spaceItemDecoration);

		punchCardContainer = findViewById(R.id.punch_card_container);
		punchCardAdapter = new PunchCardViewAdapter(this, new PunchCardViewAdapter.PunchCardViewAdapterListener()
		{
			@Override
			public void onDelete(final OrderPunchCardItem orderPunchCardItem)
			{
				if (order != null)
				{
					// Punch cards are removed by uuid from the active sub-order.
					int index = order.getActiveSubOrder().removePunchCardWithUuid(orderPunchCardItem.uuid);
					if (index >= 0)
					{
						punchCardAdapter.removePunchCardAt(index);
						refreshShoppingCart(null);
					}
				}
			}

			@Override
			public void onOrderItemEdit(OrderItem orderItem)
			{
				Intent intent = OrderItemConfigurationActivity.getCreateIntent(ShoppingCartActivity.this, orderItem, true, null, order.getOrderType(), true, null, null);
				startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION);
			}

			@Override
			public void onOrderItemDelete(final OrderItem orderItem)
			{
				if (order != null)
				{
					// An item shown under a punch card is deleted from the order like a plain
					// item, and newItemAdapter is updated at the returned index.
					int index = order.removeItemWithUuid(orderItem.getUuid());
					if (index >= 0)
					{
						newItemAdapter.removeItemAt(index);
						refreshShoppingCart(null);
					}
				}
			}
		}, locale, false);
		punchCardContainer.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		punchCardContainer.setAdapter(punchCardAdapter);

		// Swiping to edit or delete works only for a coupon newly added to this order. The tap
		// handler below repeats the check, so otherwise a tap does nothing.
		if (!order.hasNewCoupon()) {
			couponContainer.setSwipeEnabled(false);
		}
		couponView.setListener(coupon -> {
			if (!order.hasNewCoupon()) {
				return;
			}
			if(couponContainer.getOpenStatus() == SwipeLayout.Status.Close) {
				couponContainer.open(SwipeLayout.DragEdge.Left);
			} else if (couponContainer.getOpenStatus() == SwipeLayout.Status.Open) {
				couponContainer.close();
			}
		});
		editCoupon = couponContainer.findViewById(R.id.coupon_edit);
		editCoupon.setOnClickListener(v -> editCoupon());
		deleteCoupon = couponContainer.findViewById(R.id.coupon_delete);
		deleteCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Slides the row left by its own width while fading it out over 300 ms. The coupon
				// is removed only when the animation ends, and the refresh that follows redraws
				// the cart.
				couponContainer.animate().translationX(-couponContainer.getWidth()).alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						deleteCoupon();
					}
				});
			}
		});

		errorLabel = findViewById(R.id.shopping_cart_error_text);

		View addMoreButton = findViewById(R.id.shopping_cart_order_more);
		Intent startIntent = getIntent();
		if (startIntent.getBooleanExtra(INTENT_SHOW_ADD_MORE_BUTTON, false))
			addMoreButton.setVisibility(View.VISIBLE);
		else addMoreButton.setVisibility(View.GONE);

		// Returns RESULT_CLOSE with INTENT_RESULT_SHOW_MENU set so the caller can show the menu.
		addMoreButton.setOnClickListener(v ->
		{
			Intent intent = new Intent();
			intent.putExtra(INTENT_RESULT_SHOW_MENU, true);
			setResult(RESULT_CLOSE, intent);
			finish();
			overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
		});

		checkoutSection = findViewById(R.id.shopping_cart_checkout_container);
		// Checkout tap. Each guard shows a message and stops: first an invalid order, then no time
		// slots. A missing user is sent to login, whose result resumes submission; otherwise
		// handleSubmit runs.
		checkoutSection.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (order == null)
					return;

				if (order.hasError())
				{
					// For a delivery below the minimum, the delivery message is shown when there
					// is one; every other error falls back to the generic invalid-order text.
					if (order.getOrderType() == OrderREST.ORDER_TYPE.DELIVERY && "BELOW_MINIMUM".equals(order.deliveryStatus) && !TextUtils.isEmpty(order.getDeliveryMessage()))
						UIUtils.showToastError(ShoppingCartActivity.this, null, order.getDeliveryMessage());
					else
						UIUtils.showToastError(ShoppingCartActivity.this, null, R.string.error_invalid_order);
					return;
				}

				// No time slots means validTimeSlots is absent, or it has no day slots and ASAP is
				// not allowed; either way the order can't be placed.
				if (order.validTimeSlots == null || (Utils.isEmpty(order.validTimeSlots.day_slots) && !order.validTimeSlots.asapAllowed))
				{
					UIUtils.showTapToDismissSnackbar(ShoppingCartActivity.this, rootView, getString(R.string.error_no_time_slots), R.color.snack_bar_failure_color);
					return;
				}

				if (SnappySingleton.getUser() == null)
				{
					Intent intent = new Intent(ShoppingCartActivity.this, SpeedLoginActivity.class);
					startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_LOGIN);
				}
				else
				{
					handleSubmit();
				}
			}
		});

		checkout = findViewById(R.id.shopping_cart_checkout);
		subTotal = findViewById(R.id.shopping_cart_checkout_amount);

		// Initial load: fetches the cart view, then sets the table label and checkout text from
		// the current order.
		refreshShoppingCart(null);
		updateTableNo();

		// The receiver is created once per instance and registered below; onResume registers it
		// again after onPause removes it.
		if (mRegistrationBroadcastReceiver == null)
		{
			mRegistrationBroadcastReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					// Order updates carry a data bundle whose category decides the dialog:
					// ORDER_ACCEPT shows the accepted texts, and any other category shows the
					// cancelled texts. The cart is then reloaded.
					if ("Order_Update_Event".equals(action))
					{
						Bundle pushNotificationData = intent.getBundleExtra("data");
						String category = pushNotificationData.getString("category");
						String content = "ORDER_ACCEPT".equals(category) ? getString(R.string.order_accepted_content) : getString(R.string.order_canceled_content);
						String title = "ORDER_ACCEPT".equals(category) ? getString(R.string.order_accepted_title) : getString(R.string.order_canceled_title);
						AlertDialog.Builder order_update = new AlertDialog.Builder(ShoppingCartActivity.this);
						order_update.setMessage(content).setTitle(title);
						order_update.setPositiveButton(getString(R.string.confirm), (dialog, which) -> dialog.dismiss());
						AlertDialog alertDialog = order_update.create();
						alertDialog.show();
						refreshShoppingCart(null);
						Log.i("ShoppingCart", "Shopping cart update");
					}
					else if ("BeaconTableUpdate".equals(action))
					{
						// A table change only redraws the table label and, through updateTableNo,
						// the checkout text.
						updateTableNo();
						Log.i("ShoppingCart", "Table changed.");
					}
				}
			};
		}

		if (!isReceiverRegistered)
			registerReceiver();
	}

	/**
	 * Refreshes only when the order reports that the coupon was removed.
	 */
	private void deleteCoupon() {
		if (order.removeCoupon()) {
			refreshShoppingCart(null);
		}
	}

	/**
	 * Opens item configuration for the coupon's item, using the singleton's current coupon menu
	 * item. If either item is missing nothing happens. The result returns under the coupon request
	 * code.
	 */
	private void editCoupon() {
		OrderCouponItem orderCouponItem = order.getCoupon();
		if (orderCouponItem == null || orderCouponItem.orderItem == null) {
			return;
		}

		StoreCouponREST storeCoupon = SnappySingleton.getInstance().currentCoupon;
		if (storeCoupon == null || storeCoupon.menuItem == null) {
			return;
		}

		Intent intent = OrderItemConfigurationActivity.getCreateIntent(ShoppingCartActivity.this, orderCouponItem.orderItem, true, storeCoupon.menuItem, order.getOrderType(), false, null, null);
		startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_COUPON_CONFIGURATION);
	}

	/**
	 * States derived from the store's open status, the order type, the table and the sub-orders.
	 * getCheckoutStatus picks one, handleSubmit acts on it and updateCheckoutText labels the
	 * button with it.
	 */
	private enum SHOPPING_CART_STATUS { EMPTY, DINE_IN_NO_TABLE, DINE_IN_SUBMIT, DINE_IN_WAITING_CONFIRM, DINE_IN_CHECK_OUT, DINE_IN_SKIP_CHECK_OUT, CLOSED, CLOSED_PICKUP, CLOSED_DELIVERY, CLOSED_UNKNOWN_ORDER_TYPE, PICKUP, DELIVERY, UNKNOWN_ORDER_TYPE }

	private void handleSubmit() {
		SHOPPING_CART_STATUS status = getCheckoutStatus();
		// EMPTY, CLOSED and DINE_IN_WAITING_CONFIRM have no case, so a submit in those states does
		// nothing.
		switch (status) {
			case DINE_IN_NO_TABLE:
				handleDineInNoTable();
				break;
			case DINE_IN_SUBMIT:
				handleDineInSubmit();
				break;
			case DINE_IN_CHECK_OUT:
				checkoutSection.setClickable(true);
				// The pay screen's result arrives under the pay request code and is passed to
				// handleActivityFinish.
				Intent payIntent = PayOrderActivity.getCreateIntent(ShoppingCartActivity.this);
				startActivityForResult(payIntent, AppConstants.INTENT_REQUEST_CODE_PAY_ORDER);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
				break;
			case DINE_IN_SKIP_CHECK_OUT:
				checkoutSection.setClickable(true);
				handleDineInSkipCheckout();
				break;
			// Open-hours and off-hours takeout both go to the delivery screen.
			case PICKUP:
			case DELIVERY:
			case CLOSED_PICKUP:
			case CLOSED_DELIVERY:
				handleTakeout();
				break;
			case UNKNOWN_ORDER_TYPE:
				handleUnknownType();
				break;
			case CLOSED_UNKNOWN_ORDER_TYPE:
				handleUnknownTypeOffHour();
				break;
		}

	}

	/**
	 * Asks for confirmation before sending the dine-in sub-order; cancel only dismisses the
	 * dialog.
	 */
	private void handleDineInSubmit() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(getString(R.string.submit_dine_in_content)).setTitle(getString(R.string.submit_order_title));
		alertBuilder.setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
			dialog.dismiss();
			doSubmitOrder();
		});
		alertBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	private void handleDineInSkipCheckout() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(getString(R.string.confirm_skip_checkout_pay)).setTitle(getString(R.string.confirm_pay_title));
		alertBuilder.setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
			dialog.dismiss();
			// Checkout stays disabled while the request runs and is enabled again on both success
			// and error.
			checkoutSection.setClickable(false);
			showLoading();
			// Offline payment request for the current order id: zero amounts, no payment details
			// and the OFFLINE mode.
			final PayREST request = new PayREST(0.0, 0.0, null, null, order, order.getOrderId(), "OFFLINE");
			order.payOrder(this, request, new SnappyRequestCallback<PayResponseREST>() {
				@Override
				public void onSuccess(PayResponseREST rest, Header[] headers, int statusCode) {
					hideLoading();
					checkoutSection.setClickable(true);
					if (rest == null)
					{
						UIUtils.showToastError(getApplication(), null, R.string.error_general);
						return;
					}

					// The feedback screen's result is handled under the feedback request code,
					// which ends this screen with its data.
					Intent intent = new Intent(ShoppingCartActivity.this, FeedbackActivity.class);
					intent.putExtra("orderId", rest.orderId);
					intent.putExtra("displayId", rest.displayId);
					intent.putExtra("offline_pay", true);
					intent.putExtra("order_pickup", false);
					startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_FEEDBACK);
				}

				@Override
				public void onError(ErrorREST rest) {
					hideLoading();
					checkoutSection.setClickable(true);
					UIUtils.showToastError(ShoppingCartActivity.this, rest, "Error submitting order");
				}
			});
		});
		alertBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	/**
	 * Submits the order with checkout disabled and a spinner shown. On success the title shows the
	 * display id when one comes back. The lists are rebuilt from the returned order with no
	 * catalog map, and the label is updated. On error only a toast is shown.
	 */
	private void doSubmitOrder() {
		checkoutSection.setClickable(false);
		showLoading();
		Utils.isEmpty(order.getOrderId());
		order.submitOrder(this, orderREST -> {
			hideLoading();
			String displayId = orderREST == null ? null : orderREST.getDisplayId(store);
			if (!Utils.isEmpty(displayId)) {
				title.setText(String.format(getString(R.string.shopping_cart_title_existing_order), displayId));
			}
			updateOrder(orderREST, null);
			updateCheckoutText();
			checkoutSection.setClickable(true);
			onSubmitOrderFinished();
		}, orderREST -> {
			hideLoading();
			checkoutSection.setClickable(true);
			UIUtils.showToastError(this, orderREST, R.string.error_submit_order);
		});
	}

	/**
	 * Only an order-ahead order gets the saved confirmation dialog; this runs after a submit and
	 * when the bonus screen returns.
	 */
	private void onSubmitOrderFinished() {
		if (order.getOrderType() == OrderREST.ORDER_TYPE.ORDER_AHEAD) {
			new android.app.AlertDialog.Builder(this)
					.setTitle(R.string.order_saved)
					.setMessage(R.string.order_ahead_confirmation)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
					.show();
		}
	}

	/**
	 * Dine-in with no table. The message and buttons depend on two store features. With beacons
	 * the user waits for detection (OK) or may order ahead. Without beacons the user scans a QR
	 * code, and order ahead is an extra choice when the store supports it.
	 */
	private void handleDineInNoTable() {
		String dineInContent;
		if (store.getFeatures().beaconSupported) {
			if (store.getFeatures().isOrderAheadSupported()) {
				dineInContent = getString(R.string.shopping_cart_action_dine_in_no_table_beacon_order_ahead_body);
			} else {
				dineInContent = getString(R.string.shopping_cart_action_dine_in_no_table_beacon_body);
			}
		} else {
			if (store.getFeatures().isOrderAheadSupported()) {
				dineInContent = getString(R.string.shopping_cart_action_dine_in_no_table_qrcode__order_ahead_body);
			} else {
				dineInContent = getString(R.string.shopping_cart_action_dine_in_no_table_qrcode_body);
			}
		}

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.shopping_cart_action_dine_in_no_table_title)
				.setMessage(dineInContent);

		if (store.getFeatures().beaconSupported) {
			if (store.getFeatures().isOrderAheadSupported()) { // cancel + ok to order ahead
				alertBuilder
						.setNegativeButton(R.string.cancel, (dialog, witch) -> dialog.dismiss())
						.setPositiveButton(R.string.order_ahead_action, (dialog, witch) -> {
							dialog.dismiss();
							handleOrderAhead();
						});
			} else { // ok
				alertBuilder.setPositiveButton(R.string.ok, (dialog, witch) -> {
					dialog.dismiss();
				});
			}
		} else {
			// The scan result comes back under the submit-variant request code, which resubmits
			// once the table is set.
			alertBuilder.setPositiveButton(R.string.scan, (dialog, witch) -> {
				dialog.dismiss();
				Intent intent = new Intent(this, ScanStoreQRCodeActivity.class);
				intent.putExtra("storeId", store.getStoreId());
				startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE_FOR_ORDER_SUBMIT);
			});

			if (store.getFeatures().isOrderAheadSupported()) { // scan + cancel + order ahead
				// With three buttons, cancel takes the neutral slot so that order ahead can use
				// the negative one.
				alertBuilder.setNeutralButton(R.string.cancel, (dialog, witch) -> dialog.dismiss());
				alertBuilder.setNegativeButton(R.string.order_ahead_action, (dialog, witch) -> {
					dialog.dismiss();
					handleOrderAhead();
				});
			} else { // scan + cancel
				alertBuilder.setNegativeButton(R.string.cancel, (dialog, witch) -> dialog.dismiss());
			}
		}

		AlertDialog alertDialog = alertBuilder.create();
		// Tapping outside dismisses the dialog with no action.
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	/**
	 * Pickup and delivery are handled alike; the delivery screen's result goes to
	 * handleActivityFinish.
	 */
	private void handleTakeout() {
		Intent intent = DeliveryActivity.getCreateIntent(this);
		startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_DELIVERY);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	/**
	 * No order type yet while the store is open. If both dine-in and takeout are supported, the
	 * user chooses. If only one kind is supported, it is set, with pickup before delivery, and
	 * handleSubmit runs again; the type is now set, so the second pass can't land here. With no
	 * mode supported nothing happens.
	 */
	private void handleUnknownType() {
		boolean hasTakeOut = store.isDeliverySupported(this) || store.isPickupSupported(this);
		boolean hasDineIn = store.isDineInSupported(this);
		if (hasDineIn && hasTakeOut) {
			Intent intent = ChooseDiningModeActivity.getCreateIntent(this, false, false);
			startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_CHOOSE_DINING_MODE);
		}
		else if (hasDineIn)
		{
			order.setOrderType(OrderREST.ORDER_TYPE.DINE_IN);
			handleSubmit();
		}
		else if (hasTakeOut)
		{
			if (store.isPickupSupported(this)) {
				order.setOrderType(OrderREST.ORDER_TYPE.PICKUP);
			}
			else {
				order.setOrderType(OrderREST.ORDER_TYPE.DELIVERY);
			}
			handleSubmit();
		}
	}

	/**
	 * Off-hours with no type: when both off-hour pickup and delivery are allowed, the chooser
	 * opens with its first flag true. Otherwise pickup is set if allowed, else delivery, and the
	 * status is dispatched again. Example: pickup allowed and delivery not gives PICKUP, which
	 * leads to CLOSED_PICKUP and handleTakeout if off-hour checkout is supported for pickup.
	 */
	private void handleUnknownTypeOffHour() {
		if (store.settings.orderSettings.allowOffHourDelivery && store.settings.orderSettings.allowOffHourPickup)
		{
			Intent intent = ChooseDiningModeActivity.getCreateIntent(this, true, false);
			startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_CHOOSE_DINING_MODE);
		}
		else
		{
			if (store.settings.orderSettings.allowOffHourPickup)
			{
				order.setOrderType(OrderREST.ORDER_TYPE.PICKUP);
			}
			else
			{
				order.setOrderType(OrderREST.ORDER_TYPE.DELIVERY);
			}
			handleSubmit();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!isReceiverRegistered)
			registerReceiver();
	}

	/**
	 * Listens for the two local actions handled by the receiver and marks it as registered.
	 */
	private void registerReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("Order_Update_Event");
		filter.addAction("BeaconTableUpdate");
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, filter);
		isReceiverRegistered = true;
	}

	@Override
	public void onPause()
	{
		// Unregisters while paused so broadcasts don't act on a hidden screen; onResume registers
		// again.
		if (mRegistrationBroadcastReceiver != null && isReceiverRegistered) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
			isReceiverRegistered = false;
		}
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		if (mRegistrationBroadcastReceiver != null && isReceiverRegistered)
		{
			unregisterReceiver(mRegistrationBroadcastReceiver);
			isReceiverRegistered = false;
		}
		super.onDestroy();
	}

	/**
	 * Ends the screen with RESULT_OK and the given data; used when a flow such as feedback or a
	 * dining-mode result completes.
	 */
	private void onFinish(Intent data)
	{
		setResult(RESULT_OK, data);
		finish();
		overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
	}

	/**
	 * Ends the screen with RESULT_CANCELED; used by the exit icon, the back press, a failed start
	 * and the chooser's close result.
	 */
	private void onClose()
	{
		setResult(RESULT_CANCELED, null);
		finish();
		overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finishActivity(RESULT_CANCELED);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Marks the order as order-ahead. A new order with no id first collects details on the
	 * delivery screen, which returns RESULT_ORDER_AHEAD to trigger the submit; an order that
	 * already has an id is submitted at once.
	 */
	private void handleOrderAhead() {
		order.setOrderType(OrderREST.ORDER_TYPE.ORDER_AHEAD);
		if (TextUtils.isEmpty(order.getOrderId())) {
			startActivityForResult(DeliveryActivity.getCreateIntent(this), AppConstants.INTENT_REQUEST_CODE_ORDER_AHEAD_INFO);
		} else {
			doSubmitOrder();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs for every result, since a child screen may have changed the order type or table; it
		// also updates the checkout label.
		updateTableNo();
		switch (requestCode)
		{
			case AppConstants.INTENT_REQUEST_CODE_LOGIN:
			{
				if (resultCode == RESULT_OK)
				{
					// Logging in may replace the order, so the field is reloaded from the
					// singleton before the cart refreshes and resubmits.
					order = SnappySingleton.getOrder();
					refreshShoppingCart(shoppingCartView -> handleSubmit());
				}
			}
			break;
			case AppConstants.INTENT_REQUEST_CODE_PAY_ORDER:
			case AppConstants.INTENT_REQUEST_CODE_DELIVERY:
			{
				handleActivityFinish(resultCode, data);
			}
			break;
			case AppConstants.INTENT_REQUEST_CODE_ORDER_FEEDBACK:
			{
				// The feedback's data (a chosen "storeId") is passed on to the caller.
				onFinish(data);
			}
			break;
			case AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION:
			{
				if (resultCode == RESULT_OK && data != null)
				{
					OrderItem item = data.getParcelableExtra("orderItem");
					SubOrder subOrder = order.getActiveSubOrder();
					if (item != null && subOrder != null)
					{
						// Replaces in place every item of the active sub-order whose uuid matches
						// the edited item, then refreshes.
						for (int i = 0; i < subOrder.orderItemList.size(); i++)
						{
							if (item.getUuid().equals(subOrder.orderItemList.get(i).getUuid()))
								subOrder.getOrderItems().set(i, item);
						}
						refreshShoppingCart(null);
					}
				}
			}
			break;
			case AppConstants.INTENT_REQUEST_CODE_COUPON_CONFIGURATION:
			{
				if (resultCode == RESULT_OK && data != null)
				{
					OrderItem item = data.getParcelableExtra("orderItem");
					OrderCouponItem orderCouponItem = order.getCoupon();
					// The edited item is stored on the coupon only if the order still has one;
					// handleActivityFinish runs whatever the result was.
					if (orderCouponItem != null)
					{
						orderCouponItem.orderItem = item;
						refreshShoppingCart(null);
					}
				}
				handleActivityFinish(resultCode, data);
			}
			break;
			case AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE:
			case AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE_FOR_ORDER_SUBMIT:
			{
				if (resultCode == RESULT_OK && data != null)
				{
					String qrCodeUrl = data.getStringExtra("qrCodeUrl");
					// The scanned value must split on '/' into exactly two parts, the second being
					// the table number; for example 'x/7' sets table '7'. Any other shape shows
					// the QR error.
					String[] params = qrCodeUrl.split("/");
					boolean showError = false;
					if (params.length == 2) {
						try {
							String newTableNumber = params[1];
							order.setTableNumberManually(newTableNumber);
							updateTableNo();
							// Only the submit-variant request resubmits, once the cart has
							// reloaded.
							refreshShoppingCart(requestCode == AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE_FOR_ORDER_SUBMIT ? (shoppingCartView -> handleSubmit()) : null);
						} catch (NumberFormatException e) {
							showError = true;
						}
					} else {
						showError = true;
					}
					if (showError) {
						UIUtils.showToastError(ShoppingCartActivity.this, null, R.string.error_store_qrcode);
					}
				}
			}
			break;
			case AppConstants.INTENT_REQUEST_CODE_CHOOSE_DINING_MODE_2:
			{
				if (resultCode == RESULT_OK)
				{
					updateTableNo();
					updateCheckoutText();
				}
			}
			break;
			case AppConstants.INTENT_REQUEST_CODE_CHOOSE_DINING_MODE:
			{
				// Chooser results: close ends this screen, code 5 ends it with RESULT_OK and the
				// data, RESULT_SUBMIT reloads and runs the status dispatch again,
				// RESULT_SUBMIT_NOW reloads and submits directly, and RESULT_TYPE_CHANGED only
				// reloads.
				if (resultCode == ChooseDiningModeActivity.RESULT_CLOSE) {
					onClose();
				}
				else if (resultCode == 5) {
					onFinish(data);
				}
				else if (resultCode == ChooseDiningModeActivity.RESULT_SUBMIT) {
					refreshShoppingCart(shoppingCartView -> handleSubmit());
				}
				else if (resultCode == ChooseDiningModeActivity.RESULT_SUBMIT_NOW) {
					refreshShoppingCart(shoppingCartView -> doSubmitOrder());
				}
				else if (resultCode == ChooseDiningModeActivity.RESULT_TYPE_CHANGED) {
					refreshShoppingCart(null);
				}
			}
			break;
			case AppConstants.INTENT_REQUEST_CODE_REDEMPTION_ITEM_CONFIGURATION:
			{
				if (resultCode == RESULT_OK && data != null)
				{
					OrderItem item = data.getParcelableExtra("orderItem");
					SubOrder subOrder = order.getActiveSubOrder();
					if (item != null && subOrder != null)
					{
						// Matched by item code, not uuid: every redemption whose item has that
						// code gets the edited item and triggers a refresh.
						for (OrderRedemptionItem orderRedemptionItem : subOrder.redemptionItems)
						{
							if (orderRedemptionItem.orderItem != null && TextUtils.equals(orderRedemptionItem.orderItem.getCode(), item.getCode()))
							{
								orderRedemptionItem.orderItem = item;
								refreshShoppingCart(null);
							}
						}
					}
				}
				handleActivityFinish(resultCode, data);
			}
			break;
			// Only request codes with no case reach the parent; its place among the cases does not
			// matter in a switch.
			default:
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
			case AppConstants.INTENT_REQUEST_CODE_ORDER_AHEAD_INFO: {
				// RESULT_ORDER_AHEAD means the details were collected, so the cart reloads and
				// submits; any other result is passed on.
				if (resultCode == DeliveryActivity.RESULT_ORDER_AHEAD) {
					refreshShoppingCart((shoppingCartView -> doSubmitOrder()));
				} else {
					handleActivityFinish(resultCode, data);
				}
			}
			break;
			case AppConstants.INTENT_REQUEST_CODE_ORDER_BONUS: {
				onSubmitOrderFinished();
			}
			break;
			case AppConstants.INTENT_REQUEST_TABLE_SELECT: {
				if (resultCode == RESULT_OK) {
					// The chosen table id becomes the order's table, and the cart reloads.
					String tableNo = data.getStringExtra("tableId");
					order.setTableNumberManually(tableNo);
					refreshShoppingCart(null);
				}
			}
		}
	}

	/**
	 * Rebuilds every list from an order. Sub-orders with status NEW feed the new items, punch
	 * cards and redemptions; all others feed the past lists. Each list's container is hidden when
	 * the list is empty. The method then sets the subtotal and decides whether checkout is
	 * allowed. map supplies catalog items for redemptions by code.
	 */
	private void updateOrder(final OrderREST orderREST, final HashMap<String, CatalogItem> map)
	{
		List<OrderPunchCardItem> newPunchCardUsedList = new ArrayList<>();
		List<OrderItem> newItemList = new ArrayList<>();
		List<List<OrderItem>> itemListByPunchCard = new ArrayList<>();
		List<OrderPunchCardItem> oldPunchCardUsedList = new ArrayList<>();
		List<OrderItem> oldItemList = new ArrayList<>();
		List<OrderRedemptionItem> redeemableItemList = new ArrayList<>();
		OrderCouponItem coupon = null;

		if (orderREST != null)
		{
			coupon = orderREST.getCoupon();
			for (SubOrder subOrder : orderREST.getSubOrderList())
			{
				if ("NEW".equals(subOrder.orderStatus))
				{
					newPunchCardUsedList.addAll(subOrder.punchCards);
					redeemableItemList.addAll(subOrder.redemptionItems);
					// Adds one item list per punch card gathered so far, so list i collects the
					// items applied by punch card i.
					for (int i = 0; i < newPunchCardUsedList.size(); i++)
					{
						itemListByPunchCard.add(new ArrayList<>());
					}

					for (OrderItem orderItem : subOrder.getOrderItems())
					{
						boolean isUsingPunchCard = false;
						for (int i = 0; i < newPunchCardUsedList.size(); i++)
						{
							// An item whose uuid a punch card lists goes under that card, or under
							// each such card if several list it, instead of into the plain
							// new-item list.
							if (newPunchCardUsedList.get(i).appliedItemUuids.contains(orderItem.uuid))
							{
								itemListByPunchCard.get(i).add(orderItem);
								isUsingPunchCard = true;
							}
						}

						if (!isUsingPunchCard)
							newItemList.add(orderItem);
					}
				}
				else
				{
					oldPunchCardUsedList.addAll(subOrder.punchCards);
					oldItemList.addAll(subOrder.orderItemList);
				}
			}
		}

		if (oldPunchCardUsedList.isEmpty())
			pastItemPunchCardContainer.setVisibility(View.GONE);
		else
		{
			pastItemPunchCardContainer.setVisibility(View.VISIBLE);
			// Past punch cards are shown without item lists.
			pastItemPunchCardAdapter.setData(oldPunchCardUsedList, null, orderREST == null ? null : orderREST.getOrderType());
		}

		if (oldItemList.isEmpty())
			pastItemContainer.setVisibility(View.GONE);
		else
		{
			pastItemContainer.setVisibility(View.VISIBLE);
			pastItemAdapter.setData(oldItemList);
			// With no punch-card groups the single past-orders group opens expanded; otherwise it
			// is left as it was.
			if (itemListByPunchCard.isEmpty())
				pastItemContainer.expandGroup(0);
		}

		if (newPunchCardUsedList.isEmpty())
			punchCardContainer.setVisibility(View.GONE);
		else
		{
			punchCardContainer.setVisibility(View.VISIBLE);
			punchCardAdapter.setData(newPunchCardUsedList, itemListByPunchCard, orderREST == null ? null : orderREST.getOrderType());
		}

		if (newItemList.isEmpty())
			newItemContainer.setVisibility(View.GONE);
		else
		{
			newItemContainer.setVisibility(View.VISIBLE);
			newItemAdapter.setData(newItemList, orderREST == null ? null : orderREST.getOrderType());
		}

		if (redeemableItemList.isEmpty())
			redeemableOptionsContainer.setVisibility(View.GONE);
		else
		{
			redeemableOptionsContainer.setVisibility(View.VISIBLE);
			// initialize catalog item before update adapter
			for (OrderRedemptionItem redemptionItem : redeemableItemList)
			{
				// Catalog items saved by refreshShoppingCart are put back by code before binding;
				// a code absent from the map gives null.
				redemptionItem.catalogItem = map.get(redemptionItem.code);
			}
			redeemableOptionsAdapter.setData(redeemableItemList, orderREST == null ? null : orderREST.getOrderType());
		}

		// The coupon comes from the order passed in; the edit button shows only when the coupon
		// has an item to configure.
		if (coupon != null) {
			couponContainer.setVisibility(View.VISIBLE);
			couponView.setData(coupon, orderREST.getOrderType());
			if (coupon.orderItem != null) {
				editCoupon.setVisibility(View.VISIBLE);
			} else {
				editCoupon.setVisibility(View.GONE);
			}
		} else {
			couponContainer.setVisibility(View.GONE);
		}

		if (orderREST != null)
		{
			subTotal.setText(UIUtils.getPriceString(orderREST.subTotal, locale));

			// Blocking checks run top to bottom and the first match wins: an order error, then no
			// time slots, then pickup or delivery turned off, then a temporary disable time for
			// pickup or delivery.
			if (orderREST.hasError())
			{
				if (orderREST.getOrderType() == OrderREST.ORDER_TYPE.DELIVERY && "BELOW_MINIMUM".equals(orderREST.deliveryStatus) && !TextUtils.isEmpty(orderREST.getDeliveryMessage()))
					updateCheckoutStatus(false, orderREST.getDeliveryMessage());
				else
					updateCheckoutStatus(false, getString(R.string.error_invalid_order));
			}
			else if (orderREST.validTimeSlots == null || (Utils.isEmpty(orderREST.validTimeSlots.day_slots) && !orderREST.validTimeSlots.asapAllowed))
			{
				updateCheckoutStatus(false, getString(R.string.error_no_time_slots));
			}
			else if (orderREST.isPickup() && !store.settings.cpSettings.pickupEnabled)
			{
				updateCheckoutStatus(false, getString(R.string.error_online_pickup_disabled));
			}
			else if (orderREST.isPickup() && store.settings.orderSettings.onlinePickupDisabledUntil != 0)
			{
				// A disable time already in the past allows checkout. Otherwise the message shows
				// only the time if the disable ends today, and the date and time if it ends later.
				DateTime disabledUntil = new DateTime(store.settings.orderSettings.onlinePickupDisabledUntil);
				if (disabledUntil.isBefore(DateTime.now()))
					updateCheckoutStatus(true, null);
				else if (disabledUntil.toLocalDate().equals(LocalDate.now()))
					updateCheckoutStatus(false, getString(R.string.error_online_pickup_disabled_until, Utils.timeToString(this, disabledUntil.toLocalTime())));
				else
					updateCheckoutStatus(false, getString(R.string.error_online_pickup_disabled_until, Utils.dateTimeToString(this, disabledUntil)));
			}
			else if (orderREST.isDelivery() && !store.settings.cpSettings.deliveryEnabled)
			{
				updateCheckoutStatus(false, getString(R.string.error_online_delivery_disabled));
			}
			else if (orderREST.isDelivery() && store.settings.orderSettings.onlineDeliveryDisabledUntil != 0)
			{
				DateTime disabledUntil = new DateTime(store.settings.orderSettings.onlineDeliveryDisabledUntil);
				if (disabledUntil.isBefore(DateTime.now()))
					updateCheckoutStatus(true, null);
				else if (disabledUntil.toLocalDate().equals(LocalDate.now()))
					updateCheckoutStatus(false, getString(R.string.error_online_delivery_disabled_until, Utils.timeToString(this, disabledUntil.toLocalTime())));
				else
					updateCheckoutStatus(false, getString(R.string.error_online_delivery_disabled_until, Utils.dateTimeToString(this, disabledUntil)));
			}
			else
				updateCheckoutStatus(true, null);
		}
		else
		{
			subTotal.setText(null);
		}
	}

	/**
	 * One group, past orders, whose children are all the past items; the group index is ignored
	 * throughout.
	 */
	private class ShoppingCartExpandableListAdapter extends BaseExpandableListAdapter
	{
		List<OrderItem> data = new ArrayList<>();

		ShoppingCartExpandableListAdapter()
		{
		}

		/**
		 * Copies the list so later changes to the caller's list don't affect the adapter, then
		 * redraws.
		 */
		void setData(List<OrderItem> orderItems)
		{
			data.clear();
			data.addAll(orderItems);
			notifyDataSetChanged();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return data.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
								 boolean isLastChild, View convertView, ViewGroup parent)
		{
			OrderItem item = data.get(childPosition);
			// A new row view is built on every call, ignoring convertView, and is drawn with the
			// current order's type.
			OrderItemView entryView = new OrderItemView(ShoppingCartActivity.this);
			entryView.setData(item, null, locale, false, order.getOrderType());
			return entryView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return data.size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return data;
		}

		@Override
		public int getGroupCount()
		{
			return 1;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
								 View convertView, ViewGroup parent)
		{
			// The header view is reused when given, and always shows the past-orders text with the
			// accepted-color bar.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.shopping_cart_order_header, parent, false);
			}

			TextView headerView = (TextView)convertView.findViewById(R.id.shopping_cart_order_header);
			View indicatorView = convertView.findViewById(R.id.shopping_cart_order_header_indicator);
			indicatorView.setBackgroundColor(ContextCompat.getColor(ShoppingCartActivity.this, R.color.acceptedColor));
			headerView.setText(R.string.past_orders);
			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{
			super.registerDataSetObserver(observer);
		}
	}

	/**
	 * Checks run in a fixed order and the first match wins. A closed store without off-hour
	 * checkout for this type gives CLOSED, and no items gives EMPTY. No type gives
	 * UNKNOWN_ORDER_TYPE or its closed variant, and pickup and delivery return their open or
	 * closed status. What remains is dine-in, which needs a table and then looks at the
	 * sub-orders.
	 */
	private SHOPPING_CART_STATUS getCheckoutStatus() {
		boolean takeoutOffHourEnabled = store.settings.orderSettings.offHourCheckoutSupported(order.getOrderType());
		if(!store.isOpen() && !takeoutOffHourEnabled) {
			return SHOPPING_CART_STATUS.CLOSED;
		}
		if (order.getItemCount() == 0) {
			return SHOPPING_CART_STATUS.EMPTY;
		}
		if (order.getOrderType() == null && store.isOpen()) {
			return SHOPPING_CART_STATUS.UNKNOWN_ORDER_TYPE;
		}
		if (order.getOrderType() == null) {
			return SHOPPING_CART_STATUS.CLOSED_UNKNOWN_ORDER_TYPE;
		}
		if (order.isPickup()) {
			return store.isOpen() ? SHOPPING_CART_STATUS.PICKUP : SHOPPING_CART_STATUS.CLOSED_PICKUP;
		}
		if (order.isDelivery()) {
			return store.isOpen() ? SHOPPING_CART_STATUS.DELIVERY : SHOPPING_CART_STATUS.CLOSED_DELIVERY;
		}
		if (order.getTableNo() == null) {
			return SHOPPING_CART_STATUS.DINE_IN_NO_TABLE;
		}
		List<SubOrder> subOrders = order.getSubOrderList();
		if (Utils.isEmpty(subOrders)) {
			return SHOPPING_CART_STATUS.EMPTY;
		}
		boolean allAccepted = true;
		boolean offlineSkip = store.settings.cpSettings.skipCheckout;
		// Single-order dine-in: an active sub-order with items goes straight to payment, or to
		// offline skip when the store skips checkout and allows only offline pay; otherwise the
		// status is EMPTY.
		if(store.settings.orderSettings.dineInSingleOrder) {
			SubOrder activeOrder = order.getActiveSubOrder();
			if(activeOrder != null && activeOrder.getOrderItems().size() > 0) {
				if (offlineSkip && order.getOrderType() == OrderREST.ORDER_TYPE.DINE_IN && store.settings.orderSettings.onlyOfflinePaySupported(order.getOrderType())) {
					return SHOPPING_CART_STATUS.DINE_IN_SKIP_CHECK_OUT;
				}
				return SHOPPING_CART_STATUS.DINE_IN_CHECK_OUT;
			}
			return SHOPPING_CART_STATUS.EMPTY;
		}
		// The loop variable shadows the order field. Any non-empty sub-order that is neither
		// ACCEPTED nor CANCELLED clears allAccepted; for example, sub-orders ACCEPTED with two
		// items and NEW with one item give false.
		for(SubOrder order : subOrders) {
			if (!"ACCEPTED".equals(order.getOrderStatus()) && !"CANCELLED".equals(order.getOrderStatus()) && order.getOrderItems().size() > 0){
				allAccepted = false;
				break;
			}
		}
		SubOrder activeOrder = order.getActiveSubOrder();
		// Skip-checkout needs every sub-order settled plus the store's skip and offline-only
		// settings.
		if (allAccepted && offlineSkip && order.getOrderType() == OrderREST.ORDER_TYPE.DINE_IN && store.settings.orderSettings.onlyOfflinePaySupported(order.getOrderType())) {
			return SHOPPING_CART_STATUS.DINE_IN_SKIP_CHECK_OUT;
		}
		// An active sub-order with items still has to be submitted. Otherwise payment is offered
		// once everything is accepted, and the user waits for confirmation if not.
		if(activeOrder != null) {
			if(activeOrder.getOrderItems().size() > 0) {
				return SHOPPING_CART_STATUS.DINE_IN_SUBMIT;
			}
			return allAccepted ? SHOPPING_CART_STATUS.DINE_IN_CHECK_OUT : SHOPPING_CART_STATUS.DINE_IN_WAITING_CONFIRM;
		}
		return allAccepted ? SHOPPING_CART_STATUS.DINE_IN_CHECK_OUT : SHOPPING_CART_STATUS.DINE_IN_WAITING_CONFIRM;
	}

	private void updateCheckoutText()
	{

		// Sets the checkout button label from the status; EMPTY falls to the default
		// nothing-to-submit text.
		SHOPPING_CART_STATUS status = getCheckoutStatus();
		String text;
		switch (status) {
			case DINE_IN_NO_TABLE:
			case DINE_IN_SUBMIT:
				text = getString(R.string.submit);
				break;
			case DINE_IN_CHECK_OUT:
			case CLOSED_PICKUP:
			case CLOSED_DELIVERY:
			case CLOSED_UNKNOWN_ORDER_TYPE:
				text = getString(R.string.check_out);
				break;
			case DINE_IN_SKIP_CHECK_OUT:
				text = getString(R.string.skip_check_out);
				break;
			case PICKUP:
				text = getString(R.string.pick_up);
				break;
			case DELIVERY:
				text = getString(R.string.delivery);
				break;
			case UNKNOWN_ORDER_TYPE:
				text = getString(R.string.shopping_cart_action_order);
				break;
			case DINE_IN_WAITING_CONFIRM:
				text = getString(R.string.waiting_confirm);
				break;
			case CLOSED:
				text = getString(R.string.store_closed);
				break;
			default:
				text = getString(R.string.nothing_to_submit);
				break;
		}
		checkout.setText(text);
	}

	/**
	 * The table label follows the order type. Delivery and pickup show their names and are not
	 * tappable. Dine-in shows not seated, or the store's display id for the table number, and is
	 * tappable to rescan. The checkout label is refreshed afterwards because its status depends on
	 * the table.
	 */
	private void updateTableNo()
	{
		if (order.getOrderType() == OrderREST.ORDER_TYPE.DELIVERY) {
			table.setText(getResources().getString(R.string.delivery));
			table.setClickable(false);
		} else if (order.getOrderType() == OrderREST.ORDER_TYPE.PICKUP) {
			table.setText(getResources().getString(R.string.pick_up));
			table.setClickable(false);
		} else if (order.getTableNo() == null) {
			table.setText(getString(R.string.dine_in_not_seated));
			table.setClickable(true);
		} else {
			table.setText(getResources().getString(R.string.table, store.findTableDisplayId(order.getTableNo())));
			table.setClickable(true);
		}
		updateCheckoutText();
	}

	/**
	 * Reloads the cart from the server. Catalog items of the active sub-order's redemptions are
	 * saved by code first so updateOrder can put them back. All three outcomes (success, error,
	 * expired order) hide the spinner and rebuild the lists from the order field. callback
	 * receives the returned order on success and null otherwise, so chained handleSubmit or
	 * doSubmitOrder calls run either way.
	 */
	private void refreshShoppingCart(final AsyncTaskCallback<OrderREST> callback)
	{
		showLoading();
		final HashMap<String, CatalogItem> catalogItemMap = new HashMap<>();
		if (order.getActiveSubOrder() != null)
		{
			for (OrderRedemptionItem redemptionItem : order.getActiveSubOrder().redemptionItems)
			{
				if (redemptionItem.catalogItem != null)
					catalogItemMap.put(redemptionItem.code, redemptionItem.catalogItem);
			}
		}

		order.getShoppingCartView(this, orderREST -> {
			hideLoading();
			String displayId = orderREST == null ? null : orderREST.getDisplayId(store);
			if (!Utils.isEmpty(displayId)) {
				title.setText(String.format(getString(R.string.shopping_cart_title_existing_order), displayId));
			}
			updateOrder(order, catalogItemMap);
			updateCheckoutText();
			if(callback != null) {
				callback.onCallback(orderREST);
			}
		}, error -> {
			hideLoading();
			UIUtils.showToastError(ShoppingCartActivity.this, error, R.string.error_get_shopping_cart);
			updateOrder(order, catalogItemMap);
			updateCheckoutText();
			if(callback != null) {
				callback.onCallback(null);
			}
		}, error -> {
			hideLoading();
			UIUtils.showToastError(ShoppingCartActivity.this, null, R.string.error_expired_order);
			updateOrder(order, catalogItemMap);
			updateCheckoutText();
			if(callback != null) {
				callback.onCallback(null);
			}
		});
	}

	/**
	 * When canCheckout is false, shows errorMessage and greys out checkout. Otherwise it hides the
	 * label, enables checkout and uses the primary-colored background.
	 */
	private void updateCheckoutStatus(boolean canCheckout, String errorMessage)
	{
		errorLabel.setText(errorMessage);
		if (canCheckout)
		{
			errorLabel.setVisibility(View.GONE);
			checkoutSection.setClickable(true);
			checkoutSection.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_primary_color_corner));
		}
		else
		{
			errorLabel.setVisibility(View.VISIBLE);
			checkoutSection.setClickable(false);
			checkoutSection.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_solid_grey_color_corner));
		}
	}

	/**
	 * Back closes with RESULT_CANCELED and the slide-out animation.
	 */
	@Override
	public void onBackPressed() {
		onClose();
	}
}
