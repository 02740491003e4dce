/*
 * Collects a six-digit SMS code for a mobile number and turns it into a logged-in user. The number
 * and an optional user come from the launching intent. Typing the sixth digit starts verification
 * at once: with a user the code activates that user's mobile, and without one it logs in with
 * number and code. Success stores the user in SnappySingleton and returns RESULT_OK. A 30-second
 * countdown keeps the resend button hidden, and once shown the button needs two presses to resend.
 */
package io.dalvimex.snappy.client.main.activity.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

public class MobileValidationActivity extends SnappyActivity {
    public static final String INTENT_MOBILE_KEY = "mobile";
    public static final String INTENT_USER_KEY = "user";

    String mobileNumber;
    UserREST user;

    Button sendVerifyBtn;
    /**
     * False means the next resend-button press only relabels the button; true means the next press
     * really sends a new code. A successful send sets it back to false.
     */
    boolean sendVerifyPressed;

    EditText verifyField;
    TextView countdownLabel;
    /**
     * Holds the latest countdown so onDestroy can cancel it before its callbacks touch views of a
     * finished screen.
     */
    CountDownTimer waitForSMSTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mobileNumber = getIntent().getStringExtra(INTENT_MOBILE_KEY);
        // May be null, and onAction uses that null to choose the login call instead of mobile
        // activation.
        user = getIntent().getParcelableExtra(INTENT_USER_KEY);

        setContentView(R.layout.activity_mobile_validation);

        SnappyActionBarController ab = new SnappyActionBarController(this);
        ab.setPreviousVisibility(View.VISIBLE);
        ab.setTitle(R.string.register_mobile_validation_title);
        ab.setPreviousClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        sendVerifyBtn = findViewById(R.id.mobile_validation_resend_btn);
        verifyField = findViewById(R.id.mobile_validation_code);

        TextView msgLabel = findViewById(R.id.mobile_validation_label);
        msgLabel.setText(getString(R.string.mobile_validate_just_sent, mobileNumber));
        countdownLabel = findViewById(R.id.mobile_validation_countdown_label);

        verifyField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only exactly six characters trigger verification; clearing the field in
                // handleLoginError gives length 0, so no retry starts by itself.
                if (s.length() == 6) {
                    MobileValidationActivity.this.onAction();
                }
            }
        });

        // Hidden until the first countdown's onFinish, so a resend is offered only after 30
        // seconds.
        sendVerifyBtn.setVisibility(View.GONE);
        sendVerifyBtn.setOnClickListener(v->{
            // Armed state: send, then swap the button for the countdown again; unarmed state: just
            // arm and relabel.
            if (sendVerifyPressed) {
                onSendVerify();
                countdownLabel.setVisibility(View.VISIBLE);
                sendVerifyBtn.setVisibility(View.GONE);
                // The earlier timer has already finished, because the button only becomes visible
                // in onFinish.
                startWaitForSMSTimer();
            } else {
                sendVerifyPressed = true;
                sendVerifyBtn.setText(R.string.register_mobile_validation_resend);
            }
        });

        startWaitForSMSTimer();
    }

    @Override
    public void onDestroy() {
        if (waitForSMSTimer != null) {
            waitForSMSTimer.cancel();
        }
        super.onDestroy();
    }

    private void startWaitForSMSTimer() {
        waitForSMSTimer = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                // For example, 29400 ms left gives 29 seconds on the label.
                int seconds = (int) millisUntilFinished / 1000;
                countdownLabel.setText(getString(R.string.validation_sms_count_down, seconds));
            }

            public void onFinish() {
                countdownLabel.setVisibility(View.GONE);
                sendVerifyBtn.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    private void onSendVerify() {
        showLoading();
        SnappyRESTClient.sendMobileVerification(this, mobileNumber, user, aVoid -> {
            hideLoading();
            Toast.makeText(this, R.string.register_mobile_verification_sent_description, Toast.LENGTH_SHORT).show();
            // Disarms the button again, so the following press only relabels it before another
            // send.
            sendVerifyPressed = false;
            sendVerifyBtn.setText(R.string.didnt_receive_title);
        }, err -> {
            hideLoading();
            UIUtils.showToastError(this, err, R.string.error_send_verification_code);
        });
    }

    private void onAction() {
        UIUtils.hideKeyboard(this);

        String code = verifyField.getText().toString();
        if (code.length() != 6) {
            return;
        }

        showLoading();
        // A passed-in user means activating that user's mobile; otherwise this is a login by
        // number and code.
        if (user != null) {
            SnappyRESTClient.sendMobileActivation(this, user, code, response->{
                hideLoading();
                if (response != null) {
                    SnappySingleton.getInstance().setUser(this, response);
                    setResult(RESULT_OK, null);
                    finish();
                } else {
                    // A successful call with no user body is treated like an invalid code.
                    handleLoginError(null);
                }
            }, err -> {
                hideLoading();
                handleLoginError(err);
            });
        } else {
            // The lambda's user is the server response and shadows the field, which is null on
            // this path.
            SnappyRESTClient.loginWithMobileAndVerificationCode(this, mobileNumber, code, user -> {
                hideLoading();
                SnappySingleton.getInstance().setUser(this, user);
                setResult(RESULT_OK, null);
                finish();
            }, res -> {
                // No hideLoading here because handleLoginError calls it first.
                handleLoginError(res);
            });
        }
    }

    private void handleLoginError(ErrorREST res) {
        hideLoading();
        // Clears the field for a fresh attempt.
        verifyField.setText("");
        // With no error object or no errorCode, only the generic invalid-code message is shown.
        if (res == null || res.errorCode == null) {
            Toast.makeText(this, R.string.error_invalid_verification_code, Toast.LENGTH_SHORT).show();
            return;
        }

        // Status 400 to 498 counts as a wrong code, e.g. 401; any other status, e.g. 500, shows
        // the server's own message.
        if (res.statusCode >= 400 && res.statusCode < 499) {
            Toast.makeText(this, R.string.error_invalid_verification_code, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, res.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
