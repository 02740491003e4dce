/*
 * Lets a user set a new password. The user comes from the "user" intent extra, or else from
 * SnappySingleton. Submit sends that user, their email and the typed password to
 * SnappyRESTClient.resetPassword. Success stores the user and returns RESULT_OK with the email;
 * failure shows a toast and keeps the screen open.
 */
package io.dalvimex.snappy.client.main.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Assigned only when a user was found; it stays null otherwise.
     */
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        UserREST user = getIntent().getParcelableExtra("user");
        if (user == null) {
            user = SnappySingleton.getUser();
        }
        // With no user at all, onCreate stops after setting the layout, so neither the action bar
        // nor the submit button gets a listener.
        if (user == null) {
            return;
        }
        // Final copies so the anonymous listeners below can capture them.
        final UserREST userHost = user;
        final String email = user.getEmail();

        SnappyActionBarController ab = new SnappyActionBarController(this);
        ab.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetPasswordActivity.this.finish();
            }
        });
        ab.setCancelVisibility(View.VISIBLE);
        ab.setTitle(getString(R.string.reset_psw_title));

        password = findViewById(R.id.reset_password);
        LinearLayout submit = findViewById(R.id.reset_psw_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnappyRESTClient.resetPassword(ResetPasswordActivity.this,
                        userHost,
                        email,
                        password.getText().toString(),
                        new AsyncTaskCallback<Object>() {
                    @Override
                    public void onCallback(Object o) {
                        // Save user info
                        SnappySingleton.getInstance().setUser(
                                ResetPasswordActivity.this, userHost);

                        Intent data = new Intent();
                        // The caller gets the email under the "email" key in the result data.
                        data.putExtra("email", email);
                        setResult(RESULT_OK, data);

                        UIUtils.hideKeyboard(ResetPasswordActivity.this);
                        finish();
                    }
                }, new AsyncTaskCallback<ErrorREST>() {
                    @Override
                    public void onCallback(ErrorREST errorREST) {
                        // The screen stays open after a failure, so the user can change the
                        // password and submit again.
                        Toast.makeText(ResetPasswordActivity.this,
                                "Reset password failed: " + errorREST.getMessage(),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        });
    }
}
