/*
 * Edits the signed-in user's name, phone, email, photo and, on white-labeled apps, birthday.
 * onCreate fills the fields from the stored user and fetches the birthday. The photo comes from
 * the library or the camera once permission is granted, and the chosen bitmap is kept in
 * uploadImage. Done runs a chain of server calls: user update, then the optional photo upload,
 * then the optional birthday update, then onUpdateResult. The loading indicator shown at the start
 * is hidden by whichever step ends the chain. A phone the server flags as unverified sends the
 * user to MobileValidationActivity, and this screen closes with RESULT_OK only after that
 * succeeds.
 */
package io.dalvimex.snappy.client.main.activity.account;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.login.MobileValidationActivity;
import io.dalvimex.snappy.client.main.view.EditBirthdayView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.user.CustomerDobREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.io.IOException;

public class EditUserProfileActivity extends SnappyActivity {

	private static final String TAG = "EditUserProfileActivity";

	/**
	 * Request codes for startActivityForResult; each is matched in onActivityResult.
	 */
	final static private int SELECT_PICTURE = 9;
	final static private int CAPTURE_PHOTO = 8;
	final static private int VALIDTE_MOBILE = 38;
	/**
	 * Permission request codes, matched in onRequestPermissionsResult, which then opens the camera
	 * or the picker.
	 */
	final static private int PERMISSION_REQUEST_CAMERA = 36;
	final static private int PERMISSION_REQUEST_LIBRARY = 52;

	SnappyActionBarController actionBarController;
	EditText firstName;
	EditText lastName;
	EditText mobile;
	EditText email;
	ImageView profileImage;
	EditBirthdayView birthdayView;

	/**
	 * Stays null until a photo is picked or captured; Done uploads it only when it is set.
	 */
	Bitmap uploadImage;

