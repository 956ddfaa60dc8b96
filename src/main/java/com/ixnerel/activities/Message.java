/*
 * Lets the user type a free text message, stores it as an Event of type "message" and requests a
 * one-off synchronisation before closing. The trigger is loaded from the "trigger" extra, with 0
 * when the extra is absent. The saved event is built without it.
 */
package com.ixnerel.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Event;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.worker.SynchronizeWorker;

import java.util.Date;

public class Message extends AppCompatActivity {

    public BitmapCacher cache = new BitmapCacher(this);

    private int layout_2 = 0;

    public Trigger trigger;
    public Store store;
    public SharedPreferences settings;
    public TextToSpeech mTts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d("BaseActivity", "Got intent trigger:"+ getIntent().getLongExtra("trigger", 0));

        super.onCreate(savedInstanceState);

        store = new Store(this.getBaseContext());

        // Looked up with id 0 when the extra is missing; the result is kept in a public field and
        // not used by the save handler.
        trigger = store.get_trigger(getIntent().getLongExtra("trigger", 0));

        setContentView(R.layout.message);

        Button saveButton = (Button) findViewById(R.id.saveButton);

        final EditText comment = (EditText) findViewById(R.id.comment);

        saveButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Log.d("BaseActivity", "Saving message!");

                // Both timestamps are the moment of saving, and the text comes straight from the
                // comment field, which may be empty.
                Event event = new Event(
                    -1,
                    -1,
                    0,
                    new Date(),
                    new Date(),
                    null,
                    "message",
                    false,
                    comment.getText().toString(),
                    null,
                    0,
                    0
                );

                store.persist(event);

                // request a sync
                WorkManager workManager = WorkManager.getInstance(Message.this);

                // Enqueued as plain work without input data rather than as the unique "sync" work
                // used by Main, so it can run alongside a sync requested there.
                OneTimeWorkRequest loaderRequest =
                            new OneTimeWorkRequest.Builder(SynchronizeWorker.class)
                                .build();

                workManager
                    .enqueue(loaderRequest);

                finish();
            }
        });
    }

    /**
     * Closes the screen without storing anything.
     */
    public void closeDialog(View v) {
        finish();
    }
}
