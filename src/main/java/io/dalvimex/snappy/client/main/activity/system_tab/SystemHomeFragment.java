/*
 * Builds the home tab of the system-level screen: shortcut buttons, lists of lineups and
 * reservations, reward, punch card and order history sections, and store news, and sends each tap
 * to another screen. doViewCreate binds views and listeners, while onViewCreated and onResume call
 * onRefresh to reload the lists. Screens started for a result come back to onActivityResult, which
 * tells them apart by request code. Many results then go to proceedToStore, which loads a store
 * before opening StoreHomeActivity with a pending action. Share, gift card and membership first
 * start SpeedLoginActivity when no user is logged in and continue in onActivityResult;
 * pendingShareNews carries the tapped news item across that round trip.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.internal.Utility;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SelectStoreActivity;
import io.dalvimex.snappy.client.main.activity.SharingView;
import io.dalvimex.snappy.client.main.activity.lineup.LineupDetailActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.order_history.OrderHistoryActivity;
import io.dalvimex.snappy.client.main.activity.order_history.OrderHistoryDetailActivity;
import io.dalvimex.snappy.client.main.activity.rewards.CouponDetailsActivity;
import io.dalvimex.snappy.client.main.activity.rewards.PunchCardDetailsActivity;
import io.dalvimex.snappy.client.main.activity.rewards.PunchCardsActivity;
import io.dalvimex.snappy.client.main.activity.rewards.RedeemOptionDetailsActivity;
import io.dalvimex.snappy.client.main.activity.rewards.RedeemableItemsActivity;
import io.dalvimex.snappy.client.main.activity.rewards.SelfcareGiftCardActivity;
import io.dalvimex.snappy.client.main.activity.rewards.SelfcareMembershipDepositActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.ReservationActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity.PENDING_ACTION;
import io.dalvimex.snappy.client.main.view.OrderHistoryTitledView;
import io.dalvimex.snappy.client.main.view.PunchCardTitledView;
import io.dalvimex.snappy.client.main.view.RedeemableItemTitledView;
import io.dalvimex.snappy.client.main.view.ReservationListView;
import io.dalvimex.snappy.client.main.view.StoreNewsListView;
import io.dalvimex.snappy.client.main.view.TitledView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.order.OrderHistoryREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.store.PendingMenuItem;
import io.dalvimex.snappy.client.model.store.StoreGroup;
import io.dalvimex.snappy.client.model.store.StoreNewsREST;
import io.dalvimex.snappy.client.model.store.StoreNewsREST.NEWS_ACTION_TYPE;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;

public class SystemHomeFragment extends SystemBaseTabFragment implements TitledView.TitledViewDelegate {
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so each must
	 * differ from the others and from AppConstants.INTENT_REQUEST_CODE_LINEUP_DETAIL, or a result
	 * would reach the wrong case.
	 */
	private static final int SCAN_QRCODE_REQUEST_ID = 22;
	private static final int UPDATE_RESERVATION_REQUEST_ID = 24;
	private static final int SHOW_ORDER_HISTORY = 47;
	private static final int SHOW_ORDER_HISTORY_RESULT = 48;
	private static final int SELECT_STORE_NEWS = 56;
	private static final int ACTION_BAR_SEARCH_REQ_CODE = 20;

	/**
	 * Login started from the gift card and membership shortcuts; a successful login opens the
	 * matching self-care screen.
	 */
	private static final int SHOW_GC_LOGIN_REQ_CODE = 65;
	private static final int SHOW_MEM_LOGIN_REQ_CODE = 66;

	/**
	 * Login started by onShare; a successful result resumes sharing with pendingShareNews.
	 */
	private final static int SPEED_LOGIN_REQUEST_ID = 54;

	/**
	 * Bound in doViewCreate and read by onRefresh, onViewAll and onContent. Those methods compare
	 * the TitledView they receive against these fields by identity to tell which section was
	 * tapped.
	 */
	private OrderHistoryTitledView orderHistoryTitledView;
	private RedeemableItemTitledView redeemableItemTitledView;
	private PunchCardTitledView punchCardTitledView;
	private LineupListView lineupListView;
	private ReservationListView reservationListView;
	private SwipeRefreshLayout refreshLayout;
	private StoreNewsListView newsListView;
	/**
	 * Shared with newsListView so that onRefresh can pass the current scroll offset to
	 * needsRefresh.
	 */
	private NestedScrollView nestedScrollView;
	private Toolbar toolBar;

	public SystemHomeFragment() {
		super(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Creates the fragment with no argument bundle; all state is set up in doViewCreate.
	 */
	public static SystemHomeFragment newInstance() {
		SystemHomeFragment fragment = new SystemHomeFragment();
		return fragment;
	}

	/**
	 * Inflates the layout and attaches every listener. Shortcut views are null-checked, so a
	 * layout without them still works. The lists, titled views, scroll view and refresh layout are
	 * used directly and must exist in the layout.
	 */
	@Override
	protected View doViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_system_home, container, false);

		toolBar = view.findViewById(R.id.tool_bar);
		// The toolbar becomes the support action bar only when the host is an AppCompatActivity.
		if (getActivity() instanceof AppCompatActivity) {
			final AppCompatActivity activity = (AppCompatActivity) getActivity();
			activity.setSupportActionBar(toolBar);
		}

		if (mListener != null) {
			mListener.onFragmentCreated(this);
		}

		View headerSearch = view.findViewById(R.id.system_home_header_search);
		if (headerSearch != null) {
			headerSearch.setOnClickListener(actionBarSearchClick);
		}

		View shareBtn = view.findViewById(R.id.share_button);
		// The share button is shown only when a white-label group exists and its rewards settings
		// enable sharing rewards; otherwise it is hidden.
		StoreGroup storeGroup = SnappySingleton.getInstance().whiteLabelGroup;

		if (storeGroup != null && storeGroup.settings.rewardsSettings.cpSharingRewards) {
			if (shareBtn != null) {
				shareBtn.setVisibility(View.VISIBLE);
				shareBtn.setOnClickListener(v -> {
					// Clearing pendingShareNews makes a share after login fall back to the
					// white-label share object, not to a news item tapped earlier.
					pendingShareNews = null;
					onShare(null);
				});
			}
		} else {
			if (shareBtn != null) {
				shareBtn.setVisibility(View.GONE);
			}
		}

		View scanQRCodeBtn = view.findViewById(R.id.home_scan_qrcode);
		if (scanQRCodeBtn != null) {
			scanQRCodeBtn.setOnClickListener(v -> {
				Intent intent = new Intent(getContext(), ScanStoreQRCodeActivity.class);
				startActivityForResult(intent, SCAN_QRCODE_REQUEST_ID);
			});
		}

		// Each of the next six shortcuts hands a search filter to the host activity through
		// onFilterQuery; this tab runs no search itself.
		View findReservationBtn = view.findViewById(R.id.home_reservation);
		if (findReservationBtn != null) {
			findReservationBtn.setOnClickListener(v -> {
				if (mListener instanceof OnFragmentInteractionListener) {
					((OnFragmentInteractionListener) mListener).onFilterQuery(StoreSearchCriteria.StoreSearchFilter.HAS_RESERVATION);
				}
			});
		}

		View deliveryOrderBtn = view.findViewById(R.id.home_delivery);
		if (deliveryOrderBtn != null) {
			deliveryOrderBtn.setOnClickListener(v -> {
				if (mListener instanceof OnFragmentInteractionListener) {
					((OnFragmentInteractionListener) mListener).onFilterQuery(StoreSearchCriteria.StoreSearchFilter.HAS_DELIVERY);
				}
			});
		}

		View pickupOrderBtn = view.findViewById(R.id.home_pickup);
		if (pickupOrderBtn != null) {
			pickupOrderBtn.setOnClickListener(v -> {
				if (mListener instanceof OnFragmentInteractionListener) {
					((OnFragmentInteractionListener) mListener).onFilterQuery(StoreSearchCriteria.StoreSearchFilter.HAS_TAKEOUT);
				}
			});
		}

		View orderAheadBtn = view.findViewById(R.id.home_order_ahead);
		if (orderAheadBtn != null) {
			orderAheadBtn.setOnClickListener(v -> {
				if (mListener instanceof OnFragmentInteractionListener) {
					((OnFragmentInteractionListener) mListener).onFilterQuery(StoreSearchCriteria.StoreSearchFilter.HAS_ORDER_AHEAD);
				}
			});
		}

		View lineUpBtn = view.findViewById(R.id.home_lineup);
		if (lineUpBtn != null) {
			lineUpBtn.setOnClickListener(v -> {
				if (mListener instanceof OnFragmentInteractionListener) {
					((OnFragmentInteractionListener) mListener).onFilterQuery(StoreSearchCriteria.StoreSearchFilter.HAS_LINEUP);
				}
			});
		}

		View rewardsBtn = view.findViewById(R.id.home_rewards);
		if (rewardsBtn != null) {
			rewardsBtn.setOnClickListener(v -> {
				if (mListener instanceof OnFragmentInteractionListener) {
					((OnFragmentInteractionListener) mListener).onFilterQuery(StoreSearchCriteria.StoreSearchFilter.HAS_REWARDS);
				}
			});
		}

		View giftCardBtn = view.findViewById(R.id.home_giftcard);
		// Listeners are attached only if the fragment has an activity while its view is built.
		// Without a user the tap goes through login; with a user it fetches rewards profiles
		// first.
		if (giftCardBtn != null && getActivity() != null) {
			giftCardBtn.setOnClickListener(v -> {
				if (SnappySingleton.getUser() == null) {
					Intent intent = new Intent(getActivity(), SpeedLoginActivity.class);
					startActivityForResult(intent, SHOW_GC_LOGIN_REQ_CODE);
				} else {
					onGiftCard();
				}
			});
		}

		View membershipBtn = view.findViewById(R.id.home_membership);
		if (membershipBtn != null && getActivity() != null) {
			membershipBtn.setOnClickListener(v -> {
				if (SnappySingleton.getUser() == null) {
					Intent intent = new Intent(getActivity(), SpeedLoginActivity.class);
					startActivityForResult(intent, SHOW_MEM_LOGIN_REQ_CODE);
				} else {
					onMembership();
				}
			});
		}

		lineupListView = view.findViewById(R.id.system_home_lineup_list);
		// A RESULT_OK return from the lineup screen triggers a non-initial refresh.
		lineupListView.setOnCardClickedListener(rest -> {
			Intent intent = new Intent(getContext(), LineupDetailActivity.class);
			intent.putExtra("lineupInfo", rest);
			startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_LINEUP_DETAIL);
		});

		reservationListView = view.findViewById(R.id.system_home_reservation_list);
		// The reservation screen gets both the reservation and its store id; on return the lists
		// are refreshed whatever the result.
		reservationListView.setOnCardClickedListener(rest -> {
			Intent intent = new Intent(getContext(), ReservationActivity.class);
			intent.putExtra("reservation", rest);
			intent.putExtra("storeId", rest.storeId);
			startActivityForResult(intent, UPDATE_RESERVATION_REQUEST_ID);
		});

		redeemableItemTitledView = view.findViewById(R.id.system_home_redeemable_item_titled_view);
		redeemableItemTitledView.setDelegate(this);
		punchCardTitledView = view.findViewById(R.id.system_home_punch_card_titled_view);
		punchCardTitledView.setDelegate(this);
		orderHistoryTitledView = view.findViewById(R.id.system_home_order_history_titled_view);
		orderHistoryTitledView.setDelegate(this);

		newsListView = view.findViewById(R.id.system_home_news_list);
		nestedScrollView = view.findViewById(R.id.system_home_scrollview);
		newsListView.setNestedScrollView(nestedScrollView);
		newsListView.setFocusable(false);

		// Handles a tapped news card by its type. For dish news, actionUrl is split on "/" and
		// tokens 2, 4 and 6 become the PendingMenuItem fields. For example, "a/b/c/d/e/f/g" gives
		// ("c","e","g"), "a/b/c/d/e" gives ("c","e",null), and fewer than three tokens give no
		// item, so nothing happens. String.split drops trailing empty tokens, so "a/b/c/" counts
		// as three tokens.
		newsListView.setOnCardClickedListener(rest -> {
			PendingMenuItem pendingMenuItem = null;
			if (rest.type == NEWS_ACTION_TYPE.DISH_NEWS && rest.action != null && !TextUtils.isEmpty(rest.action.actionUrl)) {
				String[] tokens = rest.action.actionUrl.split("/");
				if (tokens.length >= 7) {
					pendingMenuItem = new PendingMenuItem(tokens[2], tokens[4], tokens[6]);
				} else if (tokens.length >= 5) {
					pendingMenuItem = new PendingMenuItem(tokens[2], tokens[4], null);
				} else if (tokens.length >= 3) {
					pendingMenuItem = new PendingMenuItem(tokens[2], null, null);
				}
				// Stores are tried in this order: the item's own store id, then a single
				// applicable store opened directly, then a picker over several stores, then a
				// picker over the group. Both pickers return through SELECT_STORE_NEWS.
				if (pendingMenuItem != null) {
					if (!TextUtils.isEmpty(rest.storeId)) {
						proceedToStore(rest.storeId, null, pendingMenuItem, PENDING_ACTION.OPEN_MENU_ITEM);
					} else if (rest.applicableStores != null) {
						if (rest.applicableStores.size() == 1) {
							proceedToStore(rest.applicableStores.get(0), null, pendingMenuItem, PENDING_ACTION.OPEN_MENU_ITEM);
						} else {
							selectStores(rest.applicableStores, pendingMenuItem);
						}
					} else if (!TextUtils.isEmpty(rest.groupId)) {
						selectStores(rest.groupId, pendingMenuItem);
					}
				}
			} else if (rest.type == NEWS_ACTION_TYPE.SHARE) {
				// The news item is kept in a field so it can be shared after a login round trip
				// (see SPEED_LOGIN_REQUEST_ID). The share object is null when no user is logged in,
				// and onShare then asks for login.
				pendingShareNews = rest;
				onShare(newsToShareObject(rest));
			} else if (rest.type == NEWS_ACTION_TYPE.COUPON) {
				// A coupon code comes first and is looked up by openCouponDetail. Without a code,
				// a store id opens that store's rewards, and a group id alone switches the host to
				// its rewards tab.
				if (!TextUtils.isEmpty(rest.couponCode)) {
					openCouponDetail(rest.couponCode, rest.storeId, rest.groupId);
				} else if (!TextUtils.isEmpty(rest.storeId)) {
					proceedToStore(rest.storeId, null,
							StoreHomeActivity.PENDING_ACTION.OPEN_REWARDS);
				} else if (!TextUtils.isEmpty(rest.groupId) && mListener instanceof OnFragmentInteractionListener) {
					((OnFragmentInteractionListener) mListener).onSwitchToRewards();
				}
			} else if (rest.type == NEWS_ACTION_TYPE.EXTERNAL_URL) {
				// Any exception from starting the view intent, such as no app able to handle the
				// URI, is swallowed and the tap does nothing.
				if (rest.action != null && !TextUtils.isEmpty(rest.action.actionUrl)) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rest.action.actionUrl));
						startActivity(intent);
					} catch (Exception ex) {
					}
				}
			} else if (rest.type == NEWS_ACTION_TYPE.STORE_NEWS && !TextUtils.isEmpty(rest.groupId)) {
				// Store news tied to a group opens the store picker with no pending menu item.
				selectStores(rest.groupId, null);
			} else {
				// Other types fall back to the action. Only an action typed STORE_NEWS is handled:
				// token 2 of actionUrl is taken as the store id, and that store opens with no
				// pending action.
				if (rest.action != null && rest.action.actionType != null && rest.action.actionUrl != null) {
					String[] tokens = rest.action.actionUrl.split("/");
					if (rest.action.actionType == NEWS_ACTION_TYPE.STORE_NEWS) {
						if (tokens.length >= 3) {
							proceedToStore(tokens[2], null, null);
						}
					}
				}
			}
		});

		// Pull-to-refresh calls onRefresh(true). Only the reservation callbacks, or the branch
		// with no user, clear the spinner.
		refreshLayout = view.findViewById(R.id.system_home_refresh);
		refreshLayout.setOnRefreshListener(() -> onRefresh(true));
		return view;
	}

	/**
	 * Sharing needs a logged-in user; otherwise login is started and doShare runs on a successful
	 * result with the share object of pendingShareNews, or the white-label one without it.
	 */
	private void onShare(SharingView.ShareObject object) {
		if (SnappySingleton.getUser() == null) {
			Intent intent = new Intent(getContext(), SpeedLoginActivity.class);
			startActivityForResult(intent, SPEED_LOGIN_REQUEST_ID);
		} else {
			doShare(object);
		}

	}

	/**
	 * Builds the referral share for the white-label group. The link is REFER_ROOT plus "/" plus
	 * the user's code. Title, text and image default to an empty title, a built-in description
	 * string and no image, and each is replaced by the group's rewards setting when that is
	 * non-empty. Returns null with no group, user or context, and doShare then shows nothing.
	 */
	private SharingView.ShareObject getWhiteLabelShareObject() {
		SharingView.ShareObject shareObject = null;
		StoreGroup whiteLabelGroup = SnappySingleton.getInstance().whiteLabelGroup;
		if (whiteLabelGroup == null) {
			return null;
		}

		UserREST userREST = SnappySingleton.getUser();
		if (userREST == null) {
			return null;
		}

		Context context = getContext();
		if (context == null) {
			return null;
		}

		StoreGroup group = SnappySingleton.getInstance().whiteLabelGroup;
		String imageUrl = null;
		String url = AppConstants.REFER_ROOT + "/" + userREST.myCode;
		String title = "";
		String text = context.getString(R.string.share_restaurant_description_with_rewards);

		if (!TextUtils.isEmpty(group.settings.rewardsSettings.sharingMessage)) {
			text = group.settings.rewardsSettings.sharingMessage;
		}

		if (!TextUtils.isEmpty(group.settings.rewardsSettings.sharingTitle)) {
			title = group.settings.rewardsSettings.sharingTitle;
		}

		if (!TextUtils.isEmpty(group.settings.rewardsSettings.sharingImage)) {
			imageUrl = group.settings.rewardsSettings.sharingImage;
		}

		shareObject = new SharingView.ShareObject(url, title, text, imageUrl);
		// The QR overlay settings are copied from the group's rewards settings onto the share
		// object.
		shareObject.overlayForWeChat = group.settings.rewardsSettings.overlayQRForWeChat;
		shareObject.overlayQRPercent = group.settings.rewardsSettings.overlayQRPercent;
		shareObject.overlayXPercent = group.settings.rewardsSettings.overlayXPercent;
		shareObject.overlayYPercent = group.settings.rewardsSettings.overlayYPercent;

		return shareObject;
	}

	/**
	 * Set when a SHARE news card is tapped and cleared by the header share button. It is read
	 * after a successful login, so the share that triggered the login is the one shown.
	 */
	private StoreNewsREST pendingShareNews;

	/**
	 * Uses the same referral link as the white-label share, with the news action's title and
	 * description, falling back to the referred title and body strings, and the news image.
	 * Returns null when no user is logged in.
	 */
	private SharingView.ShareObject newsToShareObject(final StoreNewsREST rest) {
		UserREST userREST = SnappySingleton.getUser();
		if (userREST == null) {
			return null;
		}
		String url = AppConstants.REFER_ROOT + "/" + userREST.myCode;
		String title = (rest.action != null && !TextUtils.isEmpty(rest.action.actionTitle)) ? rest.action.actionTitle : getString(R.string.referred_title);
		String content = (rest.action != null && !TextUtils.isEmpty(rest.action.actionDescription)) ? rest.action.actionDescription : getString(R.string.referred_body);
		String imageUrl = rest.imgUrl;

		SharingView.ShareObject shareObject = new SharingView.ShareObject(url, title, content, imageUrl);

		StoreGroup group = SnappySingleton.getInstance().whiteLabelGroup;

		// When the group has sharing rewards and a sharing image, that image and its QR overlay
		// settings replace the news image.
		if (group != null) {
			if (group.settings.rewardsSettings.cpSharingRewards && !Utility.isNullOrEmpty(group.settings.rewardsSettings.sharingImage)) {
				shareObject.imageUrl = group.settings.rewardsSettings.sharingImage;
				shareObject.overlayForWeChat = group.settings.rewardsSettings.overlayQRForWeChat;
				shareObject.overlayQRPercent = group.settings.rewardsSettings.overlayQRPercent;
				shareObject.overlayXPercent = group.settings.rewardsSettings.overlayXPercent;
				shareObject.overlayYPercent = group.settings.rewardsSettings.overlayYPercent;
			}
		}

		return shareObject;
	}

	/**
	 * A null object means sharing the white-label group. If that is also null because there is no
	 * group, user or context, nothing is shown.
	 */
	private void doShare(SharingView.ShareObject object) {
		if (object == null) {
			object = getWhiteLabelShareObject();
		}
		if (object != null) {
			SharingView.showSharingView(getActivity(), object);
		}
	}

	/**
	 * The first load happens here, after doViewCreate has bound every view.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onRefresh(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cases ending in return stop here. SELECT_STORE_NEWS ends in break and unmatched codes
		// fall out of the switch, so those results also reach super.onActivityResult.
		switch (requestCode) {
			case AppConstants.INTENT_REQUEST_CODE_LINEUP_DETAIL:
				if (resultCode == Activity.RESULT_OK) {
					onRefresh(false);
				}
				return;
			case SPEED_LOGIN_REQUEST_ID:
				if (resultCode == Activity.RESULT_OK) {
					// The share object is built now because the user, who provides the referral
					// code, exists only after login.
					doShare(pendingShareNews != null ? newsToShareObject(pendingShareNews) : null);
				}
				return;
			// Order history and order detail return the same extra; a non-null switchStoreId opens
			// that store at the shopping cart.
			case SHOW_ORDER_HISTORY_RESULT:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String storeId = data.getStringExtra("switchStoreId");
					if (storeId != null) {
						proceedToStore(storeId, null, StoreHomeActivity.PENDING_ACTION.OPEN_SHOPPING_CART);
					}
				}
				return;
			case UPDATE_RESERVATION_REQUEST_ID:
				if (resultCode == Activity.RESULT_OK) {
					Toast.makeText(getContext(), R.string.update_reservation_success, Toast.LENGTH_SHORT).show();
				}
				// The refresh runs whether or not the reservation changed; the toast appears only
				// on RESULT_OK.
				onRefresh(false);
				return;
			case SCAN_QRCODE_REQUEST_ID:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String storeId = null;
					// The scanned text is split on "/". The first token is the store id, and when
					// there are exactly two tokens the second is the table number. "s1/12" opens
					// store "s1" at table "12"; "s1" or "s1/12/x" opens "s1" with no table. Text
					// made only of slashes, such as "/", splits into zero tokens and shows the
					// error toast.
					String qrCodeUrl = data.getStringExtra("qrCodeUrl");
					String[] nums = qrCodeUrl.split("/");
					boolean isTableNumberValid = false;
					if (nums.length >= 1) {
						storeId = nums[0];
						if (nums.length == 2) {
							try {
								proceedToStore(storeId, nums[1], PENDING_ACTION.OPEN_MENU);
								isTableNumberValid = true;
							} catch (NumberFormatException ex) {
							}
						} else {
							proceedToStore(storeId, null, PENDING_ACTION.OPEN_MENU);
							isTableNumberValid = true;
						}
					}

					if (!isTableNumberValid) {
						Toast.makeText(getContext(), R.string.error_store_qrcode, Toast.LENGTH_SHORT).show();
					}
				}
				return;
			case ACTION_BAR_SEARCH_REQ_CODE:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String query = data.getStringExtra("queryString");
					if (mListener instanceof OnFragmentInteractionListener) {
						((OnFragmentInteractionListener)mListener).onSearchQuery(query);
					}
				}
				return;
			case SHOW_ORDER_HISTORY:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String storeId = data.getStringExtra("switchStoreId");
					if (storeId != null) {
						proceedToStore(storeId, null, StoreHomeActivity.PENDING_ACTION.OPEN_SHOPPING_CART);
					}
				}
				return;
			case SELECT_STORE_NEWS:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String storeId = data.getStringExtra("selectedStoreId");
					// The pending menu item goes through SelectStoreActivity and back, so the
					// chosen store opens at that item; it is null for group store news.
					PendingMenuItem pendingMenuItem = data.getParcelableExtra("pendingMenuItem");
					if (storeId != null) {
						proceedToStore(storeId, null, pendingMenuItem, StoreHomeActivity.PENDING_ACTION.OPEN_MENU_ITEM);
					}
				}
				break;

			case SHOW_GC_LOGIN_REQ_CODE:
				if (resultCode == Activity.RESULT_OK && getActivity() != null) {
					// After login these open the self-care screens with an empty store id, whereas
					// onGiftCard and onMembership fetch rewards profiles to pass the first
					// profile's store id.
					Intent intent = SelfcareGiftCardActivity.getCreateIntent(getActivity(), "", true);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
				}
				return;

			case SHOW_MEM_LOGIN_REQ_CODE:
				if (resultCode == Activity.RESULT_OK && getActivity() != null) {
					Intent intent = SelfcareMembershipDepositActivity.getCreateIntent(getActivity(), "", true);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
				}
				return;


		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the nested listener; attaching to any other context
		// throws.
		if (!(context instanceof OnFragmentInteractionListener)) {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
		mListener = (OnFragmentInteractionListener) context;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Returning to the tab reloads the lists once the view exists; the first load was done by
		// onViewCreated.
		if (isViewInitialized) {
			onRefresh(false);
		}
	}

	@Override
	public boolean hasActionBar() {
		return true;
	}

	@Override
	public void onSelected() {

	}

	/**
	 * Loads the store and its menus through Utils behind a loading indicator, then opens
	 * StoreHomeActivity with the pending action and menu item. The callback checks for an activity
	 * again because the fragment may detach while loading; in that case it returns before hiding
	 * the indicator. A result other than Boolean.TRUE only hides the indicator.
	 */
	private void proceedToStore(final String storeId, final String tableNumber, final PendingMenuItem pendingMenuItem, final StoreHomeActivity.PENDING_ACTION pendingAction) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		showLoading();
		Utils.loadStoreAndMenusAndChangeContext(activity, storeId, success -> {
			final Activity activity1 = getActivity();
			if (activity1 == null) {
				return;
			}

			hideLoading();
			if (success == Boolean.TRUE) {
				OrderREST order = SnappySingleton.getOrder();
				// A table number from a QR scan is set on the current order after the store has
				// loaded, so it applies to that store's order.
				if (order != null && tableNumber != null) {
					order.setTableNumberManually(tableNumber);
				}
				Intent intent = StoreHomeActivity.getCreateIntent(getActivity(), storeId, pendingAction, pendingMenuItem);
				startActivity(intent);
				activity1.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			}
		});
	}

	/**
	 * Overload for callers that have no pending menu item.
	 */
	private void proceedToStore(final String storeId, final String tableNumber, final PENDING_ACTION pendingAction) {
		proceedToStore(storeId, tableNumber, null, pendingAction);
	}

	/**
	 * Opens the store picker limited to the given store ids; the choice returns through
	 * SELECT_STORE_NEWS.
	 */
	private void selectStores(final ArrayList<String> storeIds, PendingMenuItem pendingMenuItem) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		Intent intent = SelectStoreActivity.getCreateIntent(getContext(), storeIds, null, pendingMenuItem);
		startActivityForResult(intent, SELECT_STORE_NEWS);
		activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	/**
	 * Same picker, limited to a group's stores instead of a list of ids.
	 */
	private void selectStores(final String groupId, PendingMenuItem pendingMenuItem) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		Intent intent = SelectStoreActivity.getCreateIntent(getContext(), null, groupId, pendingMenuItem);
		startActivityForResult(intent, SELECT_STORE_NEWS);
		activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	/**
	 * Fetches the user's rewards profiles across the white-label group and opens gift cards for
	 * the first profile's store. A null or empty result only hides the loading indicator. Both
	 * callbacks return early when the fragment has no activity.
	 */
	private void onGiftCard() {
		showLoading();
		SnappyRESTClient.getCustomerRewardsProfileForAllStores(getActivity(), Utils.getWhiteLabelGroupId(requireContext()), new SnappyRequestCallback<CustomerStoreRewardsREST[]>() {
			@Override
			public void onSuccess(CustomerStoreRewardsREST[] result, Header[] headers, int statusCode) {
				if (getActivity() == null) {
					return;
				}

				hideLoading();
				if (result != null && result.length > 0) {
					Intent intent = SelfcareGiftCardActivity.getCreateIntent(getActivity(), result[0].storeId, true);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
				}
			}

			@Override
			public void onError(ErrorREST error) {
				if (getActivity() == null) {
					return;
				}
				hideLoading();
				UIUtils.showToastError(requireContext(), error, R.string.error_get_rewards);
			}
		});
	}

	/**
	 * Same flow as onGiftCard, but opens the membership deposit screen for the first profile's
	 * store.
	 */
	private void onMembership() {
		showLoading();
		SnappyRESTClient.getCustomerRewardsProfileForAllStores(getActivity(), Utils.getWhiteLabelGroupId(requireContext()), new SnappyRequestCallback<CustomerStoreRewardsREST[]>() {
			@Override
			public void onSuccess(CustomerStoreRewardsREST[] result, Header[] headers, int statusCode) {
				if (getActivity() == null) {
					return;
				}

				hideLoading();
				if (result != null && result.length > 0) {
					Intent intent = SelfcareMembershipDepositActivity.getCreateIntent(getActivity(), result[0].storeId, true);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
				}
			}

			@Override
			public void onError(ErrorREST error) {
				if (getActivity() == null) {
					return;
				}
				hideLoading();
				UIUtils.showToastError(requireContext(), error, R.string.error_get_rewards);
			}
		});
	}

	/**
	 * Without a user the host switches to its rewards tab. Otherwise the coupon is searched by
	 * code in the given store's rewards profile, or, with no store id, in the group's first
	 * profile, and the first match opens its details. No match or no profile shows an error toast;
	 * with neither a store id nor a group id nothing happens.
	 */
	private void openCouponDetail(String couponCode, String storeId, String groupId) {
		final Activity activity = getActivity();
		final UserREST user = SnappySingleton.getUser();
		if (activity == null) {
			return;
		}

		if (user == null) {
			if (mListener instanceof OnFragmentInteractionListener) {
				((OnFragmentInteractionListener) mListener).onSwitchToRewards();
			}
		} else {

			if (!TextUtils.isEmpty(storeId)) {
				showLoading();
				SnappyRESTClient.getCustomerRewardsProfileForStore(getContext(), storeId, new SnappyRequestCallback<CustomerStoreRewardsREST>() {
					@Override
					public void onSuccess(CustomerStoreRewardsREST customerREST, Header[] headers, int statusCode) {
						hideLoading();
						if (customerREST != null) {
							for (StoreCouponREST coupon : customerREST.coupons) {
								if (TextUtils.equals(coupon.code, couponCode)) {
									Intent intent = CouponDetailsActivity.getCreateIntent(activity, coupon, user.getId(), false);
									activity.startActivity(intent);
									activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
									return;
								}
							}
							UIUtils.showToastError(requireContext(), null, R.string.error_get_coupon_code);
						} else {
							UIUtils.showToastError(requireContext(), null, R.string.error_get_coupons);
						}
					}

					@Override
					public void onError(ErrorREST error) {
						if (getActivity() == null) {
							return;
						}
						hideLoading();
						UIUtils.showToastError(requireContext(), error, R.string.error_get_coupons);
					}
				});
			} else if (!TextUtils.isEmpty(groupId)) {
				showLoading();
				SnappyRESTClient.getCustomerRewardsProfileForAllStores(getContext(), groupId, new SnappyRequestCallback<CustomerStoreRewardsREST[]>() {
					@Override
					public void onSuccess(CustomerStoreRewardsREST[] customerREST, Header[] headers, int statusCode) {
						hideLoading();
						if (!Utils.isEmpty(customerREST)) {
							for (StoreCouponREST coupon : customerREST[0].coupons) {
								if (TextUtils.equals(coupon.code, couponCode)) {
									Intent intent = CouponDetailsActivity.getCreateIntent(activity, coupon, user.getId(), false);
									activity.startActivity(intent);
									activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
									return;
								}
							}
							UIUtils.showToastError(requireContext(), null, R.string.error_get_coupon_code);
						} else {
							UIUtils.showToastError(requireContext(), null, R.string.error_get_coupons);
						}
					}

					@Override
					public void onError(ErrorREST error) {
						if (getActivity() == null) {
							return;
						}
						hideLoading();
						UIUtils.showToastError(requireContext(), error, R.string.error_get_coupons);
					}
				});
			}
		}
	}


	/**
	 * Reloads every section. Lineups and reservations are fetched only for a logged-in user and
	 * cleared otherwise. Their callbacks check isViewInitialized because the view may be gone when
	 * they return. The titled views and the news list refresh themselves.
	 */
	@Override
	public void onRefresh(boolean initialLoad) {
		Context context = getContext();
		if (context == null || !isViewInitialized) {
			return;
		}

		if (SnappySingleton.getUser() != null) {
			SnappyRESTClient.getLineupForUser(context, "", result -> {
				if (!isViewInitialized) {
					return;
				}
				lineupListView.setLineups(result);
			}, error -> {
				Context context1 = getContext();
				if (context1 == null || !isViewInitialized) {
					return;
				}

				UIUtils.showToastError(context1, error, R.string.error_get_lineup);
			});

			SnappyRESTClient.getReservationForUser(context, "", result -> {
				if (!isViewInitialized) {
					return;
				}

				refreshLayout.setRefreshing(false);
				reservationListView.setReservations(result);
			}, error -> {
				Context context1 = getContext();
				if (context1 == null || !isViewInitialized) {
					return;
				}

				refreshLayout.setRefreshing(false);
				UIUtils.showToastError(context1, error, R.string.error_get_reservations);
			});
		} else {
			lineupListView.setLineups(null);
			reservationListView.setReservations(null);
			refreshLayout.setRefreshing(false);
		}

		redeemableItemTitledView.refreshView();
		punchCardTitledView.refreshView();
		orderHistoryTitledView.refreshView();
		// The news list decides from the scroll offset whether it needs a reload.
		newsListView.onRefresh(newsListView.needsRefresh(nestedScrollView.getScrollY()));
	}

	/**
	 * Opens the full list for the tapped section. Only order history is started for a result, so
	 * that a switchStoreId chosen there can open a store.
	 */
	@Override
	public void onViewAll(TitledView titledView) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (titledView == redeemableItemTitledView) {
			Intent intent = new Intent(getContext(), RedeemableItemsActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		} else if (titledView == punchCardTitledView) {
			Intent intent = new Intent(getContext(), PunchCardsActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		} else if (titledView == orderHistoryTitledView) {
			Intent intent = new Intent(getContext(), OrderHistoryActivity.class);
			startActivityForResult(intent, SHOW_ORDER_HISTORY_RESULT);
			activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		}
	}

	/**
	 * Acts on the single item shown in the tapped section.
	 */
	@Override
	public void onContent(TitledView titledView) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (titledView == redeemableItemTitledView) {
			final StoreRewardOption rewardOption = redeemableItemTitledView.getData();
			if (rewardOption != null) {
				// For an online-redeemable option, fetches the group's rewards profiles and opens
				// the detail screen with the first profile, or with null when the result is empty
				// or the call fails. Other options only get an information dialog.
				if (rewardOption.onlineRedeemable) {
					showLoading();
					SnappyRESTClient.getCustomerRewardsProfileForAllStores(getContext(), Utils.getWhiteLabelGroupId(requireContext()), new SnappyRequestCallback<CustomerStoreRewardsREST[]>() {
						@Override
						public void onSuccess(CustomerStoreRewardsREST[] customerREST, Header[] headers, int statusCode) {
							hideLoading();
							Intent intent;
							if (!Utils.isEmpty(customerREST) && customerREST.length > 0) {
								intent = RedeemOptionDetailsActivity.getCreateIntent(activity,
										rewardOption, customerREST[0], false);
							} else {
								intent = RedeemOptionDetailsActivity.getCreateIntent(activity,
										rewardOption, null, false);
							}
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
						}

						@Override
						public void onError(ErrorREST error) {
							hideLoading();
							Intent intent = RedeemOptionDetailsActivity.getCreateIntent(activity,
									rewardOption, null, false);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
						}
					});
				} else {
					UIUtils.showConfirmationWithoutCancel(getActivity(), getString(R.string.not_online_redeemable_title),
							getString(R.string.redeem_option_not_online_redeemable, rewardOption.rewardName),
							getString(R.string.ok), (dialog, which) -> dialog.dismiss());
				}
			}
		} else if (titledView == punchCardTitledView) {
			final StorePunchCardREST punchCard = punchCardTitledView.getData();
			UserREST user = SnappySingleton.getUser();
			// Punch cards need a logged-in user; without one a tap does nothing.
			if (punchCard != null && user != null) {
				if (punchCard.onlineRedeemable) {
					Intent intent = PunchCardDetailsActivity.getCreateIntent(activity, punchCard, user.getId(), false);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
				} else {
					UIUtils.showConfirmationWithoutCancel(getActivity(), getString(R.string.not_online_redeemable_title),
							getString(R.string.punch_card_not_online_redeemable, punchCard.name),
							getString(R.string.ok), (dialog, which) -> dialog.dismiss());
				}
			}
		} else if (titledView == orderHistoryTitledView) {
			OrderHistoryREST order = orderHistoryTitledView.getData();
			if (order != null) {
				// An unpaid order reopens its store at the shopping cart; any other status opens
				// the order details for a result under SHOW_ORDER_HISTORY.
				if ( "UNPAID".equals(order.orderStatus) ) {
					proceedToStore(order.storeId, null, PENDING_ACTION.OPEN_SHOPPING_CART);
				} else {
					Intent intent = new Intent(getContext(), OrderHistoryDetailActivity.class);
					intent.putExtra("orderId", order.orderId);
					intent.putExtra("displayId", order.displayId);
					intent.putExtra("storeImage", order.storeImage);
					startActivityForResult(intent, SHOW_ORDER_HISTORY);
				}
			}
		}
	}

	/**
	 * Callbacks the host activity provides: a store search with a filter, a switch to the rewards
	 * tab and a text search.
	 */
	interface OnFragmentInteractionListener extends SystemBaseTabFragment.OnFragmentInteractionListener {
		void onFilterQuery(StoreSearchCriteria.StoreSearchFilter filter);

		void onSwitchToRewards();

		void onSearchQuery(String query);
	}

	/**
	 * Opens the search screen; onActivityResult forwards its queryString result to onSearchQuery.
	 */
	private View.OnClickListener actionBarSearchClick = v -> {
		Intent intent = new Intent(getContext(), SystemStoreSearchActivity.class);
		startActivityForResult(intent, ACTION_BAR_SEARCH_REQ_CODE);
	};

	private boolean mIsTheToolbarVisible = false;

}
