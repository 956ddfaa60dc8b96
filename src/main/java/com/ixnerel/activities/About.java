/*
 * Shows an about screen: it builds an HTML text with the publisher, a support mail link and the
 * installed version name, picks Dutch or English by the default locale's country, and shows it in
 * a TextView. The next button and closeDialog both just finish the activity.
 */
package com.ixnerel.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixnerel.R;

import java.util.Locale;

public class About extends Activity
{
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The window feature has to be requested before setContentView, because the platform
        // throws if a feature is requested after content is set. The icon is assigned only after
        // the layout is in place.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        
        setContentView(R.layout.about);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        
        // Stays empty if the package lookup fails, so the text then ends with "version " and
        // nothing after it.
        String version = "";
        
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }
        
        final String aboutText;
        
        // Only the country is checked, with contains. A locale such as nl_NL gets Dutch, while
        // Dutch in another country, such as nl_BE, gets English.
        if (Locale.getDefault().getCountry().contains("NL")) {
            aboutText = "<b>Uitgeverij:</b><br>ExamplePublisher <a href='https://publisher.example'>https://publisher.example</a>.<br>Mochten er problemen zijn met dit programma stuur dan een e-mail aan <a href=mailto:support@publisher.example>support@publisher.example</a><br><br><b>Versie:</b><br>versie " + version;
        } else {
            aboutText = "<b>Publisher:</b><br>ExamplePublisher <a href='https://publisher.example'>https://publisher.example</a>.<br>If you run into any problems please mail <a href=mailto:support@publisher.example>support@publisher.example</a><br><br><b>Version:</b><br>version " + version;
        }
        
        TextView aboutTextView = findViewById(R.id.about);
        aboutTextView.setText(Html.fromHtml(aboutText));
        
        final Button nextButton = (Button) findViewById(R.id.actionNext);
        nextButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
    /**
     * Public with a single View parameter, the signature a layout's android:onClick attribute
     * needs. It does the same as the next button.
     */
    public void closeDialog(View v)
    {
        finish();
    }
}
