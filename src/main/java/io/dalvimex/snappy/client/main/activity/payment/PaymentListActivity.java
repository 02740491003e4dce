/*
 * Lists the user's saved cards from the backend and lets them add a card through
 * AddPaymentActivity or delete one from its row. refreshList is the only reload path: it runs on
 * create, after a successful add (request code 6) and after a successful delete. Each run replaces
 * the whole adapter. The hasSkip extra decides whether Skip replaces Done when there are no cards
 * or loading fails, and both buttons just return RESULT_OK.
 */
package io.dalvimex.snappy.client.main.activity.payment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.daimajia.swipe.SwipeLayout;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.client.main.ClientApplication;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethodPreview;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaymentListActivity extends SnappyActivity {

	/**
	 * Intent extra key read in onCreate; it defaults to false when the caller leaves it out.
	 */
	public static String HAS_SKIP = "hasSkip";

	ClientApplication app;
	ListView container;
	ImageView doneBtn;
	TextView skipBtn;
	PaymentListAdaper adapter;
	View addMore;

	boolean hasSkip = false;

	public PaymentListActivity() {
		super(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasSkip = getIntent().getBooleanExtra(HAS_SKIP,false);
		app = (ClientApplication) getApplication();

		setContentView(R.layout.activity_payment_list);
		final ActionBar actionBar = this.getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.action_bar_payment_methods);
			UIUtils.setActionBarStyles(this, actionBar, false);
		}

		TextView title = (TextView)findViewById(R.id.action_bar_title);
		title.setText(getString(R.string.account_edit_payment));
		doneBtn = (ImageView)findViewById(R.id.action_bar_done);
		skipBtn = (TextView)findViewById(R.id.action_bar_skip);
		// Done and Skip both finish with RESULT_OK, so the caller can't tell which one was tapped.
		doneBtn.setOnClickListener((v)->{
			setResult(RESULT_OK);
			finish();
		});
		skipBtn.setOnClickListener((v-> {
			setResult(RESULT_OK);
			finish();
		}));

		container = (ListView) findViewById(R.id.payment_list);

		addMore = findViewById(R.id.payment_add_more);
		UIUtils.setBounceClick(addMore, v -> {
			Intent intent = new Intent(this, AddPaymentActivity.class);
			// Request code 6 is matched in onActivityResult to trigger a reload.
			startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ADD_PAYMENT);
		});

		refreshList();
	}

	final void refreshList() {
		SnappyRESTClient.getPaymentMethod(this, SnappySingleton.getUser(), response -> {
			// For example, hasSkip true with 0 cards shows Skip, and hasSkip true with 2 cards
			// shows Done; with hasSkip false, Done always shows.
			if(hasSkip && (response == null || response.length == 0)){
				skipBtn.setVisibility(View.VISIBLE);
				doneBtn.setVisibility(View.GONE);
			}else {
				skipBtn.setVisibility(View.GONE);
				doneBtn.setVisibility(View.VISIBLE);
			}
			// A null response becomes an empty list, so the adapter always gets a list.
			// Arrays.asList is fixed-size, so rows change only by rebuilding through refreshList.
			adapter = new PaymentListAdaper(this, (response == null) ? new ArrayList<>() : Arrays.asList(response));
			container.setAdapter(adapter);
		}, error -> {
			// On failure the previous adapter, if any, stays on screen; only the button choice is
			// updated.
			UIUtils.showErrorMessage(PaymentListActivity.this, error.getMessage());
			if(hasSkip){
				skipBtn.setVisibility(View.VISIBLE);
				doneBtn.setVisibility(View.GONE);
			}else {
				skipBtn.setVisibility(View.GONE);
				doneBtn.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
		super.onActivityResult(requestCode, resultCode, Data);
		switch (requestCode) {
			case AppConstants.INTENT_REQUEST_CODE_ADD_PAYMENT:
				// A cancelled add leaves the list as it is.
				if (resultCode == RESULT_OK) {
					refreshList();
				}
				break;
		}
	}

	/**
	 * Adapter over credit_card_item rows whose root view must be a SwipeLayout, because getView
	 * casts it.
	 */
	class PaymentListAdaper extends ArrayAdapter<PaymentMethodPreview> {
		PaymentListAdaper(Context context, List<PaymentMethodPreview> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			final PaymentMethodPreview item = getItem(position);
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				// Recycled rows skip inflation, but their swipe setup and listeners are rebound
				// below for the current item.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.credit_card_item, parent, false);
			}
			final SwipeLayout layout = (SwipeLayout) convertView;
			layout.setShowMode(SwipeLayout.ShowMode.LayDown);
			// Only the left edge reveals the credit_card_edit_section drawer.
			layout.setRightSwipeEnabled(false);
			layout.addDrag(SwipeLayout.DragEdge.Left, layout.findViewById(R.id.credit_card_edit_section));
			// Populate the data into the template view using the data object
			if (item != null) {
				TextView cardNumber = (TextView) layout.findViewById(R.id.credit_card_number);
				// Only the last four digits are shown, after a fixed mask.
				cardNumber.setText("**** **** **** " + item.getLast4());
				ImageView cardIcon = (ImageView) layout.findViewById(R.id.credit_card_icon);
				// Brand matching ignores case; for brands other than these three the icon is
				// cleared.
				if ("VISA".equalsIgnoreCase(item.getBrand())) {
					cardIcon.setImageResource(R.drawable.visa);
				} else if ("MASTERCARD".equalsIgnoreCase(item.getBrand())) {
					cardIcon.setImageResource(R.drawable.master_card);
				} else if ("AMEX".equalsIgnoreCase(item.getBrand())) {
					cardIcon.setImageResource(R.drawable.amex);
				} else {
					cardIcon.setImageDrawable(null);
				}
				ImageView deleteIcon = (ImageView) layout.findViewById(R.id.credit_card_delete);
				deleteIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row slides left by its own width and fades out over 300 ms; the
						// delete request is sent only after the animation ends.
						layout.animate().translationX(-layout.getWidth()).alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								// The request is posted to the list's queue and then run on the UI
								// thread, so it starts outside the animation callback.
								parent.post(() -> {
									runOnUiThread(() -> {
										SnappyRESTClient.deletePaymentMethod(PaymentListActivity.this, SnappySingleton.getUser(), item.getPaymentMethodId(), new SnappyRequestCallback<String>() {
											@Override
											public void onSuccess(String responseObject, Header[] headers, int statusCode) {
												// Reloading rebuilds the adapter from the server,
												// which drops the deleted row.
												refreshList();
											}

											@Override
											public void onError(ErrorREST error) {
												// Failure shows a short toast and slides the row
												// back, so the card that was not deleted stays in view.
												Toast.makeText(app, "Error: can not delete credit card", Toast.LENGTH_SHORT).show();
												layout.animate().setListener(null).translationX(0).alpha(1).setDuration(300);
											}
										});
									});
								});
							}
						});
					}
				});
				// A tap opens a closed row and closes an open one; a row in mid-swipe ignores the
				// tap.
				layout.setOnClickListener(v -> {
					if (layout.getOpenStatus() == SwipeLayout.Status.Close) {
						layout.open(SwipeLayout.DragEdge.Left);
					} else if (layout.getOpenStatus() == SwipeLayout.Status.Open) {
						layout.close();
					}
				});
			}
			// Return the completed view to render on screen
			return convertView;
		}
	}
}