	public EditUserProfileActivity() {
		super(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_profile);

		actionBarController = new SnappyActionBarController(this);
		actionBarController.setCancelVisibility(View.VISIBLE);
		actionBarController.setDoneVisibility(View.VISIBLE);
		actionBarController.setTitle(R.string.account_edit_profile_title);

		actionBarController.setCancelClickListener(v -> {
			setResult(RESULT_CANCELED);
			finish();
		});

		actionBarController.setDoneClickListener(v -> {
			// The fields are written to a clone of the current user. The stored user is replaced
			// only with the server's reply, through setUser.
			UserREST updated = getCurrentUser().clone();
			updated.setFirstName(firstName.getText().toString());
			updated.setLastName(lastName.getText().toString());
			// The phone field holds formatted text from PhoneNumberFormattingTextWatcher, so it is
			// unformatted before saving. The same value is later passed to mobile validation.
			final String newPhone = Utils.getUnformattedPhoneNumber(mobile.getText().toString());
			updated.setTelephone(newPhone);
			updated.setEmail(email.getText().toString());

			// A hidden birthday view still holds its default date, which must not be saved.
			final String newBirthday = birthdayView.getVisibility() == View.VISIBLE ? birthdayView.getBirthdayString() : "";

			// Stays visible through every chained call until the final step or an error hides it.
			showLoading();
			// update user info
			SnappyRESTClient.createOrUpdateUser(this, updated, (UserREST user, Header[] headers, int statusCode) -> {
				if (user != null) {
					SnappySingleton.getInstance().setUser(this, user);
					boolean phoneIsVerified = true;
					// The phone counts as unverified only when a TelephoneNotVerified header has
					// the value true, both compared ignoring case. Missing headers mean verified.
					if (headers != null) {
						for (final Header header : headers) {
							if ("TelephoneNotVerified".equalsIgnoreCase(header.getName())
									&& "true".equalsIgnoreCase(header.getValue())) {
								phoneIsVerified = false;
								break;
							}
						}
					}
					final boolean needsVerification = !phoneIsVerified;

					// Each step passes its own returned user forward, so the last user the server
					// returned is the one sent to validation.
					if (uploadImage != null) {
						uploadProfileImage(uploadImage, needsVerification, newPhone, newBirthday, user);
					}
					else if (!TextUtils.isEmpty(newBirthday)) {
						updateBirthday(newBirthday, needsVerification, newPhone, user);
					}
					else {
						hideLoading();
						onUpdateResult(needsVerification, newPhone, user);
					}
				}
				else {
					hideLoading();
					UIUtils.showToastError(this, null, R.string.error_update_user);
				}
			}, (ErrorREST error) -> {
				hideLoading();
				UIUtils.showToastError(this, error, R.string.error_update_user);
			});
		});

		profileImage = (ImageView)findViewById(R.id.account_profile_image);
		profileImage.setOnClickListener(v -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(EditUserProfileActivity.this);

			builder.setTitle(EditUserProfileActivity.this.getString(R.string.change_photo));
			ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(EditUserProfileActivity.this,
					android.R.layout.simple_list_item_1);
			modeAdapter.add(EditUserProfileActivity.this.getString(R.string.from_library));
			modeAdapter.add(EditUserProfileActivity.this.getString(R.string.take_photo));
			modeAdapter.add(EditUserProfileActivity.this.getString(R.string.cancel));
			// which is the adapter index: 0 is library, 1 is camera, and 2 (cancel) falls to
			// default.
			builder.setAdapter(modeAdapter, (dialog, which) -> {
				switch (which) {
					case 0: // from library
						int cameraPermissionStatus = ContextCompat.checkSelfPermission(this,
								Manifest.permission.READ_EXTERNAL_STORAGE);
						// When permission is missing, the picker is opened from
						// onRequestPermissionsResult after the user grants it.
						if (cameraPermissionStatus != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(this,
									new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
									PERMISSION_REQUEST_LIBRARY);
						}
						else {
							selectImage();
						}
						break;
					case 1: // take photo
						cameraPermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
						if (cameraPermissionStatus != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA},
									PERMISSION_REQUEST_CAMERA);
						}
						else {
							captureCamera();
						}
						break;
					default:
						dialog.dismiss();
						break;
				}
			});
			builder.show();
		});

		firstName = (EditText)findViewById(R.id.account_profile_first_name);
		lastName = (EditText)findViewById(R.id.account_profile_last_name);
		mobile = (EditText)findViewById(R.id.account_profile_mobile);
		email = (EditText)findViewById(R.id.account_profile_email);
		birthdayView = (EditBirthdayView)findViewById(R.id.account_profile_birthday_view);

		// show/hide DOB based on branding
		if (Utils.isWhiteLabeledApp(this)) {
			birthdayView.setVisibility(View.VISIBLE);
		}
		else {
			birthdayView.setVisibility(View.GONE);
		}

		// init the views
		UserREST user = getCurrentUser();
		firstName.setText(user.getFirstName());
		lastName.setText(user.getLastName());
		// The watcher is added before setText, so the stored number is shown formatted.
		mobile.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		mobile.setText(user.getTelephone());
		email.setText(user.getEmail());

		// get user dob
		showLoading();
		// A failed or empty DOB reply leaves the birthday view at its default; only the loading
		// indicator is hidden.
		SnappyRESTClient.getUserDOB(this, new SnappyRequestCallback<CustomerDobREST>() {
			@Override
			public void onSuccess(CustomerDobREST dob, Header[] headers, int statusCode) {
				hideLoading();
				if (dob != null) {
					birthdayView.setBirthday(dob.dob);
				}
			}

			@Override
			public void onError(ErrorREST error) {
				hideLoading();
			}
		});

		if (!user.getProfilePic().isEmpty()) {
			// account_camera is the placeholder drawable passed to the loader.
			ImageLoader.loadImage(this, profileImage, user.getProfilePic(), R.drawable.account_camera);
		}
	}

	private void captureCamera() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Nothing happens when no app can handle the capture intent.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takePictureIntent, CAPTURE_PHOTO);
		}
	}

	private void selectImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	}

	private void onUpdateResult(boolean needsVerification, String newPhone, UserREST user) {
		// The validation result comes back under VALIDTE_MOBILE, which finishes this screen only
		// on RESULT_OK.
		if (needsVerification) {
			Intent intent = new Intent(EditUserProfileActivity.this, MobileValidationActivity.class);
			intent.putExtra("mobile", newPhone);
			intent.putExtra("user", user);
			startActivityForResult(intent, VALIDTE_MOBILE);
		}
		else {
			setResult(RESULT_OK);
			finish();
		}
	}

	private UserREST getCurrentUser() {
		return SnappySingleton.getUser();
	}

	private void uploadProfileImage(final Bitmap bitmap, final boolean needsVerification, final String newPhone,
			final String birthday, final UserREST user) {
		// If the upload returns a null user, the loading indicator is hidden and an error is shown.
		SnappyRESTClient.uploadProfileImage(this, user, bitmap, (UserREST user2) -> {
			if (user2 != null) {
				SnappySingleton.getInstance().setUser(EditUserProfileActivity.this, user2);
				// update birthday
				if (!TextUtils.isEmpty(birthday)) {
					updateBirthday(birthday, needsVerification, newPhone, user2);
				}
				else {
					hideLoading();
					onUpdateResult(needsVerification, newPhone, user2);
				}
			}
			else {
				hideLoading();
				UIUtils.showToastError(EditUserProfileActivity.this, null, R.string.cannot_upload_image);
			}
		}, (ErrorREST error) -> {
			hideLoading();
			UIUtils.showToastError(EditUserProfileActivity.this, error, R.string.cannot_upload_image);
		});
	}

	private void updateBirthday(String birthday, final boolean needsVerification, final String newPhone,
			final UserREST user) {
		CustomerDobREST dob = new CustomerDobREST();
		dob.dob = birthday;
		// On error the screen stays open with the birthday error shown, even though the profile
		// and photo were already saved.
		SnappyRESTClient.setUserDOB(this, dob, new SnappyRequestCallback<Void>() {
			@Override
			public void onSuccess(Void result, Header[] headers, int statusCode) {
				hideLoading();
				birthdayView.hideError();
				onUpdateResult(needsVerification, newPhone, user);
			}

			@Override
			public void onError(ErrorREST error) {
				hideLoading();
				birthdayView.showError();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CAMERA:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) captureCamera();
				return;
			case PERMISSION_REQUEST_LIBRARY:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) selectImage();
				return;
			default:
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case CAPTURE_PHOTO:
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// Without an output uri, the camera app returns its picture as a small
						// Bitmap in the "data" extra.
						Bitmap imageBitmap = (Bitmap)extras.get("data");
						uploadImage = imageBitmap;
						profileImage.setImageBitmap(imageBitmap);
					}
				}
				break;
			case SELECT_PICTURE:
				if (resultCode == RESULT_OK) {
					Uri uri = data.getData();
					try {
						Bitmap bitmap = MediaStore.Images.Media
								.getBitmap(this.getContentResolver(), uri);
						uploadImage = bitmap;
						profileImage.setImageBitmap(bitmap);
					}
					catch (IOException e) {
						// A failed library load leaves uploadImage and the preview unchanged.
						Log.e(TAG, "Can not load image from gallery.");
					}
				}
				break;
			case VALIDTE_MOBILE:
				// A cancelled validation keeps this screen open, so the user can edit again.
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
