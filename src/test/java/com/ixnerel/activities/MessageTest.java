/*
 * Drives the Message screen under Robolectric: types a text, taps save, then looks through the
 * events the stub server has recorded for one of type message and checks its text and sender.
 */
package com.ixnerel.activities;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.ixnerel.R;
import com.ixnerel.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.ApiServer;

/** Message: nothing starts it; started, it saves the text as a message event and syncs it. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    @Test
    public void sendAMessage() throws Exception {
        // The three TestApp calls run before the screen is built, so the screen opens against the
        // stub server, a work manager and a signed-in person.
        ApiServer server = TestApp.server();
        TestApp.workManager();
        TestApp.signedIn();
        Message screen = Robolectric.buildActivity(Message.class).setup().get();
        ((EditText) screen.findViewById(R.id.comment)).setText("I am at the park");
        screen.findViewById(R.id.saveButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());

        JSONObject sent = null;
        JSONArray events = server.state().getJSONArray("events");
        // The loop keeps overwriting sent, so the last message event wins; if there is none, sent
        // stays null and the next line throws, failing the test.
        for (int i = 0; i < events.length(); i++)
            if (events.getJSONObject(i).getString("type").equals("message")) sent = events.getJSONObject(i);
        assertEquals("I am at the park", sent.getString("message"));
        assertEquals(TestApp.SAM, sent.getLong("person"));
    }
}
