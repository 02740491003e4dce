/*
 * Login screen by mobile number, Facebook or Google, and also a link mode used when a LINK extra
 * holds a provider type and token. In link mode the social buttons are hidden, and the screen asks
 * for a mobile number to attach the external account to. The mobile path calls loginWithMobile,
 * then MobileValidationActivity checks the code; its RESULT_OK makes this screen finish OK, in
 * link mode after link3PPAccount. The social path sends the provider token to
 * loginWithExternalAction. A user with an access token finishes the login, while an empty answer
 * or a 404 launches a nested link-mode instance whose OK result is passed up. Each OK result
 * carries INTENT_RESULT_OBJECT copied from this screen's own launching intent.
 */
package io.dalvimex.snappy.client.main.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.account.LegalActivity;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.Arrays;

public class SpeedLoginActivity extends SnappyActivity {
    private static final String TAG = "SpeedLoginActivity";

    public static final String INTENT_MOBILE_KEY = "mobile";
    public static final String INTENT_RESULT_OBJECT = "result";
    /**
     * Private, so only this class sets it, when it launches a nested link-mode instance of itself.
     */
    private static final String INTENT_USER_KEY = "user";

    private static final String INTENT_3PP_LINK = "3ppLink";
    /**
     * Result code for a nested link-mode SpeedLoginActivity started by loginWithExternalAccount.
     */
    private static final int INTENT_LOGIN_CODE = 37;
    /**
     * Result code for Google's interactive sign-in, used when silent sign-in fails.
     */
    private static final int GOOGLE_SIGN_IN_CODE = 12;
    /**
     * Result code for MobileValidationActivity started by toMobileValidateView.
     */
    private static final int REQ_VERIFY_MOBILE = 38;

    private EditText mobile;
    private View focusDummy;
    private Button actionBtn;
    private View thirdPartyButtonContainer;

    EditText referCodeField;
    UserREST user;
    /**
     * Non-null means link mode; it sets the action bar, hides the social buttons and adds the link
     * call after mobile verification.
     */
    LINK thirdPartyObj;

    private String referCode;
    /**
     * Gets every activity result first, so the Facebook login callback registered in onCreate can
     * fire.
     */
    CallbackManager callbackManager;

    /**
     * Provider name ("FACEBOOK" or "GOOGLE") and its token, carried in intent extras to the
     * link-mode instance.
     */
    public static class LINK implements Parcelable {
        public String type;
        public String token;

        public LINK(String type, String token) {
            this.type = type;
            this.token = token;
        }


        /**
         * Reads type then token, in the same order writeToParcel writes them.
         */
        protected LINK(Parcel in) {
            type = in.readString();
            token = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(token);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<LINK> CREATOR = new Creator<LINK>() {
            @Override
            public LINK createFromParcel(Parcel in) {
                return new LINK(in);
            }

            @Override
            public LINK[] newArray(int size) {
                return new LINK[size];
            }
        };
    }

    public SpeedLoginActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwarded to the nested link-mode instance on the 404 path of loginWithExternalAccount.
        user = getIntent().getParcelableExtra(INTENT_USER_KEY);
        String mobileNum = getIntent().getStringExtra(INTENT_MOBILE_KEY);
        thirdPartyObj = getIntent().getParcelableExtra(INTENT_3PP_LINK);

        setContentView(R.layout.activity_speed_login);

        LinearLayout thirdPartyPromptLayout = findViewById(R.id.login_3rd_party_disclaimer);
        TextView typicalHintLabel = findViewById(R.id.login_mobile_prompt);
        actionBtn = findViewById(R.id.login_action_button);

        SnappyActionBarController ab = new SnappyActionBarController(this);

