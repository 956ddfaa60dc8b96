/*
 * Signs the user in, either in two steps or with a QR code. The continue button trims the email
 * and asks AuthAPIClient on a background thread which auth method applies. Only "password" reveals
 * the password section and enables login, and it records the email that check was made for. The
 * text watcher undoes this as soon as the email differs. The login button authenticates on a
 * second thread and posts runnables back to the UI thread for the outcome and for closing the
 * progress dialog. A scanned code is stored as "access_token", clears "person" and leads to
 * SelectClient.
 */
package com.ixnerel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ixnerel.R;
import com.ixnerel.Synchronizer;
import com.ixnerel.database.Store;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.InvalidUsernameOrPassword;
import com.ixnerel.synchronizer.AuthAPIClient;

public class Login extends AppCompatActivity
{
    /**
     * Shared by the login and QR paths. The runnables that dismiss it are only started after show
     * has returned, so it is set by then.
     */
    private ProgressDialog m_ProgressDialog = null;
    private Synchronizer synchronizer;
    /**
     * Set together with verifiedEmailForPassword on the UI thread when the lookup answers
     * "password", and cleared together by the email watcher. The login click checks this flag.
     */
    private boolean passwordLoginAllowed = false;
    private String verifiedEmailForPassword = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.synchronizer = new Synchronizer(this, null);

        setContentView(R.layout.login);

        final Button checkEmailButton = (Button) findViewById(R.id.actionCheckEmail);
        final Button loginButton      = (Button) findViewById(R.id.actionLogin);
        final LinearLayout passwordSection = (LinearLayout) findViewById(R.id.passwordSection);
        final TextWatcher emailWatcher;
        final EditText passwordEditText;

        // Starts in the "continue" state: only the email field and continue button are usable
        // until the lookup answers.
        passwordSection.setVisibility(LinearLayout.GONE);
        loginButton.setEnabled(false); // Enable only once we're planning to let user type in the password.

        final EditText emailEditText = (EditText) findViewById(R.id.emailAddress);
        passwordEditText = (EditText) findViewById(R.id.password);

