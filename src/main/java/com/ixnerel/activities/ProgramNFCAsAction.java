/*
 * Lets the user pick a stored action and writes that action's code onto an NFC tag as one MIME
 * record of type "text/action". Tapping a list item saves the action and turns on foreground
 * dispatch for tag-discovered intents. onPause and onResume switch dispatch off and back on, while
 * the mWriteMode flag carries the state across them. A tag that is then touched arrives in
 * onNewIntent, which builds the message and hands it to writeTag. writeTag either writes to an
 * NDEF tag after checking that it is writable and large enough, or formats a formatable tag with
 * the message.
 */
package com.ixnerel.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnerel.R;
import com.ixnerel.database.Store;
import com.ixnerel.database.collections.ActionCollection;
import com.ixnerel.database.models.Action;

import java.io.IOException;

public class ProgramNFCAsAction extends AppCompatActivity {

    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;
    private Store store;

    /**
     * True while foreground dispatch should be active; onResume, onPause and onNewIntent all read
     * it.
     */
    boolean mWriteMode = false;

    /**
     * Stays null until a list item is tapped; onNewIntent reads its code.
     */
    private Action action = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_nfc);

        store  = new Store(getBaseContext());
        final ActionCollection actions = store.get_actions();

        // With no actions, OK closes the activity, but cancelling the dialog only turns write mode
        // off and leaves the empty list showing.
        if (actions.size() == 0) {
            new AlertDialog.Builder(ProgramNFCAsAction.this)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ProgramNFCAsAction.this.finish();
                        }
                    })
                    .setMessage(R.string.missing_actions)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            disableTagWriteMode();
                        }
                    })
                    .create()
                    .show();
        }

        ListView actionList = findViewById(R.id.actionList);
        // ArrayAdapter shows each Action through its toString.
        actionList.setAdapter(new ArrayAdapter<Action>(this, android.R.layout.simple_list_item_1, actions));
        actionList.setTextFilterEnabled(true);
        actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                // The action is kept in a field because the tag arrives later through onNewIntent,
                // not in this callback.
                action = actions.get(position);

                enableTagWriteMode();

                // Cancelling this prompt turns dispatch off, so a tag touched afterwards is no
                // longer caught by this activity.
                new AlertDialog.Builder(ProgramNFCAsAction.this)
                        .setMessage(R.string.touch_to_write_action)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                disableTagWriteMode();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter is fetched on every resume, so enableTagWriteMode can only work once the
        // activity has been resumed.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP delivers the tag intent to this running instance through onNewIntent instead
        // of starting a new one, and FLAG_MUTABLE lets the system add the tag extra to the intent.
        mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ProgramNFCAsAction.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        // Write mode left on at the last pause takes up foreground dispatch again.
        if (mWriteMode) {
            enableTagWriteMode();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch may only stay on while resumed; write mode stays set for onResume.
        if (mWriteMode) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    private void enableTagWriteMode() {
        mWriteMode = true;
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter[] mWriteTagFilters = new IntentFilter[] {tagDetected};
        // A null tech list means only the tag-discovered filter decides which tags this activity
        // catches.
        mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mWriteTagFilters, null);
    }

    private void disableTagWriteMode() {
        mWriteMode = false;
        mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
    // Tag writing mode
        String code = action.code;

        // Intents are only acted on while write mode is set and only for discovered tags.
        if (mWriteMode && NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // getBytes uses the platform default charset to encode the action code as the record
            // payload.
            NdefRecord mimeRecord = NdefRecord.createMime("text/action", code.getBytes());

            // On a false result nothing is shown and write mode stays on, so touching another tag
            // tries again.
            if (writeTag(new NdefMessage(new NdefRecord[] {mimeRecord}), detectedTag)) {
                new AlertDialog.Builder(ProgramNFCAsAction.this)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ProgramNFCAsAction.this.finish();
                            }
                        })
                        .setMessage(R.string.tag_successfully_written)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ProgramNFCAsAction.this.finish();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Writes an NdefMessage to a NFC tag
     */
    public boolean writeTag(NdefMessage message, Tag tag) {
        // The serialized size includes the record headers as well as the payload; for example, a
        // 20-byte message on a tag whose maximum is 16 is rejected as too small.
        int size = message.toByteArray().length;
        // Both technologies are closed when their try ends, so the tag is free for later operations.
        try (Ndef ndef = Ndef.get(tag)) {
            if (ndef != null) {
                ndef.connect();
                if (!ndef.isWritable()) {
                    Toast.makeText(getApplicationContext(), "Error: tag not writable",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (ndef.getMaxSize() < size) {
                    Toast.makeText(getApplicationContext(), "Error: tag too small",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                ndef.writeNdefMessage(message);
                return true;
            } else {
                // A tag that is not yet NDEF-formatted is formatted and written in a single step
                // with the same message.
                NdefFormatable format = NdefFormatable.get(tag);
                if (format != null) {
                    try (format) {
                        format.connect();
                        format.format(message);
                        return true;
                    } catch (IOException ex) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }
    }
}