        // Link mode gets a back arrow, the mobile title, a verify label on the action button and
        // the disclaimer in place of the usual hint.
        if (thirdPartyObj != null) {
            ab.setPreviousVisibility(View.VISIBLE);
            ab.setPreviousClickListener(v->{
                setResult(RESULT_CANCELED);
                finish();
            });
            ab.setTitle(R.string.account_mobile);
            actionBtn.setText(getString(R.string.register_mobile_validation_title));

            thirdPartyPromptLayout.setVisibility(View.VISIBLE);
            typicalHintLabel.setVisibility(View.GONE);
        } else {
            ab.setCancelVisibility(View.VISIBLE);
            ab.setCancelClickListener(v->{
                setResult(RESULT_CANCELED);
                finish();
            });
            ab.setTitle(R.string.login);
            actionBtn.setText(getString(R.string.sign_in));

            thirdPartyPromptLayout.setVisibility(View.GONE);
            typicalHintLabel.setVisibility(View.VISIBLE);
        }

        // The referral widget appears only when a code is stored; otherwise referCodeField stays
        // null and onAction sends null.
        referCode = PreferenceUtils.getReferCode(this);
        if (!TextUtils.isEmpty(referCode)) {
            View referWidget = findViewById(R.id.refer_container);
            referWidget.setVisibility(View.VISIBLE);
            referCodeField = findViewById(R.id.refer_field);
            referCodeField.setText(referCode);
        }

        focusDummy = findViewById(R.id.focus_dummy);
        mobile = findViewById(R.id.login_mobile);
        Button termsBtn = findViewById(R.id.login_terms_button);
        thirdPartyButtonContainer = findViewById(R.id.login_3rd_party_container);

        if (thirdPartyObj != null) {
            thirdPartyButtonContainer.setVisibility(View.GONE);
        }

