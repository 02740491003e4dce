/*
 * Shares a ShareObject (title, description, url, image url and QR overlay settings) in three ways:
 * a bottom sheet, the system share chooser, or WeChat. For WeChat, showToWechat takes one of two
 * background paths. When overlayForWeChat is set and an image url exists, it renders a QR code for
 * the url over the image and sends that as an image message. Otherwise it sends a webpage link
 * whose thumbnail is a 50x50 image or the app icon. ShareObject is Parcelable, so it can travel in
 * an Intent or Bundle.
 */
package io.dalvimex.snappy.client.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.ClientApplication;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.lineup.LineupDetailActivity;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.Utils;

import java.io.ByteArrayOutputStream;

public class SharingView {

	/**
	 * Builds the bottom sheet around shareObject and shows it on the activity's support fragment
	 * manager. The fragment is returned so the caller can keep hold of it.
	 */
	public static ShareBottomSheetFragment showSharingView(FragmentActivity activity, ShareObject shareObject) {
		ShareBottomSheetFragment sharingView = new ShareBottomSheetFragment(shareObject);
		sharingView.show(activity.getSupportFragmentManager(), sharingView.getTag());
		return sharingView;
	}

	/**
	 * The text extra joins description and url with a newline, so description "Hi" and url "u"
	 * give "Hi\nu". The chooser is shown with a null title.
	 */
	public static void shareMore(final Activity activity, ShareObject shareObject) {
		Intent queryIntent = new Intent(Intent.ACTION_SEND);
		Intent sendIntent = queryIntent.putExtra(Intent.EXTRA_SUBJECT, shareObject.title)
				.putExtra(Intent.EXTRA_TEXT, shareObject.description + "\n" + shareObject.url)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setType("text/plain");

		Intent shareIntent = Intent.createChooser(sendIntent, null);
		activity.startActivity(shareIntent);
	}

	/**
	 * The scene value is passed unchanged into the WeChat request on both paths. Each path does
	 * its work in an AsyncTask and sends from onPostExecute on the main thread.
	 */
	public static void showToWechat(final Activity context, final int scene, final ShareObject shareObject) {
		final IWXAPI api = ((ClientApplication)context.getApplication()).getWXApi();

		// render image to overlay QR Code before sharing
		if (shareObject.overlayForWeChat && shareObject.imageUrl != null && !shareObject.imageUrl.isEmpty()) {
			// The execute params are ignored; doInBackground reads the captured shareObject
			// directly.
			new AsyncTask<ShareObject, ShareObject, Bitmap>() {
				@Override
				protected Bitmap doInBackground(ShareObject[] params) {
					return Utils.generateQRCodeOverBitmap(context, shareObject.imageUrl, shareObject.url,
							shareObject.overlayQRPercent, shareObject.overlayXPercent, shareObject.overlayYPercent);
				}

				@Override
				protected void onPostExecute(Bitmap output) {
					if (output == null) {
						Toast.makeText(context, "Unable to share to wechat", Toast.LENGTH_LONG).show();
						return;
					}

					// Images wider than 1080 px are scaled to width 1080 with the aspect ratio
					// kept, so 2160x1440 becomes 1080x720. The larger bitmap is recycled once it
					// has been replaced.
					if (output.getWidth() > 1080) {
						Bitmap rendered = output;
						int height = (int)((double)1080 / output.getWidth() * output.getHeight());
						output = Bitmap.createScaledBitmap(output, 1080, height, true);
						rendered.recycle();
					}

					// send to WeChat
					WXImageObject body = new WXImageObject(output);
					WXMediaMessage message = new WXMediaMessage();
					message.mediaObject = body;

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The transaction id is "img" followed by the current time in milliseconds.
					req.transaction = buildTransaction("img");
					req.message = message;
					req.scene = scene;
					api.sendReq(req);

					// The bitmap is recycled right after the request is handed to the API.
					output.recycle();
				}
			}.execute();
		}
		// just share the url
		else {
			// The image is loaded in the background and sent as the message's thumbnail.
			new AsyncTask<Object, Object, byte[]>() {
				@Override
				protected byte[] doInBackground(Object[] params) {
					// loadImage never returns null from a failed load; every failure falls back to
					// the app icon bytes.
					return loadImage(context, shareObject.imageUrl);
				}

				@Override
				protected void onPostExecute(byte[] image) {
					WXWebpageObject body = new WXWebpageObject();
					body.webpageUrl = shareObject.url;

					WXMediaMessage message = new WXMediaMessage(body);
					message.title = shareObject.title;
					message.description = shareObject.description;
					// thumbData is either the 50x50 loaded image or the JPEG app icon.
					message.thumbData = image;

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = message;
					req.scene = scene;
					api.sendReq(req);
				}
			}.execute(shareObject);
		}
	}

