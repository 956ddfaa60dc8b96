package com.ixnerel.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnerel.fragments.PreferencesFragment;

/**
 * Settings screen: hosts PreferencesFragment, which asks for the settings password itself. Main
 * starts it for a result and reloads when it returns.
 */
public class Preferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored by the fragment manager after a recreate (e.g. a dark mode change).
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commit();
        }
    }
}