        // When the email address is changed, clear the fact that the password
        // is verified. The user would have to press continue again to retry
        // the lookup.
        emailWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (passwordLoginAllowed && verifiedEmailForPassword != null) {
                    String current = emailEditText.getText().toString().trim();
                    if (!verifiedEmailForPassword.equals(current)) {
                        passwordLoginAllowed = false;
                        verifiedEmailForPassword = null;

                        // Put "Go next" state back up
                        passwordSection.setVisibility(LinearLayout.GONE);
                        checkEmailButton.setVisibility(Button.VISIBLE);
                        checkEmailButton.setEnabled(true);
                        checkEmailButton.setText(R.string.continue_button);
                        loginButton.setEnabled(false);
                        // Clears the password so it is never sent for an address other than the
                        // one that was checked.
                        passwordEditText.setText("");
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
        emailEditText.addTextChangedListener(emailWatcher);

        checkEmailButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final String email = emailEditText.getText().toString().trim();
                // An empty address is rejected locally, with no network call.
                if (email.isEmpty()) {
                    emailEditText.setError(getString(R.string.invalidEmailOrPassword));
                    return;
                }

                // Disabled so no second lookup starts until an answer or an error re-enables it.
                checkEmailButton.setEnabled(false);
                checkEmailButton.setText(R.string.checking_email);

                final AuthAPIClient authAPIClient = new com.ixnerel.synchronizer.AuthAPIClient(Login.this, new Store(Login.this));

                // The network call runs off the UI thread, and every view change goes back through
                // runOnUiThread.
                new Thread(new Runnable() {
                    public void run()
                    {
                        try {
                            final String authMethod = authAPIClient.getAuthMethod(email);

                            runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    checkEmailButton.setEnabled(true);
                                    checkEmailButton.setText(R.string.continue_button);

                                    // Called on the literal, so "Password" or "PASSWORD" also
                                    // match, and a null authMethod falls to the else branch
                                    // without throwing.
                                    if ("password".equalsIgnoreCase(authMethod)) {
                                        checkEmailButton.setVisibility(Button.GONE);
                                        passwordSection.setVisibility(LinearLayout.VISIBLE);
                                        loginButton.setEnabled(true);

                                        passwordLoginAllowed = true;
                                        verifiedEmailForPassword = email.trim();
                                        passwordEditText.requestFocus();
                                        // The email may have been edited while the lookup ran; the
                                        // watcher then puts the form back for the new one.
                                        emailWatcher.afterTextChanged(emailEditText.getText());
                                    } else {
                                        // Any auth method not implemented yet is treated as unsupported here.
                                        alertDialog(R.string.auth_method_not_supported_title, R.string.auth_method_not_supported_message);
                                    }
                                }
                            });
                        } catch (APIFailure failure) {
                            // Both failure types get the same handling: the button comes back and
                            // a warning is shown.
                            runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    checkEmailButton.setEnabled(true);
                                    checkEmailButton.setText(R.string.continue_button);
                                    alertDialog(R.string.warning, R.string.auth_method_check_failed);
                                }
                            });
                        } catch (APIConnectionFailure failure) {
                            runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    checkEmailButton.setEnabled(true);
                                    checkEmailButton.setText(R.string.continue_button);
                                    alertDialog(R.string.warning, R.string.auth_method_check_failed);
                                }
                            });
                        }
                    }
                }, "CheckAuthMethod").start();
            }
        });

        loginButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Checked again because the watcher can reset the state between lookup and click.
                if (!passwordLoginAllowed) {
                    return;
                }

                // Indeterminate and shown before the thread starts, so every runnable posted later
                // finds it showing.
                m_ProgressDialog = ProgressDialog.show(Login.this,
                     getText(R.string.wait), getText(R.string.retrieve), true);

                Thread thread = new Thread(null, runLinkAccount, "MagentoBackground");
                thread.start();
            }
        });

        // scan QR code
        final TextView qrcode = (TextView) findViewById(R.id.scanQrCode);
        qrcode.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The scan result comes back through onActivityResult, where IntentIntegrator
                // parses it.
                IntentIntegrator integrator = new IntentIntegrator(Login.this)
                    .setCaptureActivity(ToolbarCaptureActivity.class);
                integrator.initiateScan();
            }
        });
    }

    /**
     * The OK listener is empty, so pressing it only closes the dialog.
     */
    private void alertDialog(int title, int text)
    {
        new AlertDialog.Builder(Login.this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            })
            .show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Returns null for results that do not come from the scanner, and a cancelled scan gives
        // null contents. Both fall through to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String contents = result.getContents();
            if (contents != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

                Log.d("Login", "Got token");

                // The token is stored and the saved "person" removed, which drops the previously
                // selected client for the new login.
                editor.putString("access_token", contents);
                editor.remove("person");
                // commit writes synchronously, so the token is saved before the background thread
                // starts.
                editor.commit();

                m_ProgressDialog = ProgressDialog.show(this, getText(R.string.wait), getText(R.string.retrieve), true);

                new Thread(null, goToClientSelectorAfterQr, "MagentoBackground").start();
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private Runnable runLinkAccount = new Runnable()
    {
        @Override
        public void run()
        {
            // The fields are read on this background thread, and the email is trimmed while the
            // password is passed exactly as typed.
            TextView username = (TextView) findViewById(R.id.emailAddress);
            TextView password = (TextView) findViewById(R.id.password);

            Login login = Login.this;
            Store store = new Store(Login.this);
            AuthAPIClient authAPIClient = new com.ixnerel.synchronizer.AuthAPIClient(login, store);

            try {
                authAPIClient.authenticate(
                     username.getText().toString().trim(),
                     password.getText().toString());

                // Exactly one of showClientSelector, invalidUsernameOrPassword or loginFailed is
                // posted, then closeLinkAccount always follows in posting order. After success,
                // that dismissal runs once finish has already been called.
                runOnUiThread(showClientSelector);
            } catch(InvalidUsernameOrPassword e) {
                runOnUiThread(invalidUsernameOrPassword);
            } catch(APIFailure e) {
                runOnUiThread(loginFailed);
            } catch(APIConnectionFailure e) {
                runOnUiThread(loginFailed);
            }

            runOnUiThread(closeLinkAccount);
        }
    };

    /**
     * Just finishes the activity.
     */
    public void closeWelcome()
    {
        finish();
    }

    private Runnable loginFailed = new Runnable() {
        public void run()
        {
            m_ProgressDialog.dismiss();

            alertDialog(R.string.warning, R.string.login_failed);
        }
    };

    private Runnable accountExpired = new Runnable() {
        public void run()
        {
            m_ProgressDialog.dismiss();

            alertDialog(R.string.warning, R.string.licenseRequired);
        }
    };

    private Runnable invalidUsernameOrPassword = new Runnable() {
        public void run()
        {
            // Dismisses first, so the warning is not covered by the progress dialog.
            m_ProgressDialog.dismiss();

            alertDialog(R.string.warning, R.string.invalidEmailOrPassword);
        }
    };

    private Runnable closeLinkAccount = new Runnable() {
        public void run()
        {
           m_ProgressDialog.dismiss();
        }
    };

    private Runnable showClientSelector = new Runnable() {
        public void run()
        {
          // finish only marks the activity to close and does not return early, so SelectClient is
          // still started below.
          finish();

          Intent intent = new Intent(getBaseContext(), SelectClient.class);
          startActivity(intent);
        }
    };

    /**
     * Posted from a plain background thread; it starts SelectClient with "is_qr_login" set,
     * dismisses the progress dialog from onActivityResult and finishes.
     */
    private final Runnable goToClientSelectorAfterQr = new Runnable() {
        public void run()
        {
            Intent intent = new Intent(getBaseContext(), SelectClient.class);
            intent.putExtra("is_qr_login", true);
            startActivity(intent);
            // The dialog is dismissed after SelectClient has been requested, and the activity is
            // finished last.
            m_ProgressDialog.dismiss();
            finish();
        }
    };

    /**
     * Public with a View parameter, the signature a layout's android:onClick attribute needs.
     */
    public void closeDialog(View v)
    {
        finish();
    }
}