	/**
	 * With a store, the url is SHARE_URL + "/" + storeId, plus "/" + lineup code on the lineup
	 * detail screen. For example, store 12 with code A1 gives SHARE_URL/12/A1. Without a store, it
	 * is SHARE_URL alone.
	 */
	private static String getShareUrl(Context context) {
		StoreREST store = SnappySingleton.getStore();
		if (store != null) {
			// Scenario 1: BM brand - there is one fixed url, do not include any
			// parameter
			if (TextUtils.equals("cq", "bm")) {
				return context.getString(R.string.share_url);
			}
			// Scenario 2: store url, plus the lineup code on the lineup detail screen
			String shareUrl = AppConstants.SHARE_URL + "/" + store.getStoreId();
			if (context instanceof LineupDetailActivity) {
				shareUrl = shareUrl + "/" + ((LineupDetailActivity)context).getLineupCode();
			}
			return shareUrl;
		}
		// Scenario 3: no store, fall back to the basic url
		return AppConstants.SHARE_URL;
	}

	/**
	 * The app icon is used when the url is null, when the loader returns null or zero bytes, and
	 * when it throws. An empty url is not caught by the null check and goes to the loader.
	 */
	private static byte[] loadImage(Context context, String imageUrl) {
		if (imageUrl == null) {
			return loadDefaultImage(context);
		}
		try {
			byte[] array = ImageLoader.loadSyncIntoBytes(context, imageUrl, 50, 50);
			if (array == null || array.length == 0) {
				return loadDefaultImage(context);
			}
			else {
				return array;
			}
		}
		catch (Exception e) {
			return loadDefaultImage(context);
		}
	}

	private static byte[] loadDefaultImage(Context context) {
		// The app_icon drawable must be a BitmapDrawable for this cast to work. It is encoded as
		// JPEG at quality 100.
		Bitmap image = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.app_icon)).getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}

	private static String getShareTitle(Activity activity) {
		StoreREST store = SnappySingleton.getStore();
		// The store-specific title appears only when a store exists and the caller is
		// LineupDetailActivity. The store name fills the format string.
		if (store != null && activity instanceof LineupDetailActivity) {
			return String.format(activity.getString(R.string.share_lineup_title), store.getName());
		}
		else {
			return activity.getString(R.string.share_default_title);
		}
	}

	private static String getShareDescription(Activity activity) {
		StoreREST store = SnappySingleton.getStore();
		if (store != null && activity instanceof LineupDetailActivity) {
			return String.format(activity.getString(R.string.share_lineup_description), store.getName(),
					store.getAddress());
		}
		else {
			return activity.getString(R.string.share_default_description);
		}
	}

	private static String buildTransaction(final String type) {
		// With a null type the id is just the milliseconds; otherwise the type is prefixed, as in
		// "webpage" followed by the milliseconds.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}



	public static class ShareObject implements Parcelable {
		public String description;
		public String url;
		public String imageUrl;
		public String title;
		/**
		 * The overlay fields are passed straight to Utils.generateQRCodeOverBitmap, and only when
		 * overlayForWeChat is true.
		 */
		public boolean overlayForWeChat = false;
		public double overlayQRPercent = 0.5;
		public double overlayXPercent = -1;
		public double overlayYPercent = -1;

		public ShareObject(String url, String title, String description, String imageUrl) {
			this.url = url;
			this.title = title;
			this.description = description;
			this.imageUrl = imageUrl;
		}

		/**
		 * Fields are read in exactly the order writeToParcel writes them. Reordering either side
		 * shifts every later value.
		 */
		protected ShareObject(Parcel in) {
			description = in.readString();
			url = in.readString();
			imageUrl = in.readString();
			title = in.readString();
			// The boolean travels as a byte, 1 for true and 0 for false.
			overlayForWeChat = in.readByte() != 0;
			overlayQRPercent = in.readDouble();
			overlayXPercent = in.readDouble();
			overlayYPercent = in.readDouble();
		}

		public static final Creator<ShareObject> CREATOR = new Creator<ShareObject>() {
			@Override
			public ShareObject createFromParcel(Parcel in) {
				return new ShareObject(in);
			}

			@Override
			public ShareObject[] newArray(int size) {
				return new ShareObject[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(description);
			dest.writeString(url);
			dest.writeString(imageUrl);
			dest.writeString(title);
			dest.writeByte((byte)(overlayForWeChat ? 1 : 0));
			dest.writeDouble(overlayQRPercent);
			dest.writeDouble(overlayXPercent);
			dest.writeDouble(overlayYPercent);
		}
	}
}
