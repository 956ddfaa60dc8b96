/*
 * Feeds a list of actions to a list view. The actions are held as a JSONArray of objects with id,
 * name and image, and the second constructor builds that array from an ActionCollection. For each
 * row, getView reads only the entry's id, reloads the action from the Store, and binds its text,
 * its picture and the speaker icon. Tapping the picture or the text passes the action id to the
 * selection listener, and the speaker icon reads the description when a speech engine was given.
 */
package com.ixnerel.adapters;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.activities.SelectAction;
import com.ixnerel.database.Store;
import com.ixnerel.database.collections.ActionCollection;
import com.ixnerel.database.models.Action;
import com.ixnerel.interfaces.ActionSelectable;
import com.ixnerel.ui.Image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionAdapter extends BaseAdapter {
    private BitmapCacher cache;
    private Store store;
    private Context context;
    private JSONArray actions;
    private ActionSelectable select_listener;
    /**
     * Null means no speech; every row then hides its speaker icon.
     */
    private final TextToSpeech mtts;

    public ActionAdapter(Context context, BitmapCacher cache, JSONArray actions, ActionSelectable select_listener, TextToSpeech mtts) {
        this.context = context;
        this.store = new Store(context);
        this.cache = cache;
        this.actions = actions;
        this.mtts = mtts;
        this.select_listener = select_listener;
    }

    /**
     * Copies each action's id, description (under "name") and image into a JSON object. If a put
     * fails, the error is printed and the partly filled object is still added.
     */
    public ActionAdapter(SelectAction context, BitmapCacher cache, ActionCollection actions, SelectAction select_listener, TextToSpeech mtts) {
        this.actions = new JSONArray();
        for(Action action : actions) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", action.id);
                o.put("name", action.description);
                o.put("image", action.image);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.actions.put(o);
        }

        this.context = context;
        this.store = new Store(context);
        this.cache = cache;
        this.mtts = mtts;
        this.select_listener = select_listener;
    }

    @Override
    public int getCount() {
        // Counts every entry, including those whose action is no longer in the Store; those rows
        // are shown as GONE.
        return this.actions.length();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the action or the JSON object.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final JSONObject object;
        try {
            object = this.actions.getJSONObject(i);
        } catch (JSONException e) {
            // An index that is out of range or not a JSON object yields no row view.
            return null;
        }
        // Rows are recycled, which is why the visibility of the row and of the picture is set in
        // both directions further down.
        if(view == null){
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.action_item, null);
        }
        Action a = null;
        try {
            // The text and image shown come from the Store, not from the JSON entry. An entry
            // without a numeric id returns the inflated or recycled view unchanged.
            a = store.get_action_by_id(object.getLong("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return view;
        }
        // An action missing from the Store hides its row.
        if(a == null) {
            view.setVisibility(View.GONE);
            return view;
        }
        // A recycled row may have been hidden by an earlier missing action, so it is made visible
        // again.
        view.setVisibility(View.VISIBLE);

        final Action action = a;
        final Image picto = (Image) view.findViewById(R.id.rowPicto);
        final TextView description = (TextView) view.findViewById(R.id.rowDescription);
        final ImageView tts = (ImageView) view.findViewById(R.id.tts);
        if(this.mtts == null) tts.setVisibility(View.GONE);
        description.setText(action.description);
        if(action.image == null || action.image.compareTo("") == 0) picto.setVisibility(View.GONE);
        else {
            picto.setVisibility(View.VISIBLE);
            picto.setImageBitmap(this.cache.getImage(action.image, picto.getWidth(), picto.getHeight()));
        }
        // Listeners are set on every bind, so a recycled row always points at the action it shows
        // now.
        picto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_listener.select_action(action.id);
            }
        });
        description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_listener.select_action(action.id);
            }
        });

        if(this.mtts != null) {
            final String ttsText = action.description;
            tts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while speech is playing, or on an action with no description, does
                    // nothing.
                    if(mtts.isSpeaking() || ttsText == null) return;
                    mtts.speak(ttsText, TextToSpeech.QUEUE_ADD, null);
                }
            });
        }

        return view;
    }

    public void select_action(Action action) {

    }
}
