/*
 * Lets the user configure one order item, such as its attributes, quantity, special request and
 * scoped child items, within a chain of screens that each run this same activity. The launch
 * intent carries a root order item and, on chained screens, an ordered list of child UUIDs; the
 * first UUID picks the item edited here and the rest are passed forward. Container views for
 * attributes and relations report back through onValidate, which sets the action button's text and
 * colour. That button either starts another instance for the remaining configurable items (Next)
 * or returns the root item as the result (Done or Add to cart), and results from deeper screens
 * are passed back up the chain in onActivityResult.
 */
package io.dalvimex.snappy.client.main.activity.itemconfiguration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.client.main.ClientApplication;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.view.AddRemoveItemView;
import io.dalvimex.snappy.client.model.menu.CatalogItem;
import io.dalvimex.snappy.client.model.menu.ConfigurableRelation;
import io.dalvimex.snappy.client.model.menu.MenuAttribute;
import io.dalvimex.snappy.client.model.menu.MenuConfigurableItem;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.RelationType;
import io.dalvimex.snappy.client.model.order.OrderConfigurableItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderItemAttribute;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.ScheduleREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.OrderUtils;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrderItemConfigurationActivity extends AppCompatActivity implements AttributeContainerView.AttributeContainerViewListener {

	/**
	 * Key for the root order item, used both in the launch intent and in the result intent built
	 * by onDone.
	 */
	public static final String INTENT_ORDER_ITEM_KEY = "orderItem";
	private static final String INTENT_MENU_ITEM_KEY = "menuItem";

	/**
	 * Key for the ordered list of child item UUIDs still to configure; only onNext sets it, so a
	 * screen started from getCreateIntent edits the root item itself.
	 */
	private static final String INTENT_CONFIGURE_IDS_KEY = "configIds";

	private static final String INTENT_EDIT = "edit";
	private static final String INTENT_ORDER_TYPE = "orderType";
	private static final String INTENT_OUT_OF_STOCK = "outOfStock";
    private static final String INTENT_ITEM_DESCRIPTION = "description";
    private static final String INTENT_ITEM_SCHEDULE = "schedule";
    private static final String INTENT_ALLOW_MULTIPLE = "allowMultiple";

    String langCode;
    StoreREST store;
    MenuConfigurableItem menuItem;
    OrderConfigurableItem localOrderItem;
    OrderConfigurableItem rootOrderItem;
    TextView specialRequest;
    View scrollViewRoot;
    ClientApplication app;
    ScrollView scrollView;
    Button actionButton;

    SnappyActionBarController actionBarController;
    /**
     * UUIDs still to configure after this screen's own item is removed from the front; null only
     * on the first screen, which is what shows Cancel instead of Previous and shows the quantity
     * control.
     */
    ArrayList<String> configUUIDs = null;
    /**
     * Configurable items found under localOrderItem, rebuilt on every validation; onNext puts them
     * ahead of configUUIDs.
     */
    ArrayList<String> localConfigUUIDs = null;

    List<AttributeContainerView> attributeViews = new ArrayList<>();
    List<RelationContainerView> relationViews = new ArrayList<>();

    /**
     * Gate checked by onNext and onDone; the button stays clickable when this is false, and a
     * click then scrolls to an error instead of moving on.
     */
    boolean canNextOrDone = true;
    /**
     * Only set when the menu item is looked up from the store, which happens when the intent
     * carries no menu item, as on every screen started by onNext.
     */
    boolean outOfStock = false;
	boolean itemUnavailable = false;

	/**
	 * Builds the intent for the first screen of a chain; it carries no UUID list, so the started
	 * screen edits the given item directly and may show the quantity control.
	 */
	public static Intent getCreateIntent(Context context, OrderConfigurableItem classId,
										 boolean edit, CatalogItem menuItem, OrderREST.ORDER_TYPE orderType, boolean allowMultipleQty,
                                         String description, ScheduleREST schedule) {
		Intent i = new Intent(context, OrderItemConfigurationActivity.class);
		i.putExtra(INTENT_ORDER_ITEM_KEY, classId);
		i.putExtra(INTENT_EDIT, edit);
		i.putExtra(INTENT_MENU_ITEM_KEY, menuItem);
		i.putExtra(INTENT_ORDER_TYPE, (Parcelable)orderType);
		i.putExtra(INTENT_ALLOW_MULTIPLE, allowMultipleQty);
        i.putExtra(INTENT_ITEM_DESCRIPTION, description);
        i.putExtra(INTENT_ITEM_SCHEDULE, schedule);
		return i;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.rootOrderItem = getIntent().getParcelableExtra(INTENT_ORDER_ITEM_KEY);

        ArrayList<String> intentConfigIds = getIntent().getStringArrayListExtra(INTENT_CONFIGURE_IDS_KEY);
        // Copied so that removing the first UUID below leaves the intent's own list unchanged.
        this.configUUIDs = intentConfigIds == null ? null : new ArrayList<>(intentConfigIds);
        if (this.configUUIDs != null) {
            // The list is never empty here, because onNext only runs when the button reads Next,
            // which needs at least one UUID to pass on.
            this.localOrderItem = rootOrderItem.findChildByUUID(this.configUUIDs.get(0));
            if (this.localOrderItem == null) {
                Log.e("Order Config", "Couldn't find child order item under root order item with the given uuid");
                return;
            } else {
                // Dropping the consumed UUID leaves only the items that still follow this screen.
                this.configUUIDs.remove(0);
            }
        } else {
            this.localOrderItem = this.rootOrderItem;
        }

        setContentView(R.layout.activity_order_configuration_main);
        app = (ClientApplication) getApplicationContext();

        this.scrollView = (ScrollView)findViewById(R.id.order_configuration_scroll_view);
        this.actionButton = (Button)findViewById(R.id.order_configuration_action_button);
        actionButton.setOnClickListener((event) -> onAction());

        this.actionBarController = new SnappyActionBarController(this);

        this.actionBarController.setCancelClickListener(v -> onCancel());
        this.actionBarController.setPreviousClickListener(v -> onPrev());

        // The first screen offers Cancel; chained screens offer Previous, which returns to the
        // screen before without closing the whole chain.
        actionBarController.setCancelVisibility(this.configUUIDs != null ? View.GONE : View.VISIBLE);
        actionBarController.setPreviousVisibility(this.configUUIDs != null ? View.VISIBLE : View.GONE);
        actionBarController.setTitle(localOrderItem.getName());
        // The action bar's Next and Done stay hidden because the single actionButton carries both
        // roles.
        actionBarController.setNextVisibility(View.GONE);
        actionBarController.setDoneVisibility(View.GONE);

        this.scrollViewRoot = findViewById(R.id.order_configuration_root);
        // Returning false hides the keyboard but still lets the touch reach child views and
        // scrolling.
        this.scrollViewRoot.setOnTouchListener((view, motionEvent) -> {
            UIUtils.hideKeyboard(this);
            return false;
        });

        View itemDescriptionContainer = findViewById(R.id.order_configuration_item_description_container);
        final TextView itemSchedule = (TextView) findViewById(R.id.order_configuration_item_schedule);
        final TextView itemDescription = (TextView) findViewById(R.id.order_configuration_item_description);
        String description = getIntent().getStringExtra(INTENT_ITEM_DESCRIPTION);
        ScheduleREST schedule = getIntent().getParcelableExtra(INTENT_ITEM_SCHEDULE);
        // The description area is hidden only when both the description and the schedule are
        // missing; otherwise each part is shown on its own.
        if (TextUtils.isEmpty(description) && schedule == null) {
            itemDescriptionContainer.setVisibility(View.GONE);
        } else {
            itemDescriptionContainer.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(description)) {
                itemDescription.setVisibility(View.VISIBLE);
                itemDescription.setText(description);
            }
            if (schedule != null) {
                itemSchedule.setVisibility(View.VISIBLE);
                itemSchedule.setText(schedule.getDescription(this));
            }
        }

        final View addRemoveContainer = findViewById(R.id.order_configuration_qty_container);
        // Quantity applies only to the root item and only when the caller allows multiples; a
        // missing extra counts as allowed.
        if (configUUIDs != null || !getIntent().getBooleanExtra(INTENT_ALLOW_MULTIPLE, true)) {
            addRemoveContainer.setVisibility(View.GONE);
        } else {
            addRemoveContainer.setVisibility(View.VISIBLE);
            final AddRemoveItemView addRemoveItemView = (AddRemoveItemView) findViewById(R.id.order_configuration_add_remove_view);
            addRemoveItemView.setCount(localOrderItem.getQuantity());
            addRemoveItemView.setMinCount(1);
            // Each tap changes the order item's quantity by one, and the view is then given the
            // stored value, so the item and the view show the same count.
            addRemoveItemView.setAddRemoveListener(new AddRemoveItemView.AddRemoveItemListener() {
                @Override
                public void onAdd(AddRemoveItemView view) {
                    localOrderItem.setQuantity(localOrderItem.getQuantity() + 1);
                    view.setCount(localOrderItem.getQuantity());
                }

                @Override
                public void onRemove(AddRemoveItemView view) {
                    localOrderItem.setQuantity(localOrderItem.getQuantity() - 1);
                    view.setCount(localOrderItem.getQuantity());
                }
            });
        }

        final TextView additionalRequestsLabel = (TextView) findViewById(R.id.order_configuration_additional_requests_label);
        this.specialRequest = (TextView) findViewById(R.id.order_configuration_additional_requests_text);
        this.specialRequest.setText(localOrderItem.getSpecialRequest());

        LinearLayout llContainer = (LinearLayout) findViewById(R.id.order_configuration_place_holder_ll);

        this.store = SnappySingleton.getStore();

        // Without a store, no attribute or relation containers are built and the button keeps its
        // initial state.
        if (store == null) {
            Log.e("Order Configuration", "Unexpected error, store is null");
            Toast.makeText(this, R.string.error_general, Toast.LENGTH_LONG).show();
            return;
        }
        additionalRequestsLabel.setVisibility(this.store.settings.orderSettings.disableSpecialRequestforItem ? View.GONE : View.VISIBLE);
        specialRequest.setVisibility(this.store.settings.orderSettings.disableSpecialRequestforItem ? View.GONE: View.VISIBLE);

        langCode = SnappySingleton.getLanguageCodeForStore(this, store.getStoreId(), true);

        this.menuItem = (CatalogItem) getIntent().getParcelableExtra(INTENT_MENU_ITEM_KEY);

        // Screens opened without a menu item look it up by the order item's code, and only this
        // path sets the stock and schedule flags.
        if (this.menuItem == null) {
			MenuItem item = store.getItemByCode(localOrderItem.getCode());
			if (item == null) {
				Log.e("Order Configuration", "Unexpected error, item code wasn't found");
				return;
			} else {
				this.menuItem = item;

				this.outOfStock = item.outOfStock;
				OrderREST.ORDER_TYPE orderType = getIntent().getParcelableExtra(INTENT_ORDER_TYPE);
				this.itemUnavailable = OrderUtils.itemScheduleUnavailable(item, store, orderType);
			}
        }

        // Each configurable attribute reuses the order attribute with the same code if one exists,
        // so reopening an item keeps earlier choices; otherwise an empty attribute is added to the
        // item.
        if (this.menuItem.getAttributes() != null && this.menuItem.getAttributes().Configurable != null) {
            MenuAttribute[] attributes = this.menuItem.getAttributes().Configurable;
            for (MenuAttribute attribute : attributes) {
                OrderItemAttribute oAttribute = localOrderItem.findAttributeByCode(attribute.code);
                if (oAttribute == null) {
                    oAttribute = new OrderItemAttribute(attribute.code, attribute.name);
                    localOrderItem.addAttribute(oAttribute);
                }
                addAttributeContainerView(attribute, oAttribute, llContainer);
            }
        }

        Collection<ConfigurableRelation> relations = this.menuItem.getRelations();

        if (relations != null) {
            for (ConfigurableRelation relation : relations) {
                // Only Scope relations get containers on this screen; every other relation type is
                // skipped.
                if (relation.getType() != RelationType.Scope)
                    continue;

                OrderItem orderItem = localOrderItem.findRelationByCode(relation.getCode());

                if (orderItem == null) {
                    // A missing scope gets a placeholder order item that will hold the children
                    // chosen for this relation.
                    orderItem = new OrderItem(relation.getCode(), relation.getName(langCode), true);
                    localOrderItem.addChild(orderItem);
                }

                processRelationContainer(relation, orderItem, llContainer);
            }
        }

        // A null error makes onValidate work out the button state from the errors the containers
        // hold initially.
        this.onValidate(null);
        updateActivityTree();
    }

	@Override
	public void onPause() {
		super.onPause();
		UIUtils.hideKeyboard(this);
	}

    /**
     * Rebuilt on every validation because choices made in the containers change which child items
     * still need their own screen. Example: two configurable items under this item plus one UUID
     * still pending gives a count of 3, so the button reads Next. Sold out and unavailable take
     * priority over Next, and Done or Add to cart is shown only when the count is 0.
     */
    private void updateActivityTree() {
        this.localConfigUUIDs = new ArrayList<>();
        OrderUtils.findConfigurableItems(store, localOrderItem, menuItem, localConfigUUIDs, false, true);

        int count = localConfigUUIDs.size() + (configUUIDs == null ? 0 : configUUIDs.size());

        if (outOfStock) {
        	actionButton.setText(R.string.sold_out);
		} else if (itemUnavailable) {
			actionButton.setText(R.string.item_unavailable);
		} else if (count > 0) {
            /* Show next */
            actionButton.setText(R.string.next);
        } else {
            if (getIntent().getBooleanExtra(INTENT_EDIT, false)) {
                actionButton.setText(R.string.done);
            } else {
                actionButton.setText(R.string.add_to_cart);
            }
        }
    }

    private void doSave() {
        localOrderItem.setSpecialRequest(this.specialRequest.getText().toString());
    }

    private void onCancel() {
        finish();
    }

    /**
     * The button's text serves as its state: it is compared with the localized Next string, and
     * any other text, including Sold out or Unavailable, leads to onDone, where canNextOrDone
     * stops it.
     */
    private void onAction() {
        String actionText = actionButton.getText().toString();

        if (actionText.equals(getString(R.string.next)))
            onNext();
        else
            onDone();
    }

    /**
     * Starts another instance of this activity with the root item and the combined UUID list.
     */
    private void onNext() {
        if (this.canNextOrDone == false)
            scrollToFirstError();
        else {
            doSave();

            Intent i = new Intent(this, OrderItemConfigurationActivity.class);
            i.putExtra(INTENT_ORDER_ITEM_KEY, this.rootOrderItem);
            // Menu item, description, schedule and allow-multiple are not passed on, so the next
            // screen looks the menu item up by code and hides the quantity control.
            i.putExtra(INTENT_EDIT, getIntent().getBooleanExtra(INTENT_EDIT, false));
            OrderREST.ORDER_TYPE orderType = getIntent().getParcelableExtra(INTENT_ORDER_TYPE);
            i.putExtra(INTENT_ORDER_TYPE, (Parcelable) orderType);

			// This item's own configurable children come before the UUIDs that were already
			// pending, so nested items are visited first. Example: local [a, b] and pending [c]
			// give [a, b, c]; the next screen edits a and carries [b, c].
			ArrayList<String> nextConfigIds = new ArrayList<>(localConfigUUIDs);
			if (this.configUUIDs != null) {
				nextConfigIds.addAll(this.configUUIDs);
			}
			i.putStringArrayListExtra(INTENT_CONFIGURE_IDS_KEY, nextConfigIds);
            startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION);
        }
    }

    /**
     * The result intent is empty but not null, which onActivityResult in the screen before reads
     * as "stay open"; a screen that closes without any result reaches it with null data and closes
     * that screen too.
     */
    private void onPrev() {
        doSave();

        Intent i = new Intent();
        setResult(Activity.RESULT_CANCELED, i);
        finish();
    }

    @Override
    public void onValidate(String error) {
        this.updateActivityTree();

        // Sold out and unavailable override any validation result and also overwrite the text set
        // by updateActivityTree.
        if (outOfStock) {
        	setActionButtonOutOfStock();
		} else if (itemUnavailable) {
			setActionButtonUnavailable();
		} else if (error != null) {
            setActionButtonEnabled(false);
        } else {
            // disable the action if any container reports an error
            for (AttributeContainerView attributeContainer : attributeViews) {
                if (attributeContainer.error != null) {
                    setActionButtonEnabled(false);
                    return;
                }
            }

            for (RelationContainerView relationContainer : relationViews) {
                if (relationContainer.error != null) {
                    setActionButtonEnabled(false);
                    return;
                }
            }

            setActionButtonEnabled(true);
        }
    }

    /**
     * Only the background colour marks the disabled state; onNext and onDone act on the flag.
     */
    private void setActionButtonEnabled(boolean enabled) {
        this.canNextOrDone = enabled;
        if (enabled) {
            this.actionButton.setBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_background));
        } else {
            this.actionButton.setBackgroundColor(ContextCompat.getColor(this, R.color.disabled_color));
        }
    }

    private void setActionButtonOutOfStock() {
		this.canNextOrDone = false;
		this.actionButton.setBackgroundColor(ContextCompat.getColor(this, R.color.disabled_color));
		this.actionButton.setText(R.string.sold_out);
	}

	private void setActionButtonUnavailable() {
		this.canNextOrDone = false;
		this.actionButton.setBackgroundColor(ContextCompat.getColor(this, R.color.disabled_color));
		this.actionButton.setText(R.string.item_unavailable);
	}

    /**
     * Only attribute containers are searched, so an error held only by a relation container
     * results in no scroll. The post runs after pending layout work on the main thread's queue.
     */
    private void scrollToFirstError() {
        for (AttributeContainerView v : attributeViews) {
            if (v.error != null) {
                final int yPos = v.getTop();
                new Handler().post(() -> scrollView.smoothScrollTo(0, yPos));
                return;
            }
        }
    }

    /**
     * Returns the root item, not localOrderItem, so the result holds every edit made anywhere in
     * the chain.
     */
    private void onDone() {
        if (this.canNextOrDone == false) {
            scrollToFirstError();
        }//Display error
        else {
            doSave();

            Intent i = new Intent();
            i.putExtra(INTENT_ORDER_ITEM_KEY, this.rootOrderItem);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    private View addAttributeContainerView(MenuAttribute attribute, OrderItemAttribute oAttribute, ViewGroup root) {

        OrderREST.ORDER_TYPE orderType = getIntent().getParcelableExtra(INTENT_ORDER_TYPE);
		AttributeContainerView scv = new AttributeContainerView(this, attribute, oAttribute, orderType);
        // Setting the listener makes the container call onValidate when its selection changes.
        scv.listener = this;
        root.addView(scv);
        attributeViews.add(scv);
        return scv;
    }

    /**
     * Pads the scope item's children up to the relation's minimum using the first target item,
     * then builds one container per slot up to the maximum. Example: minimum 1, maximum 3 and no
     * children yet adds one child and builds containers 0, 1 and 2, with only 0 required.
     */
    private void processRelationContainer(ConfigurableRelation relation, OrderItem scopeItem, LinearLayout root) {
        List<OrderItem> added = scopeItem.getChildItemList();
        int addCount = relation.getMinCardinality() - added.size();

        if (addCount > 0) {
            List<String> targets = relation.getItemCodes(this.store);

            // With no target or an unknown target item, a message is shown and no containers are
            // built for this relation.
            if (targets.size() < 1) {
                Toast.makeText(this, "Relation has no applicable targets: " + scopeItem.getCode(), Toast.LENGTH_LONG).show();
                return;
            }

            MenuItem itemConfigure = store.getItemByCode(targets.get(0));

            if (itemConfigure == null) {
                Toast.makeText(this, "Unable to find menu item of code " + relation.getItemCodes(this.store).get(0), Toast.LENGTH_LONG).show();
                return;
            }

            for (int i = 0; i < addCount; i++) {
                // Children are only added, never removed, so a scope that already has at least the
                // minimum is left as it is.
                scopeItem.addChild(new OrderItem(itemConfigure, 0));
            }
        }

        for (int i = 0; i < relation.getMaxCardinality(); i++) {
            boolean required = i < relation.getMinCardinality();
            addRelationContainerView(i, relation, scopeItem, root, required);
        }
    }

    private View addRelationContainerView(int index, ConfigurableRelation relation, OrderItem scope, ViewGroup root, boolean required) {

        OrderREST.ORDER_TYPE orderType = getIntent().getParcelableExtra(INTENT_ORDER_TYPE);
        RelationContainerView rcv = new RelationContainerView(this, relation, this.store, scope, index, langCode, required, orderType);
        rcv.listener = this;

        root.addView(rcv);
        relationViews.add(rcv);

        return rcv;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION) {
            // A Done from any deeper screen closes this screen with the same data, so RESULT_OK
            // travels back to whoever started the first screen.
            if (resultCode == Activity.RESULT_OK) {//Bubble up the event
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if (data == null) {
				finish();
			}

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
