/*
 * Shows the account tab, which is either a logged-out panel with a login prompt or a logged-in
 * panel. The logged-in panel holds the user's picture, contact lines and referral count, plus
 * entries for profile, QR code, payment, settings, legal, contact and logout. doViewCreate
 * inflates both panels, wires every listener and decides which optional entries show, then calls
 * changeLoggedInState, which reads the current user from SnappySingleton and switches between the
 * panels. The same refresh runs on resume, on tab selection, on onRefresh, after logout and when
 * the login, profile-edit or payment-list activities return, so the screen follows the shared user
 * state instead of keeping its own.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.account.EditUserProfileActivity;
import io.dalvimex.snappy.client.main.activity.account.LegalActivity;
import io.dalvimex.snappy.client.main.activity.account.QRCodeActivity;
import io.dalvimex.snappy.client.main.activity.account.SettingsActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.payment.PaymentListActivity;
import io.dalvimex.snappy.client.main.view.CircularImageView;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.Utils;

public class SystemAccountFragment extends SystemBaseTabFragment {

    /**
     * Argument key for whether the back buttons show; newInstance writes it and onCreate reads it.
     */
    private static final String ARGUMENT_CAN_BACK = "canBack";
    boolean hasBack = false;
    //logged in
    ImageView profilePic;
    TextView line1;
    TextView line2;
    View editAccount;
    View qrCode;
    View editPayment;
    View settings;
    View legal;
    View refer_count;
    TextView refer_count_label;
    private View logoutContainer;

    //state containers
    private View loggedOutContainer;
    private View loggedInContainer;

    /**
     * Passes true to the base class, so its blocking view controller shows loading by default.
     */
    @SuppressWarnings("WeakerAccess")
    public SystemAccountFragment() {
        super(true);
    }

    /**
     * Use this rather than the bare constructor when a back button is wanted; the flag travels in
     * the arguments bundle, which the system restores when it recreates the fragment.
     */
    public static SystemAccountFragment newInstance(boolean hasBack) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARGUMENT_CAN_BACK, hasBack);
        SystemAccountFragment frag = new SystemAccountFragment();
        frag.setArguments(bundle);
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // hasBack must be read here, before doViewCreate runs, because doViewCreate uses it to
        // show or hide both back buttons; with no arguments it stays false.
        Bundle args = getArguments();
        if (args != null) {
            hasBack = args.getBoolean(ARGUMENT_CAN_BACK, false);
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    protected View doViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_system_account, container, false);

        loggedOutContainer = v.findViewById(R.id.system_account_logged_out_view);
        loggedInContainer = v.findViewById(R.id.system_account_logged_in_view);


        View acLogin = v.findViewById(R.id.account_login);
        acLogin.setOnClickListener(v1 -> {
            Intent i = new Intent(getContext(), SpeedLoginActivity.class);
            // request code 2: user logged in
            startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_LOGIN);
        });

        TextView loginTitle = loggedOutContainer.findViewById(R.id.account_login_title);
        loginTitle.setText(R.string.account_login_prompt);
        loginTitle.setVisibility(View.VISIBLE);

        // The placeholder image is tinted with the primary color only when a context is available.
        CircularImageView iv = loggedOutContainer.findViewById(R.id.imageView);
        Context ctx = getContext();
        if (ctx != null) {
            iv.setColorFilter(
                    new PorterDuffColorFilter(
                            ContextCompat.getColor(ctx, R.color.new_primary_color),
                            PorterDuff.Mode.SRC_IN));
        }

        profilePic = loggedInContainer.findViewById(R.id.account_main_profile_image);
        line1 = loggedInContainer.findViewById(R.id.account_main_profile_line1);
        line2 = loggedInContainer.findViewById(R.id.account_main_profile_line2);
        editAccount = loggedInContainer.findViewById(R.id.edit_account_container);
        qrCode = loggedInContainer.findViewById(R.id.qr_container);
        editPayment = loggedInContainer.findViewById(R.id.payment_container);
        settings = loggedInContainer.findViewById(R.id.settings_container);
        legal = loggedInContainer.findViewById(R.id.legal_container);
        refer_count = loggedInContainer.findViewById(R.id.refer_count_container);
        refer_count_label = loggedInContainer.findViewById(R.id.account_refer_count);

        logoutContainer = loggedInContainer.findViewById(R.id.logout_container);
        View contactContainer = loggedInContainer.findViewById(R.id.contact_container);

        View vv = loggedInContainer.findViewById(R.id.powered_by_snappy);
        // The powered-by row shows only inside a white-labeled app; clicking it opens a web page
        // in the browser.
        if (Utils.isWhiteLabeledApp(ctx)) {
            vv.setVisibility(View.VISIBLE);
        } else {
            vv.setVisibility(View.GONE);
        }


        View backLoggedIn = loggedInContainer.findViewById(R.id.account_back);
        View backLoggedOut = loggedOutContainer.findViewById(R.id.account_back);

        View paymentDivider = loggedInContainer.findViewById(R.id.payment_divider);

        // Each panel has its own back button with the same id, so each is looked up within its own
        // container; either one finishes the host activity.
        if (hasBack) {
            backLoggedIn.setVisibility(View.VISIBLE);
            backLoggedOut.setVisibility(View.VISIBLE);

            backLoggedIn.setOnClickListener(v12 -> {
                Activity act = getActivity();
                if (act != null) {
                    act.finish();
                }
            });

            backLoggedOut.setOnClickListener(v12 -> {
                Activity act = getActivity();
                if (act != null) {
                    act.finish();
                }
            });


        } else {
            backLoggedIn.setVisibility(View.GONE);
            backLoggedOut.setVisibility(View.GONE);
        }


        // Starts from the app's contact email resource and replaces it with the white-label
        // group's contact email when that group exists and its email is non-empty. If the final
        // address is empty, the contact row is hidden.
        String contactEmail = getString(R.string.contact_us_email);
        if (SnappySingleton.getInstance().whiteLabelGroup != null) {
            if (!TextUtils.isEmpty(SnappySingleton.getInstance().whiteLabelGroup.settings.cpSettings.contactEmail)) {
                contactEmail = SnappySingleton.getInstance().whiteLabelGroup.settings.cpSettings.contactEmail;
            }
        }

        if (!TextUtils.isEmpty(contactEmail)) {
            contactContainer.setVisibility(View.VISIBLE);

            final String email = contactEmail;
            contactContainer.setOnClickListener(v16 -> {
                // ACTION_SENDTO with a mailto Uri limits the chooser to email apps; the address
                // and a fixed subject also go into extras.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", email, null));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "From Mobile App Contact");
                startActivity(Intent.createChooser(emailIntent, getString(R.string.account_contact)));

            });
        } else {
            contactContainer.setVisibility(View.GONE);
        }

        // Logout asks for confirmation first. Only the positive button clears the user in
        // SnappySingleton and then refreshes this screen, which switches it to the logged-out
        // panel.
        logoutContainer.setOnClickListener(v17 -> {
            android.app.AlertDialog dialogBuilder = new android.app.AlertDialog.Builder(getContext()).setTitle(R.string.logout_confirm)
                    .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            SnappySingleton.getInstance().setUser(SystemAccountFragment.this.getContext(), null);

                            changeLoggedInState();
                        }
                    }).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).create();

            dialogBuilder.setCanceledOnTouchOutside(true);
            dialogBuilder.show();

        });

        profilePic.setOnClickListener(v18 -> onEditProfile());

        editAccount.setOnClickListener(v19 -> onEditProfile());

        qrCode.setOnClickListener(v110 -> {
            Intent i = new Intent(getActivity(), QRCodeActivity.class);
            startActivity(i);
        });


        editPayment.setOnClickListener(v111 -> {
            Intent i = new Intent(getActivity(), PaymentListActivity.class);
            startActivity(i);
        });

        // change edit payment button and divider availability
        StoreREST store = SnappySingleton.getStore();
        // A current store takes precedence: if its provider is GLOBAL, the payment row and divider
        // hide only when hasGlobalPaymentSettings is false. The white-label group's provider is
        // checked only when there is no store, and GLOBAL there hides them outright. Nothing here
        // shows them again; the views are newly inflated each time doViewCreate runs.
        if (store != null) {

            if ("GLOBAL".equals(store.settings.paymentProvider)) {
                if (!store.settings.memoryFlags.hasGlobalPaymentSettings) {
                    editPayment.setVisibility(View.GONE);
                    paymentDivider.setVisibility(View.GONE);
                }
            }
        } else if (SnappySingleton.getInstance().whiteLabelGroup != null) {
            if ("GLOBAL".equals(SnappySingleton.getInstance().whiteLabelGroup.settings.paymentProvider)) {
                editPayment.setVisibility(View.GONE);
                paymentDivider.setVisibility(View.GONE);
            }
        }

        settings.setOnClickListener(v112 -> {
            Intent i = new Intent(getActivity(), SettingsActivity.class);
            startActivity(i);
        });

        legal.setOnClickListener(v113 -> {
            Intent i = new Intent(getActivity(), LegalActivity.class);
            startActivity(i);
        });

        vv.setOnClickListener(v114 -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example"));
            startActivity(browserIntent);
        });

        // Must run after every view field above is set, since changeLoggedInState writes into
        // them.
        changeLoggedInState();

        return v;
    }

    private void onEditProfile() {
        Intent i = new Intent(getActivity(), EditUserProfileActivity.class);
        // request code 7: user profile saved
        startActivityForResult(i, AppConstants.INTENT_REQUEST_CODE_EDIT_USER_PROFILE);
    }

    /**
     * Reads the user fresh on each call, so it reflects logins and logouts made elsewhere. The
     * logged-out case only swaps panels and leaves the logged-in fields as they were.
     */
    public void changeLoggedInState() {

        final UserREST u = SnappySingleton.getUser();

        boolean loggedIn = u != null;

        loggedInContainer.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        loggedOutContainer.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        logoutContainer.setVisibility(loggedIn ? View.VISIBLE : View.GONE);

        if (u != null) {


            // An empty picture string shows the blank-user drawable directly; otherwise
            // ImageLoader loads the picture and is also given that drawable.
            if (!u.getProfilePic().isEmpty()) {
                ImageLoader.loadImage(getActivity(), profilePic, u.getProfilePic(), R.drawable.user_blank);
            } else {
                profilePic.setImageResource(R.drawable.user_blank);
            }

            // Choosing the two lines: a name with non-blank text shows name over telephone. A null
            // name, or one of only spaces such as "  " that trims to empty, shows telephone over
            // email.
            String name = u.getNameString();

            if (name != null) {
                if (!name.trim().isEmpty()) {
                    line1.setText(name);
                    line2.setText(u.getTelephone());
                } else {
                    line1.setText(u.getTelephone());
                    line2.setText(u.getEmail());
                }
            } else {
                line1.setText(u.getTelephone());
                line2.setText(u.getEmail());
            }


            // The referral row shows only for a count above zero; a count of 3, for example, is
            // formatted into account_refer_count, while zero or less hides the row.
            if (u.getReferCounter() > 0) {
                refer_count.setVisibility(View.VISIBLE);
                refer_count_label.setText(String.format(getResources().getString(R.string.account_refer_count), u.getReferCounter()));
            } else {
                refer_count.setVisibility(View.GONE);
            }

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // changeLoggedInState writes into view fields that doViewCreate sets, so it runs only once
        // the base class marks the view as created.
        if (isViewInitialized) {
            changeLoggedInState();
        }

    }


    @Override
    public void onSelected() {
        // Same guard as onResume: tab selection can arrive when the view does not exist.
        if (isViewInitialized) {
            changeLoggedInState();
        }
    }


    @Override
    public void onRefresh(boolean hard) {
        changeLoggedInState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three known request codes just refresh from the shared user, whatever the result
        // code; any other code goes to the base handling.
        switch (requestCode) {
            case AppConstants.INTENT_REQUEST_CODE_EDIT_USER_PROFILE:
                changeLoggedInState();
                break;
            case AppConstants.INTENT_REQUEST_CODE_LOGIN:
                changeLoggedInState();
                break;
            case AppConstants.INTENT_REQUEST_CODE_PAYMENT_LIST:
                changeLoggedInState();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
