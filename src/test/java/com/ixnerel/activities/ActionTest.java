/*
 * Drives the assistant screens (SelectAction, the action-type activity screen, Action, Main and
 * ProgramNFCAsAction) through Robolectric, using the test server's data. setUp resets the server,
 * signs Sam in and runs one synchronize work to its end, so the Store holds the synced actions and
 * activities before any screen opens. Screens are opened through open or program, and both record
 * their controllers in MainTest.opened; tearDown's MainTest.closeAll then pauses, stops and
 * destroys them. rows and texts flatten list rows into pipe-joined text for the asserts. tag and
 * program build an NFC tag and a foreground dispatch, so that a tag write can be captured and
 * checked.
 */
package com.ixnerel.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.ixnerel.R;
import com.ixnerel.TestApp;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.fragments.NavigationDrawerFragment;
import com.ixnerel.worker.SynchronizeWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.List;

/** Assistants (actions): picking one, its list, scanned codes and NFC tags, programming a tag. */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {
    /**
     * The Store that signedIn returns. Tests read triggers and actions through it, and
     * withoutActionsBothScreensSaySo deletes the actions from it.
     */
    private Store store;

    @Before
    public void setUp() throws Exception {
        // The server is reset first, so every test syncs the same data whatever earlier tests
        // changed there.
        TestApp.server();
        store = TestApp.signedIn();
        // APPEND keeps any sync already queued under the name "sync" and adds this one after it.
        // With the synchronous executor that workManager installs, the work runs as soon as it is
        // enqueued.
        TestApp.workManager().enqueueUniqueWork("sync", ExistingWorkPolicy.APPEND,
                new OneTimeWorkRequest.Builder(SynchronizeWorker.class).build());
        // Runs the main looper so that whatever the sync posted lands before screens read the
        // Store. The returned work states are not checked.
        TestApp.work("sync");
    }

    @After
    public void tearDown() {
        // Closes the screens opened here through MainTest's shared list, so none of them stays
        // alive into the next test.
        MainTest.closeAll();
    }

    /** Every visible text of the rows of a list. */
    static String rows(ListView list) {
        // Each row is built fresh with getView(i, null, list) rather than taken from the
        // ListView's children, so rows are seen even when the list is not laid out. A null adapter
        // gives an empty string.
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) texts(adapter.getView(i, null, list), out);
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        // A depth-first walk in which each visible TextView appends its text and a '|'. Rows with
        // the texts Shopping and Cooking therefore give "Shopping|Cooking|". Only the view's own
        // visibility is checked, so a visible TextView inside a GONE group is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    private static String message(AlertDialog dialog) {
        // Calling toString on the result throws if the dialog is null or has no message, and that
        // fails the calling test.
        return shadowOf(dialog).getMessage().toString();
    }

    private static String text(int id) {
        return TestApp.app().getString(id);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible. The controller goes into
        // MainTest.opened so that tearDown can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        MainTest.opened.add(controller);
        // Runs what the screen posted to the main looper while it was starting, so its views show
        // that work before the test reads them.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @Test
    public void pickAnActionAndSeeItsList() {
        SelectAction select = open(SelectAction.class, null);
        // noActions stays GONE because setUp's sync filled the Store with actions.
        assertEquals(View.GONE, select.findViewById(R.id.noActions).getVisibility());
        ListView actions = select.findViewById(R.id.actionList);
        assertEquals("Shopping|Cooking|Bedtime|", rows(actions));
        assertNotNull(((ImageView) actions.getAdapter().getView(0, null, actions).findViewById(R.id.rowPicto)).getDrawable());
        // A row built outside the list still carries its click handling. Clicking its description
        // records a start of Main, which getNextStartedActivity then returns.
        actions.getAdapter().getView(0, null, actions).findViewById(R.id.rowDescription).performClick();
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());

        // Main, opened with the recorded intent, shows that action's list. In this mode it hides
        // both the calendar item and the scan item.
        Main main = open(Main.class, intent);
        assertEquals("Shopping", main.getSupportActionBar().getTitle());
        String list = rows(main.findViewById(R.id.activityList));
        assertTrue(list, list.contains("Buy milk"));
        assertFalse(list, list.contains("Take your medicine"));
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.show_calendar).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.scan_code).isVisible());
    }

    @Test
    public void anActionActivityOpensTheActionsOwnList() {
        // Looks for a trigger of today whose activity has the type action. If several match, the
        // last one wins; if none does, trigger stays 0.
        long trigger = 0;
        for (Trigger t : store.get_triggers(new java.util.Date(), true, true, null, null, 0, false))
            if (store.get_activity(t.activity_id).type.equals("action")) trigger = t.id;
        // The action-type activity screen is a different class from Action in this package, which
        // is why the full name is used.
        com.ixnerel.activities.types.Action screen = open(com.ixnerel.activities.types.Action.class,
                new Intent(TestApp.app(), com.ixnerel.activities.types.Action.class).putExtra("trigger", trigger));
        LinearLayout pictograms = screen.findViewById(R.id.actions);
        // There is one pictogram per synced action. The first one leads to the Shopping list that
        // is checked below.
        assertEquals(3, pictograms.getChildCount());
        pictograms.getChildAt(0).findViewById(R.id.rowPicto).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Action.class.getName(), intent.getComponent().getClassName());

        Action action = open(Action.class, intent);
        assertEquals("Shopping", action.getSupportActionBar().getTitle());
        String list = rows(action.findViewById(R.id.activityList));
        assertTrue(list, list.contains("Buy milk"));
        assertFalse(list, list.contains("Choose what to do"));
    }

    /** Scans that code through the menu, as the capture screen returns it. */
    private static void scan(ShadowActivity main, String code) {
        // The menu click asks for a result with IntentIntegrator's request code and records a
        // start of the capture screen. Both queues are emptied here, so later
        // getNextStartedActivity calls see only what the scan result causes.
        main.clickMenuItem(R.id.scan_code);
        ShadowActivity.IntentForResult scan = main.getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(ToolbarCaptureActivity.class.getName(), main.getNextStartedActivity().getComponent().getClassName());
        // receiveResult delivers the result to onActivityResult under the recorded request code.
        // The result intent is shaped like a ZXing scan, with the code in Intents.Scan.RESULT and
        // QR_CODE as the format.
        main.receiveResult(scan.intent, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, code).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
    }

    @Test
    public void aScannedCodeSelectsItsAction() {
        ShadowActivity main = shadowOf(open(Main.class, null));
        // COOK-0002 is the code of the action at row 1, the one programAnNfcTag writes. Main
        // therefore starts itself again with action id 2 and shows no dialog.
        scan(main, "COOK-0002");
        Intent selected = main.getNextStartedActivity();
        assertEquals(Main.class.getName(), selected.getComponent().getClassName());
        assertEquals(2, selected.getLongExtra("action", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An unknown code starts nothing and shows the unrecognized-tag alert instead.
        scan(main, "NO-SUCH-CODE");
        assertNull(main.getNextStartedActivity());
        assertEquals(text(R.string.unregonized_tag), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    private static Intent ndefDiscovered(String code) {
        // Builds the intent a tag would deliver when it holds one MIME record of type text/action,
        // with the code as its UTF-8 payload.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/action")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{
                        new NdefMessage(NdefRecord.createMime("text/action", code.getBytes(UTF_8)))});
        // Resolving through the PackageManager checks that exactly one activity in the manifest
        // takes this intent. That activity's class then becomes the intent's target.
        List<ResolveInfo> found = TestApp.app().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        return intent.setClassName(TestApp.app(), found.get(0).activityInfo.name);
    }

    @Test
    public void anNfcTagSelectsItsAction() {
        // Main, opened from the NFC intent, selects the action whose code is BED-0003, as the
        // Bedtime title shows.
        Main main = open(Main.class, ndefDiscovered("BED-0003"));
        assertEquals("Bedtime", main.getSupportActionBar().getTitle());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Picking Today in the drawer leaves the action. The title is read after a pause and a
        // resume of the last registered controller, which is this Main.
        main.onNavigationDrawerItemSelected(NavigationDrawerFragment.ACTION_TODAY, 0);
        MainTest.opened.get(MainTest.opened.size() - 1).pause().resume();
        assertEquals("Today", main.getSupportActionBar().getTitle().toString());

        // An unknown code on a tag leads to the same alert as an unknown scanned code.
        open(Main.class, ndefDiscovered("NO-SUCH-CODE"));
        assertEquals(text(R.string.unregonized_tag), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** A tag with one NDEF technology; what gets written lands in written[0]. */
    private static Tag tag(boolean writable, NdefMessage[] written) {
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        // The card state chooses read-write or read-only, and this is what separates
        // programAnNfcTag from aReadOnlyTagIsNotWritten.
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // A dynamic proxy implements INfcTag. ndefWrite stores its second argument, the message,
        // in written[0]. Every method that returns boolean gives true, every one that returns int
        // gives 0, and all others give null, so connection and status calls succeed.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("ndefWrite")) written[0] = (NdefMessage) args[1];
                    return method.getReturnType() == boolean.class ? true : method.getReturnType() == int.class ? 0 : null;
                });
        // The technology list and the extras array run in parallel, with one entry each, so NDEF
        // gets the bundle built above.
        Tag tag = new Tag(new byte[]{4, 1, 2, 3}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, service);
        tag.setConnectedTechnology(TagTechnology.NDEF); // what connect() does, which Robolectric's shadow skips
        return tag;
    }

    /** Picks the action at that row and touches the tag, as foreground dispatch delivers it. */
    private static ProgramNFCAsAction program(int row, Tag tag) {
        // Both the shadow adapter and the system feature report NFC, so the screen finds a default
        // adapter and can enable foreground dispatch.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(TestApp.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<ProgramNFCAsAction> controller = Robolectric.buildActivity(ProgramNFCAsAction.class).setup();
        MainTest.opened.add(controller);
        ProgramNFCAsAction screen = controller.get();
        ListView list = screen.findViewById(R.id.actionList);
        // The row index is also passed as the row id. The screen answers the click with the
        // touch-to-write prompt that is checked next.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertEquals(text(R.string.touch_to_write_action), message(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(screen));
        // The screen enabled foreground dispatch for itself during setup's resume.
        assertSame(screen, nfc.getEnabledActivity());
        // Rebuilds what foreground dispatch would deliver: the intent saved in the screen's
        // PendingIntent, with the action TAG_DISCOVERED and the tag as an extra.
        Intent dispatched = new Intent(shadowOf(nfc.getIntent()).getSavedIntent())
                .setAction(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        assertEquals(ProgramNFCAsAction.class.getName(), dispatched.getComponent().getClassName());
        // Hands the intent to the screen's onNewIntent. The write, or the refusal of it, has
        // happened by the time program returns.
        controller.newIntent(dispatched);
        return screen;
    }

    @Test
    public void programAnNfcTag() {
        NdefMessage[] written = new NdefMessage[1];
        // Row 1 is the action whose code is COOK-0002, and that code must land in one text/action
        // MIME record.
        ProgramNFCAsAction screen = program(1, tag(true, written));
        NdefRecord record = written[0].getRecords()[0];
        assertEquals("text/action", record.toMimeType());
        assertEquals("COOK-0002", new String(record.getPayload(), UTF_8));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.tag_successfully_written), message(done));
        // The neutral button of the success dialog finishes the screen. The looper runs so that
        // the effects of the click complete.
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aReadOnlyTagIsNotWritten() {
        NdefMessage[] written = new NdefMessage[1];
        // With a read-only tag the proxy never sees ndefWrite, a toast reports the error, and the
        // write prompt stays the latest dialog.
        ProgramNFCAsAction screen = program(0, tag(false, written));
        assertNull(written[0]);
        assertEquals("Error: tag not writable", ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.touch_to_write_action), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(screen.isFinishing());
        // After a pause and a resume, dispatch was disabled for this screen and the screen is
        // still in write mode, waiting for another tag.
        MainTest.opened.get(MainTest.opened.size() - 1).pause().resume();
        assertSame(screen, shadowOf(NfcAdapter.getDefaultAdapter(screen)).getDisabledActivity());
        assertTrue(screen.mWriteMode);
    }

    @Test
    public void withoutActionsBothScreensSaySo() {
        // Once every action is deleted, SelectAction shows noActions above an empty list.
        // ProgramNFCAsAction shows a missing-actions alert whose button finishes it.
        store.delete_actions();
        SelectAction select = open(SelectAction.class, null);
        assertEquals(View.VISIBLE, select.findViewById(R.id.noActions).getVisibility());
        assertEquals(0, ((ListView) select.findViewById(R.id.actionList)).getAdapter().getCount());

        ProgramNFCAsAction program = open(ProgramNFCAsAction.class, null);
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.missing_actions), message(missing));
        missing.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(program.isFinishing());
    }

    @Test
    public void theSpeakerReadsAnActionOnlyWhenSpeechIsOn() {
        ListView silent = open(SelectAction.class, null).findViewById(R.id.actionList);
        // With the tts preference unset, the speaker of row 1 is GONE.
        assertEquals(View.GONE, silent.getAdapter().getView(1, null, silent).findViewById(R.id.tts).getVisibility());

        // Screens opened after this point read tts as true. The first SelectAction stays open with
        // the state it already had.
        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit().putBoolean("tts", true).commit();
        ListView spoken = open(SelectAction.class, null).findViewById(R.id.actionList);
        View speaker = spoken.getAdapter().getView(1, null, spoken).findViewById(R.id.tts);
        assertEquals(View.VISIBLE, speaker.getVisibility());
        speaker.performClick();
        // The speaker of row 1 speaks Cooking through the last created TextToSpeech.
        assertEquals("Cooking", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        MainTest.closeAll();
        // Closing every screen must shut down that engine.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());

        // The list of one action speaks too, once the voice data check has passed
        Intent intent = new Intent(TestApp.app(), Action.class).putExtra("action", store.get_actions().get(0).id);
        ActivityController<Action> controller = Robolectric.buildActivity(Action.class, intent).setup();
        MainTest.opened.add(controller);
        // Action starts a voice data check for a result. Answering it with CHECK_VOICE_DATA_PASS,
        // then a pause, a resume and an idle, leaves the first row's speaker visible.
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        ListView list = controller.get().findViewById(R.id.activityList);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.tts).getVisibility());
    }
}
