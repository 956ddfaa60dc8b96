/*
 * Applies the saved dark_mode preference, defaulting to off, as the app-wide night mode when the
 * application process starts, so AppCompat screens pick it up before any is created.
 */
package com.ixnerel;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

public class IxneRel extends Application {

    public void onCreate() {
        super.onCreate();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean dark_mode = settings.getBoolean("dark_mode", false);
        if(dark_mode){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }
}
