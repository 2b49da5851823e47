/*
 * Drives SessionActivity end to end under Robolectric. Each test types a session name, presses
 * start and checks the intent it fires: the name comes back upper-cased, with a path to a folder
 * of that name under mainPathString. The first test follows that intent into RecordActivity with
 * the shadowed microphone, keeps one clip, then relaunches to find the session listed and its
 * track shown in PlayActivity. setUp empties the sessions folder before each test so the child
 * counts start from zero.
 */
package com.milelia.snipback;

import static com.milelia.snipback.TestHost.sleep;
import static com.milelia.snipback.TestHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The WaveSurface shadow gives every SurfaceView in these tests a surface that can be locked and
 * drawn on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.WaveSurface.class)
public class SessionActivityTest {

    @Before
    public void setUp() {
        File[] sessions = new File(SessionActivity.mainPathString).listFiles();
        if (sessions != null) {
            for (File session : sessions) {
                // Tracks go first because File.delete fails on a non-empty folder; only one level
                // of nesting is cleared.
                for (File track : session.listFiles()) track.delete();
                session.delete();
            }
        }
    }

    private static SessionActivity launch() {
        return Robolectric.buildActivity(SessionActivity.class).setup().get();
    }

    private static Intent start(SessionActivity launcher, String name) {
        ((EditText) launcher.findViewById(R.id.session_name)).setText(name);
        launcher.findViewById(R.id.start_button).performClick();
        // No activity really starts; Robolectric records the intent and this returns it, or null
        // if none was started.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static <T extends Activity> T follow(Class<T> activity, Intent intent) {
        // Fails here if the click targeted another activity, rather than building the wrong one.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void aSessionStartedHereIsListedAndItsTracksOpen() {
        // commit writes synchronously, so the values are in place before the activity below reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("length1", 1).putBoolean("first_time", false).commit();
        TestHost.mic();
        SessionActivity launcher = launch();
        Intent listen = start(launcher, "my set");
        assertEquals("MY SET", listen.getStringExtra("sessionName"));
        assertEquals(new File(SessionActivity.mainPathString, "MY SET").getPath(), listen.getStringExtra("path"));

        RecordActivity record = follow(RecordActivity.class, listen);
        // Recording runs on a real background thread, so waitFor idles the main looper while it
        // polls.
        waitFor(() -> record.isRecording);
        // The shadowed microphone delivers audio at 22050 shorts per second, so this lets about
        // 1.6 s of it arrive.
        sleep(1600);
        record.findViewById(R.id.lenght1_button).performClick();
        // Advances the main looper's clock so posts delayed up to 600 ms run before the dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        record.findViewById(R.id.stop_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonNo).performClick();
        waitFor(record::isFinishing);

        // A fresh launcher reads the folder again, which now holds one session.
        launcher = launch();
        LinearLayout sessions = launcher.findViewById(R.id.sessions);
        assertEquals(1, sessions.getChildCount());
        assertEquals("MY SET", ((Button) sessions.getChildAt(0)).getText().toString());
        sessions.getChildAt(0).performClick();
        PlayActivity tracks = follow(PlayActivity.class, shadowOf(launcher).getNextStartedActivity());
        LinearLayout list = tracks.findViewById(R.id.dynamic);
        assertEquals(1, list.getChildCount());
        assertTrue(((Button) list.getChildAt(0)).getText().toString().startsWith("untitled"));
    }

    @Test
    public void anEmptyNameStartsTheUntitledSession() {
        Intent listen = start(launch(), "");
        assertEquals("UNTITLED", listen.getStringExtra("sessionName"));
        assertEquals(new File(SessionActivity.mainPathString, "UNTITLED").getPath(), listen.getStringExtra("path"));
    }
}
