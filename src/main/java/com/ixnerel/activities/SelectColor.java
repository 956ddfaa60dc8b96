/*
 * Shows the colors from the available_user_colors string array in a grid and returns the tapped
 * one to the caller. The strings are copied into colors, which backs the ColorAdapter, so a grid
 * position indexes straight into that list. The click handler puts the chosen string under the
 * "color" extra, sets RESULT_OK and finishes.
 */
package com.ixnerel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnerel.R;
import com.ixnerel.adapters.ColorAdapter;

import java.util.ArrayList;

public class SelectColor extends AppCompatActivity {
    private ArrayList<String> colors = new ArrayList<String>();
    private ColorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_color);
        getSupportActionBar().setTitle(getText(R.string.select_color));

        // Array order is kept, so grid position i is resource entry i.
        for (String color : getResources().getStringArray(R.array.available_user_colors)) {
            colors.add(color);
        }

        GridView grid_view = (GridView) findViewById(R.id.colors);
        grid_view.setAdapter(adapter = new ColorAdapter(getBaseContext(), colors));

        grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //you will get the position of the item the user clicked
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String selected_color = colors.get(position);

                Intent intent = new Intent();
                intent.putExtra("color", selected_color);
                // The caller receives this intent in its own onActivityResult; leaving with Back
                // sets nothing here, so the caller gets the default cancelled result.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void close() {
        finish();
    }
}
