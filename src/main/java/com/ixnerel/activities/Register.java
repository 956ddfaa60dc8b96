/*
 * Collects an email address, name and password, checks that none of them is empty, and then runs
 * the registration request on a background thread while a progress dialog is shown. runRegister
 * reads the fields, the label and registration language from resources, and the locale's country,
 * then calls AuthAPIClient.register. It posts result runnables back to the UI thread: on success
 * the activity finishes and SelectClient opens; on failure or an invalid email an alert is shown.
 * progressDialog is shared state: the click handler creates it just before the thread starts, and
 * the posted runnables dismiss it.
 */
package com.ixnerel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnerel.R;
import com.ixnerel.Synchronizer;
import com.ixnerel.database.Store;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.RegisterInvalidEmailException;
import com.ixnerel.synchronizer.AuthAPIClient;

import java.util.Locale;

public class Register extends AppCompatActivity {
    private Synchronizer synchronizer;
    private Store store;

    private ProgressDialog progressDialog;

    /**
     * Runs on the worker thread, so every UI change is posted through runOnUiThread.
     */
    private Runnable runRegister = new Runnable() {
        public void run() {
            // Only the country part of the locale is sent, for example "NL" for nl_NL.
            final Locale currentLocale = getResources().getConfiguration().locale;

            final TextView emailView = findViewById(R.id.emailAddress);
            final TextView nameView = findViewById(R.id.name);
            final TextView passwordView = findViewById(R.id.password);
            final String label = getResources().getString(R.string.label);
            final String registerLang = getResources().getString(R.string.register_lang);

            AuthAPIClient apiClient = new AuthAPIClient(Register.this, store);
            try {
                apiClient.register(label, emailView.getText().toString(), nameView.getText().toString(), passwordView.getText().toString(), currentLocale.getCountry(), registerLang);

                // On success the person of the new account is chosen next, as after a login.
                // closeLinkAccount still runs after the try block, so the progress dialog is
                // dismissed on every path.
                runOnUiThread(showClientSelector);
            } catch (APIFailure failure) {
                // API failures and connection failures show the same message.
                runOnUiThread(registerFailed);
            } catch (RegisterInvalidEmailException e) {
                e.printStackTrace();
                // An email rejected by the server gets its own message, distinct from the generic
                // failure.
                runOnUiThread(emailInvalid);
            } catch (APIConnectionFailure apiConnectionFailure) {
                runOnUiThread(registerFailed);
            }

            runOnUiThread(closeLinkAccount);
        }
    };
    private Runnable registerFailed = new Runnable()
    {
        public void run()
        {
            progressDialog.dismiss();
            alertDialog(R.string.warning, R.string.register_failed);
        }
    };
    private Runnable emailInvalid = new Runnable()
    {
        public void run()
        {
            progressDialog.dismiss();
            alertDialog(R.string.warning, R.string.register_email_invalid);
        }
    };

    private Runnable invalidUsernameOrPassword = new Runnable()
    {
        public void run()
        {
            progressDialog.dismiss();
            alertDialog(R.string.warning, R.string.invalidEmailOrPassword);
        }
    };

    private Runnable closeLinkAccount = new Runnable()
    {
        public void run()
        {
            progressDialog.dismiss();
        }
    };

    private Runnable showClientSelector = new Runnable()
    {
        public void run()
        {
            // Finishing first removes the registration form from the back stack, so back from
            // SelectClient does not return to it.
            finish();
            Intent intent = new Intent(getBaseContext(), com.ixnerel.activities.SelectClient.class);
            startActivity(intent);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        synchronizer = new Synchronizer(this, null);
        store = new Store(this);

        setContentView(R.layout.register);

        TextView register_introduction = findViewById(R.id.register_introduction);
        // Html.fromHtml renders markup in the string resource, and LinkMovementMethod makes its
        // links tappable.
        register_introduction.setText(Html.fromHtml(getBaseContext().getString(R.string.register_introduction)));
        register_introduction.setMovementMethod(LinkMovementMethod.getInstance());

        final Button actionRegister = findViewById(R.id.actionRegister);
        actionRegister.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(android.view.View view)
            {
                final TextView emailView = findViewById(R.id.emailAddress);
                final TextView nameView = findViewById(R.id.name);
                final TextView passwordView = findViewById(R.id.password);

                // Fields are checked in order: email, name, password. The first empty one gets
                // focus and an alert, and no request is sent. Only emptiness is checked, so a lone
                // space passes.
                if (emailView.getText().toString().isEmpty()) {
                    emailView.requestFocus();
                    alertDialog(R.string.warning, R.string.invalid_email);
                    return;
                }

                if (nameView.getText().toString().isEmpty()) {
                    nameView.requestFocus();
                    alertDialog(R.string.warning, R.string.invalid_name);
                    return;
                }

                if (passwordView.getText().toString().isEmpty()) {
                    passwordView.requestFocus();
                    alertDialog(R.string.warning, R.string.invalid_password);
                    return;
                }


                // The dialog is indeterminate and must exist before the thread starts, because
                // every runnable dismisses it.
                progressDialog = ProgressDialog.show(Register.this, getText(R.string.wait), getText(R.string.retrieve), true);
                // A null thread group puts the worker in the current thread's group.
                Thread thread = new Thread(null, runRegister);
                thread.start();
            }
        });
    }

    /**
     * The OK button has no action of its own; pressing it just closes the dialog.
     */
    private void alertDialog(int title, int message)
    {
        new AlertDialog.Builder(Register.this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                })
                .show();
    }

    public void closeWelcome()
    {
        finish();
    }

    public void closeDialog(View view)
    {
        finish();
    }
}
