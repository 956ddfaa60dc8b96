/*
 * Binds one selectable row per entry of a JSON array of choices, reusing the checklist row layout
 * with its checkbox hidden. Each row shows the description and, when present, a cached picture.
 * Tapping either one calls select_choice on the Choice with that row's position. When a
 * TextToSpeech engine is provided, the speaker icon reads the description aloud unless speech is
 * already playing.
 */
package com.ixnerel.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.activities.types.Choice;
import com.ixnerel.database.Store;
import com.ixnerel.ui.Image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ChoiceAdapter extends BaseAdapter {

    private Context context;
    private BitmapCacher cache;
    private JSONArray choices;
    private Store store;
    private final Choice choice;
    /**
     * May be null, in which case no speech listener is attached to the speaker icon.
     */
    private final TextToSpeech mtts;

    public ChoiceAdapter(Context context, BitmapCacher cache, JSONArray choices, Choice c, TextToSpeech mtts) {
        this.context = context;
        this.store = new Store(context);
        this.cache = cache;
        this.choices = choices;
        this.choice = c;
        this.mtts = mtts;
    }


    @Override
    public int getCount() {
        return choices.length();
    }

    @Override
    public Object getItem(int i) {
        // Yields the position, not the choice object.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        JSONObject entry;
        try {
            entry = choices.getJSONObject(position);
        } catch (JSONException e) {
            return null;
        }

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.checklist_item, null);
        }

        Image picto = (Image) convertView.findViewById(R.id.rowPicto);
        TextView text = (TextView) convertView.findViewById(R.id.rowDescription);
        ImageView tts = (ImageView) convertView.findViewById(R.id.tts);
        CheckBox check = (CheckBox) convertView.findViewById(R.id.checkbox);

        // The shared checklist layout carries a checkbox that has no meaning for a choice.
        check.setVisibility(View.GONE);

        try {
            text.setText(entry.getString("description"));
            // Loading is skipped when the image key is missing, JSON null or the empty string; the
            // bitmap is sized to the view's current dimensions.
            if (!entry.isNull("image") && entry.getString("image").compareTo("") != 0) {
                Bitmap bitmap = cache.getImage(entry.getString("image"), picto.getWidth(), picto.getHeight());
                picto.setImageBitmap(bitmap);
                picto.setVisibility(View.VISIBLE);
            } else {
                picto.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Picture and text both forward the same position, so selection does not depend on which
        // part of the row is tapped.
        picto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choice.select_choice(position);
            }
        });

        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choice.select_choice(position);
            }
        });

        //TTS
        if (mtts != null) {
            // The description is read once at bind time; if that read fails, the null guard in the
            // listener turns every tap into a no-op.
            String str_tts = null;
            try {
                str_tts = entry.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String finalTts_text = str_tts;
            tts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mtts.isSpeaking() || finalTts_text == null) return;
                    // QUEUE_ADD appends to pending speech, and the isSpeaking check above means
                    // this runs only when nothing is playing.
                    mtts.speak(finalTts_text, TextToSpeech.QUEUE_ADD, null);

                }
            });
        }

        return convertView;
    }
}
