/*
 * Shows a screen of instructions from an HTML-formatted string resource, with a button that closes
 * it.
 */
package com.ixnerel.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnerel.R;

public class ScheduleInstruction extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.schedule_instruction);

        TextView textView = this.findViewById(R.id.schedule_instruction);
        // Html.fromHtml turns the markup in the string resource into styled text for the TextView.
        textView.setText(Html.fromHtml(getBaseContext().getString(R.string.schedule_instruction)));

        Button action = (Button) this.findViewById(R.id.actionNext);
        // The Next button opens no other screen; it only finishes this activity.
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
