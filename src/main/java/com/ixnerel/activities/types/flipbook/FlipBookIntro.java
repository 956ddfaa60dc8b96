/*
 * Shows the intro page of a flipbook for the activity behind a trigger: its image, a color swatch,
 * the description, the instruction and its points. When the "tts" preference is on, a
 * text-to-speech engine is created with the view. The speaker icon then reads the description and
 * the instruction, and tapping either text reads just that text. When the preference is off, the
 * speaker icon is hidden. The engine is shut down in onDestroyView.
 */
package com.ixnerel.activities.types.flipbook;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Trigger;

import java.util.Locale;

public class FlipBookIntro extends Fragment {
    /**
     * Set only when the "tts" preference is true. The speaker icon's listener is attached in every
     * case, but the icon is GONE when the preference is off.
     */
    private TextToSpeech mTts;
    private BitmapCacher cache;
    private SharedPreferences settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new bitmap cache is made each time the view is created.
        cache = new BitmapCacher(this.getActivity());
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.flipbook_intro, container, false);
        Bundle args = getArguments();
        Store store = new Store(getActivity());

        final Trigger trigger = store.get_trigger(args.getLong("trigger"));
        final Activity activity = store.get_activity(trigger.activity_id);
        // The engine is created before any listener that uses it is attached.
        if(settings.getBoolean("tts", false)) initTTS();

        ImageView tts_title = (ImageView) view.findViewById(R.id.tts_description);
        ImageView image = (ImageView) view.findViewById(R.id.activityImage);
        // A null or empty image name hides the image view entirely (GONE), so it takes no space in
        // the layout.
        if(activity.image == null || activity.image.compareTo("") == 0) image.setVisibility(View.GONE);
        else image.setImageBitmap(cache.getImage(activity.image, image.getWidth(), image.getHeight()));
        ImageView color = (ImageView) view.findViewById(R.id.color);
        if(activity.color != null && activity.color.compareTo("") != 0) {
            // activity.color is a color resource name looked up in the app's own package. A name
            // with no match gives id 0, so getColor throws NotFoundException and the swatch is
            // made invisible.
            int color_id = getResources().getIdentifier(activity.color, "color", getActivity().getPackageName());
            try {
                color.setBackgroundColor(getResources().getColor(color_id));
                color.setVisibility(View.VISIBLE);
            } catch (Resources.NotFoundException e) {
                // INVISIBLE rather than GONE keeps the swatch's space in the layout.
                color.setVisibility(View.INVISIBLE);
            }
        } else {
            color.setVisibility(View.INVISIBLE);
        }
        final TextView description = (TextView) view.findViewById(R.id.activityDescription);
        description.setText(activity.description);
        final TextView instruction = (TextView) view.findViewById(R.id.activityInstruction);
        // A null or empty instruction removes the instruction text from the layout.
        if(activity.instruction == null || activity.instruction.compareTo("") == 0) instruction.setVisibility(View.GONE);
        else instruction.setText(activity.instruction);
        LinearLayout point_view = (LinearLayout) view.findViewById(R.id.points_section);
        TextView point_text = (TextView) view.findViewById(R.id.points);
        // The whole points section shows only for a positive value, so 0 hides it. Appending ""
        // makes a String, so the CharSequence setText is used and not the resource-id overload.
        if(activity.points > 0) point_text.setText(activity.points + ""); else point_view.setVisibility(View.GONE);

        tts_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while speech is playing are ignored, which stops repeated taps from piling
                // up. QUEUE_ADD lets the instruction play after the description.
                if(mTts.isSpeaking()) return;
                mTts.speak(activity.description, TextToSpeech.QUEUE_ADD, null);
                // A null instruction is skipped, so only the description is spoken.
                if(activity.instruction != null) mTts.speak(activity.instruction, TextToSpeech.QUEUE_ADD, null);
            }
        });

        // The preference is read again here; it decides both whether the engine exists and whether
        // these text listeners are attached.
        if(settings.getBoolean("tts", false)) {
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mTts.isSpeaking()) return;
                    mTts.speak(activity.description, TextToSpeech.QUEUE_ADD, null);
                }
            });
            instruction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mTts.isSpeaking()) return;
                    mTts.speak(activity.instruction, TextToSpeech.QUEUE_ADD, null);
                }
            });
        } else {
            // Without the preference there is no engine, so the speaker icon is removed.
            tts_title.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The engine is made with each view, so it is shut down with the view.
     */
    @Override
    public void onDestroyView() {
        // The null check covers views created while the preference was off, where no engine was
        // made.
        if(mTts != null) mTts.shutdown();
        super.onDestroyView();
    }

    /**
     * Only the trigger id is passed; the activity is loaded from the Store when the view is
     * created.
     */
    public static FlipBookIntro create(Trigger trigger) {
        FlipBookIntro fragment = new FlipBookIntro();
        Bundle args = new Bundle();
        args.putLong("trigger", trigger.id);
        fragment.setArguments(args);
        return fragment;
    }

    private void initTTS() {
        mTts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The engine uses the device's default locale; the language is set whatever the
                // init status.
                mTts.setLanguage(Locale.getDefault());
            }
        });
    }
}