        // Formats the number as it is typed; every length check below uses
        // Utils.getUnformattedPhoneNumber on the text, not the formatted text.
        mobile.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mobile.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onAction();
            }
            // Returning false leaves the IME action unconsumed, so its default handling still runs
            // after onAction.
            return false;
        });

        // Pre-fill prev login mobile number
        String prevMobile = PreferenceUtils.getLoginMobile(this);
        // A number passed in the intent wins over the one saved after the last successful mobile
        // login.
        if (!TextUtils.isEmpty(mobileNum)) {
            mobile.setText(mobileNum);
        } else if (!TextUtils.isEmpty(prevMobile)) {
            mobile.setText(prevMobile);
        }

        mobile.setOnFocusChangeListener((v, hasFocus) -> {
        });

        mobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks the action button after every edit, including formatter rewrites.
                updateActionButton();
            }
        });

        actionBtn.setOnClickListener(v -> onAction());
        termsBtn.setOnClickListener(v -> onTerms());

        callbackManager = CallbackManager.Factory.create();
        // The callbacks run only when callbackManager receives the Facebook result in
        // onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i("Login", "Login via facebook successful");
                        AccessToken accessToken = loginResult.getAccessToken();
                        SpeedLoginActivity.this.loginWithExternalAccount(accessToken.getToken(), "FACEBOOK");
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(SpeedLoginActivity.this, getString(R.string.f_login_cancel), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Toast.makeText(SpeedLoginActivity.this, getString(R.string.f_login_error), Toast.LENGTH_SHORT).show();
                    }
                });

        View fBtn = findViewById(R.id.login_facebook);
        UIUtils.setBounceClick(fBtn, v -> {
            // Asks Facebook for the public_profile and email read permissions.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        });

        // Prepare Google Acc login
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        GoogleSignInClient googleClient = GoogleSignIn.getClient(this, gso);

        View gBtn = findViewById(R.id.login_google);
        UIUtils.setBounceClick(gBtn, v -> {
            // A cached Google account is signed out before silent sign-in is tried. If silent
            // sign-in fails, the interactive chooser runs and its result returns under
            // GOOGLE_SIGN_IN_CODE.
            GoogleSignInAccount gaa = GoogleSignIn.getLastSignedInAccount(this);
            if (gaa != null) {
                googleClient.signOut();
            }

            googleClient.silentSignIn()
                    .addOnSuccessListener(acc->{
                        loginWithExternalAccount(acc.getIdToken(), "GOOGLE");
                    })
                    .addOnFailureListener(e->{
                        Intent signInIntent = googleClient.getSignInIntent();
                        startActivityForResult(signInIntent, GOOGLE_SIGN_IN_CODE);
                    });
        });

        // Sets the first enabled state, so a pre-filled number can be submitted at once.
        updateActionButton();
    }

    private void onAction() {
        focusDummy.requestFocus();
        // Shows the social buttons again, unless in link mode.
        set3rdPartyVisible(true);
        String number = Utils.getUnformattedPhoneNumber(mobile.getText().toString());
        // Needs at least 10 characters once formatting is removed; a 9-character result shows the
        // field error and sends nothing.
        if (number.length() < 10) {
            mobile.setError(getString(R.string.error_customer_mobile));
            return;
        }

        mobile.setError(null);

        showLoading();
        // The referral code is sent only when the referral field exists.
        SnappyRESTClient.loginWithMobile(this, number, referCodeField != null ? referCodeField.getText().toString() : null, aVoid->{
            hideLoading();

            // Consume the referral code
            PreferenceUtils.setReferCode(this, null);
            PreferenceUtils.setLoginMobile(this, number);
            // Passes no user, so MobileValidationActivity uses its login-by-code path.
            toMobileValidateView(number, null);
        }, err->{
            hideLoading();
            UIUtils.showToastError(this, err, R.string.error_login_mobile);
        });
    }

    private void toMobileValidateView(String number, UserREST user) {
        Intent intent = new Intent(this, MobileValidationActivity.class);
        intent.putExtra(MobileValidationActivity.INTENT_MOBILE_KEY, number);
        if (user != null) {
            intent.putExtra(MobileValidationActivity.INTENT_USER_KEY, user);
        }
        startActivityForResult(intent, REQ_VERIFY_MOBILE);
    }

    private void onTerms() {
        final Intent intent = new Intent(this, LegalActivity.class);
        startActivity(intent);
    }

    private void set3rdPartyVisible(boolean visible) {
        // Link mode keeps the social buttons hidden whatever is asked.
        if (thirdPartyObj != null) {
            thirdPartyButtonContainer.setVisibility(View.GONE);
        } else {
            thirdPartyButtonContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void updateActionButton() {
        String number = Utils.getUnformattedPhoneNumber(mobile.getText().toString());
        // Same 10-character threshold as onAction, so an enabled button never fails that check.
        actionBtn.setEnabled(number.length() >= 10);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passed on for every request code; Facebook results are handled through this call, not by
        // the branches below.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GOOGLE_SIGN_IN_CODE) {
            loginWithGoogle(GoogleSignIn.getSignedInAccountFromIntent(data));
        } else if (requestCode == INTENT_LOGIN_CODE) {
            // A nested link-mode instance finished OK, so this screen returns OK to its own
            // caller. Any other result leaves this screen open.
            if (resultCode == RESULT_OK) {
                final Intent intent = (data == null) ? new Intent() : data;
                // Read from this activity's own launching intent and may be null; every OK exit
                // here adds the same extra.
                Parcelable loginResponse = getIntent().getParcelableExtra(INTENT_RESULT_OBJECT);
                intent.putExtra(INTENT_RESULT_OBJECT, loginResponse);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (requestCode == REQ_VERIFY_MOBILE) {
            if (resultCode == RESULT_OK) {
                final Intent intent = (data == null) ? new Intent() : data;
                if (thirdPartyObj != null) {
                    // Link the third-party account; the result is returned either way
                    showLoading();
                    // The mobile login has already succeeded, so success and error both finish
                    // with RESULT_OK; a failed link only loses the external account link.
                    SnappyRESTClient.link3PPAccount(this, thirdPartyObj.token, thirdPartyObj.type, new SnappyRequestCallback<UserREST>() {
                        @Override
                        public void onSuccess(UserREST resp, Header[] h, int code) {
                            // When isInitialized is false the callback does nothing, so it neither
                            // hides loading nor finishes.
                            if (!SpeedLoginActivity.this.isInitialized) {
                                return;
                            }

                            SpeedLoginActivity.this.hideLoading();
                            Parcelable loginResponse = getIntent().getParcelableExtra(INTENT_RESULT_OBJECT);
                            intent.putExtra(INTENT_RESULT_OBJECT, loginResponse);
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void onError(ErrorREST result) {
                            if (!SpeedLoginActivity.this.isInitialized) {
                                return;
                            }

                            SpeedLoginActivity.this.hideLoading();
                            Parcelable loginResponse = getIntent().getParcelableExtra(INTENT_RESULT_OBJECT);
                            intent.putExtra(INTENT_RESULT_OBJECT, loginResponse);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                } else {
                    // No request runs in this branch; hideLoading is called anyway before
                    // finishing.
                    hideLoading();
                    Parcelable loginResponse = getIntent().getParcelableExtra(INTENT_RESULT_OBJECT);
                    intent.putExtra(INTENT_RESULT_OBJECT, loginResponse);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loginWithGoogle(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException when the sign-in failed; its message goes into the
            // toast.
            GoogleSignInAccount account = task.getResult(ApiException.class);

            loginWithExternalAccount(account.getIdToken(), "GOOGLE");
        } catch (ApiException e) {
            Toast.makeText(this, getString(R.string.g_login_error, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    private void loginWithExternalAccount(String token, String loginType) {
        showLoading();
        SnappyRESTClient.loginWithExternalAction(this, token, loginType,
                user -> {
                    hideLoading();
                    // The lambda's user is the response. A missing user or an empty access token
                    // sends the flow to link mode instead of finishing the login.
                    if (user == null || TextUtils.isEmpty(user.getAccessToken())) {
                        // No usable session yet: ask for a mobile number to link the account to
                        final Intent intent = new Intent(this, SpeedLoginActivity.class);
                        intent.putExtra(INTENT_USER_KEY, user);
                        intent.putExtra(INTENT_3PP_LINK, new LINK(loginType, token));
                        // The nested instance's result comes back under INTENT_LOGIN_CODE and is
                        // passed up when OK.
                        startActivityForResult(intent, INTENT_LOGIN_CODE);
                    } else {
                        handleSuccessfulLogin(user);
                    }
                },
                errorREST -> {
                    hideLoading();
                    // Only a 404 starts link mode; any other failure, or a null error, shows a
                    // toast naming the provider.
                    if (errorREST != null && errorREST.statusCode == 404) {
                        // Unknown account: ask for a mobile number to link the account to
                        final Intent intent = new Intent(this, SpeedLoginActivity.class);
                        // Here user is the field from this screen's intent, not a response, and
                        // may be null.
                        intent.putExtra(INTENT_USER_KEY, user);
                        intent.putExtra(INTENT_3PP_LINK, new LINK(loginType, token));
                        startActivityForResult(intent, INTENT_LOGIN_CODE);
                    } else {
                        UIUtils.showToastError(this, errorREST, getString(R.string.error_login_via, loginType));
                        Log.e("Login", "Error login in via " + loginType);
                    }
                });
    }

    private void handleSuccessfulLogin(UserREST user) {
        // The user is stored before the result is set, so the caller finds it in SnappySingleton.
        SnappySingleton.getInstance().setUser(this, user);
        // Post login action
        final Intent data = new Intent();
        Parcelable loginResponse = getIntent().getParcelableExtra(INTENT_RESULT_OBJECT);
        data.putExtra(INTENT_RESULT_OBJECT, loginResponse);
        setResult(RESULT_OK, data);

        // Consume the referral code
        PreferenceUtils.setReferCode(this, null);
        finish();
    }
}
