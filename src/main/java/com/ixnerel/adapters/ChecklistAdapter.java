/*
 * Feeds a list with one row per checklist step held in a JSON array, showing the step's
 * description, an optional cached picture, a checkbox and a speaker icon. The caller's
 * per-position Boolean list sets each row's initial checked state and strike-through. Toggling a
 * box reports the position and new state to the CheckList and restrikes the text. When a
 * TextToSpeech engine is supplied, tapping the text or the speaker icon reads the description
 * aloud.
 */
package com.ixnerel.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.activities.types.CheckList;
import com.ixnerel.database.Store;
import com.ixnerel.ui.Image;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ChecklistAdapter extends BaseAdapter {

    private final CheckList checklist;
    private Context context;
    private BitmapCacher cache;
    private JSONArray steps;
    private Store store;
    /**
     * Checked state per step, indexed like steps and read on every bind, so it must hold at least
     * getCount() entries; the adapter never writes to it, as changes go through the CheckList
     * callback instead.
     */
    private ArrayList<Boolean> status;
    /**
     * May be null; then the speaker icon is hidden and no speech listeners are attached.
     */
    private final TextToSpeech mtts;

    public ChecklistAdapter(Context context, BitmapCacher cache, JSONArray steps, CheckList c, ArrayList<Boolean> status, TextToSpeech mtts) {
        this.context = context;
        this.store = new Store(context);
        this.cache = cache;
        this.steps = steps;
        this.checklist = c;
        this.status = status;
        this.mtts = mtts;
    }


    @Override
    public int getCount() {
        return steps.length();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the step object, so callers wanting the JSON
        // must read the array directly.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        JSONObject step;
        try {
            step = steps.getJSONObject(position);
        } catch (JSONException e) {
            return null;
        }

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.checklist_item, null);
        }

        Image picto = (Image) convertView.findViewById(R.id.rowPicto);
        ImageView tts = (ImageView) convertView.findViewById(R.id.tts);
        TextView text = (TextView) convertView.findViewById(R.id.rowDescription);
        CheckBox check = (CheckBox) convertView.findViewById(R.id.checkbox);

        try {
            text.setText(step.getString("description"));
            // A picture is drawn only when the key is present, not JSON null and not the empty
            // string; the bitmap is requested at the Image view's current width and height.
            if (!step.isNull("image") && step.getString("image").compareTo("") != 0) {
                Bitmap bitmap = cache.getImage(step.getString("image"), picto.getWidth(), picto.getHeight());
                picto.setImageBitmap(bitmap);
                picto.setVisibility(View.VISIBLE);
            } else {
                picto.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Strike-through is cleared first because a recycled row may still carry it from a checked
        // step.
        text.setPaintFlags(text.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

        // A recycled row still carries the previous step's listener and check state
        check.setOnCheckedChangeListener(null);
        check.setChecked(false);

        // Checking happens while the listener is detached, so binding a row never sends a status
        // event to the CheckList.
        if (status.get(position))  {
            check.setChecked(true);
            text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        //TTS
        if (mtts != null) {
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps while the engine is speaking are ignored, so repeated taps never queue
                    // several copies of the description.
                    if (mtts.isSpeaking()) return;
                    try {
                        mtts.speak(step.getString("description"), TextToSpeech.QUEUE_ADD, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            tts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mtts.isSpeaking()) return;
                    try {
                        mtts.speak(step.getString("description"), TextToSpeech.QUEUE_ADD, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            tts.setVisibility(View.GONE);
        }

        // Attached last, after the initial state is set, so only user toggles reach
        // received_step_status; the closure captures this bind's position and text view, so a
        // recycled row reports its new position.
        check.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checklist.received_step_status(position, b);
                if (b) text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                else text.setPaintFlags(text.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
        });

        return convertView;
    }
}
