/*
 * Runs the sign-in screens against the stub server. Login checks the email, then the password.
 * Welcome and Login both scan a code. Register creates an account. SelectClient lists and picks a
 * person. Each screen works on a background thread, so the helpers loop the main looper until a
 * condition holds. A started intent is then fed by hand into a fresh activity, because Robolectric
 * does not launch it.
 */
package com.ixnerel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.ixnerel.R;
import com.ixnerel.TestApp;
import com.ixnerel.database.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = TestApp.server();
    }

    /** Runs the main looper until the background thread of a screen has done its part. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Gives up after 1500 rounds of 20 ms sleep, about 30 s of real time; the last idle and
        // the assert make a timeout fail the test instead of letting it run on.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestApp.app());
    }

    private static Intent next(Activity screen, Class<?> expected) throws InterruptedException {
        // getNextStartedActivity takes the intent off the shadow's queue, so each intent can be
        // read only once.
        until(screen::isFinishing);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The person list SelectClient shows for this intent, once it has loaded. */
    private static ListView personList(SelectClient select) throws InterruptedException {
        ListView list = select.findViewById(R.id.clientList);
        // Waits until there is a row view for every item; this assumes all rows fit on screen,
        // since names reads only child views.
        until(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    /** The alert a screen shows once its background thread has answered (not its progress dialog). */
    private static AlertDialog alert() throws InterruptedException {
        // ProgressDialog is an AlertDialog, so it would match too; skipping it waits for the
        // answer itself.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Login checkedEmail(String email) throws InterruptedException {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.emailAddress)).setText(email);
        login.findViewById(R.id.actionCheckEmail).performClick();
        View section = login.findViewById(R.id.passwordSection);
        // The password section appears only after the email check has answered.
        until(() -> section.getVisibility() == View.VISIBLE);
        return login;
    }

    @Test
    public void loginWithEmailAndPasswordReachesThePersonList() throws Exception {
        Login login = checkedEmail("anna@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("sunflower42");
        login.findViewById(R.id.actionLogin).performClick();

        // The intent Login started becomes the launch intent of a new SelectClient.
        SelectClient select = Robolectric.buildActivity(SelectClient.class, next(login, SelectClient.class)).setup().get();
        ListView list = personList(select);
        assertEquals(List.of("Sam", "Lea"), names(list));
        // The avatars come from the stand-in's image files.
        ImageView avatar = list.getChildAt(0).findViewById(R.id.avatar);
        // Avatars load after the list is drawn, so the test waits for the drawable.
        until(() -> avatar.getDrawable() != null);
    }

    /** A local activity, to see that a failed sign-in keeps what is stored. */
    private static Store storedActivity() throws Exception {
        Store store = new Store(TestApp.app());
        // Stores one activity, so that a count of 1 afterwards shows the failed attempt cleared
        // nothing.
        store.persist(new com.ixnerel.database.models.Activity(0, 0, 1, "task", null, "blue", "Feed the fish", "",
                2, 0, new JSONObject(), false, false));
        return store;
    }

    @Test
    public void wrongPasswordShowsLoginFailed() throws Exception {
        Store store = storedActivity();
        Login login = checkedEmail("anna@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.actionLogin).performClick();

        AlertDialog dialog = alert();
        assertEquals(login.getString(R.string.login_failed), shadowOf(dialog).getMessage().toString());
        assertFalse(login.isFinishing());
        // No token is stored, and the stored activity is still there.
        assertNull(prefs().getString("access_token", null));
        assertEquals(1, store.get_activities().size());
    }

    /** Opens the scanner from Welcome and hands its result back as the capture screen does. */
    private static Welcome scanned(String code) {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.scanCode).performClick();
        // The scan is started for a result; the request code must be the integrator's, or the
        // result would not be matched to the scan.
        ShadowActivity.IntentForResult scan = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(ToolbarCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // The capture screen is built only to check its toolbar title; the result below is handed
        // to Welcome directly.
        ToolbarCaptureActivity capture = Robolectric.buildActivity(ToolbarCaptureActivity.class, scan.intent).setup().get();
        assertEquals(capture.getString(R.string.scan_code_title), capture.getSupportActionBar().getTitle());
        Intent result = new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, code)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        // Delivers the result through onActivityResult with the request code of the intent that
        // was started.
        shadowOf(welcome).receiveResult(scan.intent, Activity.RESULT_OK, result);
        return welcome;
    }

    @Test
    public void loginWithAScannedCode() throws Exception {
        Welcome welcome = scanned(TestApp.QR_TOKEN);
        Intent intent = next(welcome, SelectClient.class);
        assertTrue(intent.getBooleanExtra("is_qr_login", false));
        assertEquals(TestApp.QR_TOKEN, prefs().getString("access_token", null));
        // The progress dialog shown during the login is gone once the next screen starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        SelectClient select = Robolectric.buildActivity(SelectClient.class, intent).setup().get();
        assertEquals(List.of("Sam", "Lea"), names(personList(select)));
    }

    @Test
    public void theLoginScreenScansACodeToo() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.scanQrCode).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, TestApp.QR_TOKEN).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        assertTrue(next(login, SelectClient.class).getBooleanExtra("is_qr_login", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anEmailEditedDuringItsCheckMustBeCheckedAgain() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText email = login.findViewById(R.id.emailAddress);
        email.setText("anna@example.com");
        login.findViewById(R.id.actionCheckEmail).performClick();
        // Changes the email while its check is still running.
        email.setText("someone@example.com");
        until(() -> login.findViewById(R.id.actionCheckEmail).isEnabled());
        // The late answer belongs to the old email, so the password section stays hidden and login
        // stays disabled.
        assertEquals(View.GONE, login.findViewById(R.id.passwordSection).getVisibility());
        assertFalse(login.findViewById(R.id.actionLogin).isEnabled());
    }

    @Test
    public void anUnknownCodeLeadsBackToWelcome() throws Exception {
        Welcome welcome = scanned("QR-UNKNOWN");
        SelectClient select = Robolectric.buildActivity(SelectClient.class, next(welcome, SelectClient.class)).setup().get();

        // SelectClient uses the appcompat AlertDialog, which ShadowAlertDialog does not return, so
        // the test reads the latest dialog of any kind.
        until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(select.getString(R.string.fetch_persons_error_qr_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(select, Welcome.class);
    }

    @Test
    public void choosingAPersonLandsOnThePermissionScreenOrMain() throws Exception {
        // A stored token stands in for a finished QR login, so SelectClient can start without
        // extras.
        prefs().edit().putString("access_token", TestApp.QR_TOKEN).commit();
        SelectClient select = Robolectric.buildActivity(SelectClient.class).setup().get();
        ListView list = personList(select);
        list.performItemClick(list.getChildAt(0), 0, 0);

        // With notification permission missing, picking a person goes to the permission screen
        // first.
        next(select, RequestNotificationPermission.class);
        assertEquals(TestApp.SAM, prefs().getLong("person", 0));
        assertEquals("Sam", new Store(TestApp.app()).get_client(TestApp.SAM).name);
        // The account's token was exchanged for one of the person.
        assertTrue(prefs().getString("access_token", "").startsWith("per-"));

        // With the permissions granted the choice leads straight to Main.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Notification permission and exact alarms are both granted before the second pick goes
        // straight to Main.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        select = Robolectric.buildActivity(SelectClient.class).setup().get();
        list = personList(select);
        list.performItemClick(list.getChildAt(1), 1, 1);
        next(select, Main.class);
        // The second row is person id 2.
        assertEquals(2, prefs().getLong("person", 0));
    }

    @Test
    public void aPersonGoneFromTheServerIsNotChosen() throws Exception {
        prefs().edit().putString("access_token", TestApp.QR_TOKEN).commit();
        SelectClient select = Robolectric.buildActivity(SelectClient.class).setup().get();
        ListView list = personList(select);
        // A carer removed Sam meanwhile
        JSONArray persons = server.state().getJSONArray("persons");
        // Removes from the end backwards, because JSONArray.remove shifts the later entries down.
        for (int i = persons.length() - 1; i >= 0; i--)
            if (persons.getJSONObject(i).getLong("id") == TestApp.SAM) persons.remove(i);
        // The list still shows Sam, but the server no longer knows him when he is picked.
        list.performItemClick(list.getChildAt(0), 0, 0);

        until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertFalse(select.isFinishing());
        // Nothing is stored: no person, and the token is unchanged.
        assertEquals(0, prefs().getLong("person", 0));
        assertEquals(TestApp.QR_TOKEN, prefs().getString("access_token", null));
    }

    private static Register register(String email, String name) {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        ((EditText) register.findViewById(R.id.emailAddress)).setText(email);
        ((EditText) register.findViewById(R.id.name)).setText(name);
        ((EditText) register.findViewById(R.id.password)).setText("tulip7");
        // Clicks register and returns at once, without waiting for any answer.
        register.findViewById(R.id.actionRegister).performClick();
        return register;
    }

    @Test
    public void registerLeadsToTheNewPerson() throws Exception {
        Register register = register("mia@example.com", "Mia");

        SelectClient select = Robolectric.buildActivity(SelectClient.class, next(register, SelectClient.class)).setup().get();
        assertEquals(List.of("Mia"), names(personList(select)));
        // Index 2 is the third account, after the two that were there before.
        assertEquals("tulip7", server.state().getJSONArray("accounts").getJSONObject(2).getString("password"));
    }

    @Test
    public void registerRefusesAnEmailInUseAndEmptyFields() throws Exception {
        Store store = storedActivity();
        Register register = register("anna@example.com", "Anna");
        // The email-in-use answer comes from the server, so the test waits for the alert.
        assertEquals(register.getString(R.string.register_email_invalid),
                shadowOf(alert()).getMessage().toString());
        assertFalse(register.isFinishing());
        assertEquals(1, store.get_activities().size());

        register = register("new@example.com", "");
        // An empty name is refused with no wait, so this alert is shown before any request.
        assertEquals(register.getString(R.string.invalid_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither attempt added an account.
        assertEquals(2, server.state().getJSONArray("accounts").length());
    }
}
