/*
 * Drives RecordActivity, the listening screen, under Robolectric with the TestHost.WaveSurface
 * shadow, while TestHost.mic() feeds microphone samples at TestHost.level. Each test starts
 * listening into a fresh session folder, takes snips with the length buttons, the rec button or
 * night-mode taps, answers the naming popups, then stops. The tracks found afterwards are checked
 * by name, length in ms and byte count at 22050 Hz, 16-bit. Recording runs on its own thread, so
 * tests sleep in real time and poll with waitFor, and each test's raw recording must be gone
 * before the next begins.
 */
package com.milelia.snipback;

import static com.milelia.snipback.TestHost.sleep;
import static com.milelia.snipback.TestHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.WaveSurface.class)
public class RecordActivityTest {

    private File session;
    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;
    private long started;

    @Before
    public void setUp() {
        // Snip lengths of 1, 2 and 3 seconds keep the sleeps short, and both first-time flags off
        // keep the tutorial from covering the screen.
        prefs().putInt("length1", 1).putInt("length2", 2).putInt("length3", 3)
                .putBoolean("first_time", false).putBoolean("first_time_night", false).commit();
        // Every sample the mic delivers has this value, which track() checks; heard counts
        // delivered samples from zero.
        TestHost.level = 1234;
        TestHost.heard = 0;
        TestHost.mic();
        // Only named here; the activity is handed this path and writes into it.
        session = new File(SessionActivity.mainPathString, "REC" + System.nanoTime());
    }

    @After
    public void tearDown() {
        // A test that never started has nothing to close.
        if (activity == null) return;
        // Tests that stop listening finish the activity themselves; the others are destroyed here,
        // which also ends listening.
        if (!activity.isFinishing()) controller.destroy();
        // the app's statics name the raw file: the next test starts once this one's is trimmed
        waitFor(() -> !rawFileLeft());
    }

    private static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private void start() {
        // Taken before launch so every track's end time can be bounded from below.
        started = System.currentTimeMillis();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
                .putExtra("path", session.getPath()).putExtra("sessionName", "REC");
        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        activity = controller.get();
        // Listening starts asynchronously, so snip timings are measured from the moment
        // isRecording turns true.
        waitFor(() -> activity.isRecording);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock, running tasks posted with delays up to ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Answers the name popup that a snip opens after its delay. */
    private static void name(String name) {
        // Moves the clock past the popup's delay before fetching the dialog.
        idle(600);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.track_name)).setText(name);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        // Runs the work the OK click posts.
        idle(0);
    }

    private static void answer(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle(0);
    }

    /** The one track named title: <end ms>_<length ms>_<title>_22050.pcm, all of it the mic's samples. */
    private long[] track(String title) throws IOException {
        // Group 1 is the end time, group 2 the length in ms; the rate is always 22050 here.
        Pattern name = Pattern.compile("(\\d+)_(\\d+)_" + title + "_22050\\.pcm");
        File found = null;
        for (File file : session.listFiles()) {
            if (name.matcher(file.getName()).matches()) {
                // A second match fails, so each title within a test must be unique.
                assertNull("two tracks named " + title, found);
                found = file;
            }
        }
        assertNotNull("no track named " + title + " in " + String.join(", ", session.list()), found);
        Matcher m = name.matcher(found.getName());
        assertTrue(m.matches());
        long end = Long.parseLong(m.group(1)), length = Long.parseLong(m.group(2));
        // The end time must fall between launch and now, so it is a real wall-clock time.
        assertTrue("end " + end, end >= started && end <= System.currentTimeMillis());
        // ByteBuffer reads big-endian by default; each 16-bit value must equal the mic level, so
        // no other data is in the track.
        ByteBuffer samples = ByteBuffer.wrap(Files.readAllBytes(found.toPath()));
        assertTrue(samples.limit() > 0);
        while (samples.hasRemaining()) assertEquals(TestHost.level, samples.getShort());
        // Returns {length in ms from the name, size in bytes}.
        return new long[] {length, samples.limit()};
    }

    /** TrimAudio floors a snip's start and end apart: its bytes may be one sample off. */
    private void assertSnip(String title, long seconds) throws IOException {
        long[] snip = track(title);
        assertEquals(seconds * 1000, snip[0]);
        // 22050 samples a second at 2 bytes each with one sample of slack: a 1-second snip is
        // 44100 ± 2 bytes.
        assertEquals(seconds * 22050 * 2, snip[1], 2);
    }

    /** The raw recording that listening writes, or null once trimming has removed it. */
    private File rawFile() {
        // Matched by name so snips in the same folder are never taken for it.
        File[] raw = session.listFiles((dir, file) -> file.matches("SnipBackRawAudio\\d+\\.pcm"));
        return raw.length == 0 ? null : raw[0];
    }

    private boolean rawFileLeft() {
        return rawFile() != null;
    }

    @Test
    public void startListens() {
        // 300 seconds on the third button shows the label switching units: 300 s reads as 5
        // minutes.
        prefs().putInt("length3", 300).commit();
        start();
        assertTrue(rawFileLeft());
        // The raw file exists from the start and grows once samples arrive.
        waitFor(() -> rawFile().length() > 0);
        // Listening posts its notification with id 0.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("SnipBack is listening", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("1\nseconds", ((Button) view(R.id.lenght1_button)).getText().toString());
        assertEquals("2\nseconds", ((Button) view(R.id.lenght2_button)).getText().toString());
        assertEquals("5\nminutes", ((Button) view(R.id.lenght3_button)).getText().toString());
        assertEquals("REC", ((Button) view(R.id.header_text)).getText().toString());
    }

    @Test
    public void snipsAreCutOnStopListening() throws IOException {
        start();
        // 2.6 s of listening so the 2-second snip below has enough audio behind it.
        sleep(2600);
        view(R.id.lenght1_button).performClick();
        // Names are upper-cased in the file name: "first take" becomes FIRST TAKE.
        name("first take");
        view(R.id.lenght2_button).performClick();
        // An empty name gives the title untitled, in lower case as the file name shows.
        name("");
        view(R.id.stop_button).performClick();
        // No discards the whole recording, keeping only snips, and the activity then finishes.
        answer(R.id.dialogButtonNo);
        waitFor(activity::isFinishing);

        assertSnip("FIRST TAKE", 1);
        assertSnip("untitled", 2);
        // The raw recording is deleted once the snips are cut, and the notification is removed.
        assertFalse(rawFileLeft());
        assertNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
        // Stopping opens the tracks screen for the same session.
        Intent tracks = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), tracks.getComponent().getClassName());
        assertEquals(session.getPath(), tracks.getStringExtra("path"));
        assertEquals("REC", tracks.getStringExtra("sessionName"));
    }

    @Test
    public void wholeRecordingIsKeptOnStopListening() throws IOException {
        start();
        sleep(1600);
        view(R.id.lenght1_button).performClick();
        name("snip");
        view(R.id.stop_button).performClick();
        // Stop first asks whether to keep the whole recording.
        assertEquals(activity.getString(R.string.keep_rec), ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.text_button)).getText().toString());
        answer(R.id.dialogButtonYes);
        // Yes brings a second naming popup, for the whole recording.
        name("whole");
        waitFor(activity::isFinishing);

        assertSnip("SNIP", 1);
        long[] whole = track("WHOLE");
        // The whole track spans launch to about now, within a second.
        assertEquals(System.currentTimeMillis() - started, whole[0], 1000);
        // 44.1 bytes per ms (22050 * 2 / 1000); the 44100-byte slack is one second of audio.
        assertEquals(whole[0] * 44.1, whole[1], 44100);
        assertEquals(PlayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksToKeepTheWholeRecordingThenCloses() throws IOException {
        start();
        sleep(1600);
        view(R.id.lenght1_button).performClick();
        name("snip");
        // Back asks the same question the stop button does.
        activity.onBackPressed();
        answer(R.id.dialogButtonYes);
        name("whole");
        waitFor(activity::isFinishing);

        assertSnip("SNIP", 1);
        // named from the time Back was pressed: a real date and length
        assertEquals(System.currentTimeMillis() - started, track("WHOLE")[0], 1000);
        assertFalse(rawFileLeft());
        // Unlike stop, Back closes without opening the tracks screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void trimmingReadsEverySampleHeard() {
        start();
        sleep(1100);
        view(R.id.stop_button).performClick();
        answer(R.id.dialogButtonNo);
        // the main thread stays still: the recorder ends its last read and trimming runs alone
        File raw = rawFile();
        // Polls the file size for up to 20 s with plain sleeps, never idling the looper.
        long end = System.currentTimeMillis() + 20000;
        while (raw.length() < 2 * TestHost.heard && System.currentTimeMillis() < end) sleep(20);
        // Each heard sample is 2 bytes, so 22050 heard samples must leave 44100 bytes.
        assertEquals(2 * TestHost.heard, raw.length());
    }

    @Test
    public void questionCancelledThenLeavingStillCutsTheSnips() throws IOException {
        start();
        sleep(1600);
        view(R.id.lenght1_button).performClick();
        name("kept");
        // a touch outside the question cancels it, and listening goes on
        view(R.id.stop_button).performClick();
        // Cancelling the stop question keeps listening.
        ShadowDialog.getLatestDialog().cancel();
        activity.onBackPressed();
        // Cancelling Back's question likewise leaves the activity open.
        ShadowDialog.getLatestDialog().cancel();
        idle(0);
        assertFalse(activity.isFinishing());
        // Destroying without an answer must still cut pending snips and remove the raw file.
        controller.destroy();
        waitFor(() -> !rawFileLeft());
        assertSnip("KEPT", 1);
    }

    @Test
    public void snipOfWholeBlocksKeepsItsLastBlock() throws IOException {
        start();
        sleep(1600);
        view(R.id.lenght1_button).performClick();
        name("blocks");
        // pin[0] is used below as the snip's end in ms.
        long[] pin = ReflectionHelpers.getField(activity, "pin");
        // the snip's bytes as TrimAudio counts them from its pin, copied in two whole blocks
        int bytes = ((int) (pin[0] / 1000f * 22050) - (int) ((pin[0] - 1000) / 1000f * 22050)) * 2;
        // Half the snip's bytes as the block size makes the copy exactly two full blocks with no
        // remainder.
        activity.maxSize = bytes / 2;
        view(R.id.stop_button).performClick();
        answer(R.id.dialogButtonNo);
        waitFor(activity::isFinishing);

        // The whole snip must arrive, its second block included.
        assertEquals(bytes, track("BLOCKS")[1]);
    }

    @Test
    public void recButtonRecordsATrackOfItsOwn() throws IOException {
        start();
        ImageButton rec = (ImageButton) view(R.id.rec_button);
        // The off icon shows before anything is recorded.
        assertEquals(R.drawable.mic_off, shadowOf(rec.getBackground()).getCreatedFromResId());
        // each tap lands while the recorder waits on a read, whose samples go to the track once
        // it returns: the reads under way at the two taps are the first in and the first out
        long from = TestHost.nextRead(), on = System.currentTimeMillis();
        rec.performClick();
        assertEquals(R.drawable.mic_on, shadowOf(rec.getBackground()).getCreatedFromResId());
        sleep(1100);
        long to = TestHost.nextRead(), off = System.currentTimeMillis();
        rec.performClick();
        assertEquals(R.drawable.mic_off, shadowOf(rec.getBackground()).getCreatedFromResId());
        // The popup gives whole seconds: about 1.1 s of recording reads as 1.
        assertEquals("You saved the last 1 seconds\nGive it a title", ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.text_button)).getText().toString());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.track_name)).setText("mine");
        answer(R.id.dialogButtonOK);

        long[] mine = track("MINE");
        // Length in ms follows the wall-clock time between the taps, within 100 ms.
        assertEquals(off - on, mine[0], 100);
        // Bytes follow the samples read between the two marks, 2 per sample.
        assertEquals(2 * (to - from), mine[1]);
    }

    private void tap(int times) {
        View full = view(R.id.fullView);
        for (int i = 0; i < times; i++) {
            // A DOWN then an UP at the same point: a plain tap on the full-screen view.
            full.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            full.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // A second of idle time after each burst keeps bursts apart; each is expected to make one
        // snip.
        idle(1000);
    }

    @Test
    public void nightModeSnipsByTaps() throws IOException {
        start();
        // 4.6 s of listening covers the longest, 3-second, night snip.
        sleep(4600);
        view(R.id.night_button).performClick();
        // Night mode hides the controls and the wave, leaving the full view to take taps.
        for (int id : new int[] {R.id.lenght1_button, R.id.rec_button, R.id.stop_button, R.id.sv, R.id.night_button}) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
        tap(1);
        tap(2);
        // One, two and three taps; the checks below expect snips of 1, 2 and 3 seconds.
        tap(3);
        // a long press returns to day mode, and so does Back
        view(R.id.fullView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(1000);
        assertEquals(View.VISIBLE, view(R.id.stop_button).getVisibility());
        // The UP ends the press; night mode is entered again to try Back.
        view(R.id.fullView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        view(R.id.night_button).performClick();
        activity.onBackPressed();
        // Back in night mode returns to day mode instead of closing.
        assertEquals(View.VISIBLE, view(R.id.lenght1_button).getVisibility());
        assertFalse(activity.isFinishing());

        view(R.id.stop_button).performClick();
        answer(R.id.dialogButtonNo);
        waitFor(activity::isFinishing);
        // Every night snip carries the title NIGHT MODE.
        String[] names = session.list((dir, file) -> file.contains("_NIGHT MODE_"));
        assertEquals(3, names.length);
        for (String file : names) {
            long length = Long.parseLong(file.split("_")[1]);
            assertTrue(file, length == 1000 || length == 2000 || length == 3000);
            // 44.1 bytes per ms, within one sample.
            assertEquals(length * 44.1, new File(session, file).length(), 2);
        }
    }

    private void swipe(ViewFlipper flip, int dx) {
        // DOWN at x = 160 then MOVE by dx: negative dx goes to the next page, positive to the
        // previous.
        flip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 10, 0));
        flip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 160 + dx, 10, 0));
    }

    @Test
    public void tutorialPagesWithinItsSet() {
        // Both flags on, so the tutorial opens at start and again at the first night mode.
        prefs().putBoolean("first_time", true).putBoolean("first_time_night", true).commit();
        start();
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        ViewFlipper flip = tutorial.findViewById(R.id.viewFlipper1);
        TextView instructions = tutorial.findViewById(R.id.instructions_button);
        assertEquals(activity.getString(R.string.instr_0), instructions.getText().toString());
        // Close is hidden on the first page.
        assertEquals(View.GONE, tutorial.findViewById(R.id.close_button).getVisibility());
        swipe(flip, 100);
        // A backward swipe on the first page stays on page 0.
        assertEquals(0, flip.getDisplayedChild());
        // Four forward swipes from page 0 stop at page 3, the day set's last.
        for (int page = 1; page <= 4; page++) swipe(flip, -100);
        assertEquals(3, flip.getDisplayedChild());
        // The second flipper follows the first.
        assertEquals(3, ((ViewFlipper) tutorial.findViewById(R.id.viewFlipper2)).getDisplayedChild());
        assertEquals(activity.getString(R.string.instr_3), instructions.getText().toString());
        tutorial.findViewById(R.id.close_button).performClick();
        idle(0);
        assertFalse(tutorial.isShowing());
        // Closing clears first_time, so later launches skip the day tutorial.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("first_time", true));

        // the night set, on the first night
        view(R.id.night_button).performClick();
        tutorial = ShadowDialog.getLatestDialog();
        flip = tutorial.findViewById(R.id.viewFlipper1);
        // The night set runs from page 4 to page 6, and swipes stay inside it.
        assertEquals(4, flip.getDisplayedChild());
        swipe(flip, 100);
        assertEquals(4, flip.getDisplayedChild());
        for (int page = 5; page <= 7; page++) swipe(flip, -100);
        assertEquals(6, flip.getDisplayedChild());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.close_button).getVisibility());
        tutorial.findViewById(R.id.close_button).performClick();
        idle(0);
        // Closing clears first_time_night too.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("first_time_night", true));
    }

    @Test
    public void waveFollowsTheMicAndMarksSnips() {
        // A quiet level first, then a loud one, so bars of both show in the wave.
        TestHost.level = 500;
        start();
        sleep(3200);
        TestHost.level = 8000;
        sleep(3200);
        // wave holds one value per bar, the newest at index 99.
        float[] wave = ReflectionHelpers.getField(activity, "wave");
        assertTrue("loud bar " + wave[99], wave[99] > 5000);
        float quiet = Float.MAX_VALUE;
        // Empty bars are skipped; the quietest drawn bar in 90..98 must reflect the 500 level.
        for (int i = 90; i < 99; i++) if (wave[i] > 0) quiet = Math.min(quiet, wave[i]);
        assertTrue("quiet bar " + quiet, quiet < 600);

        view(R.id.lenght2_button).performClick();
        int[] start = ReflectionHelpers.getField(activity, "ind_start");
        int[] stop = ReflectionHelpers.getField(activity, "ind_stop");
        // 2 s back at one bar per 0.6 s, from the newest bar, which may scroll once before this read
        assertTrue("stop " + stop[0], stop[0] >= 98);
        // 2 / 0.6 = 3.33 bars, so the marks stand 3 bars apart.
        assertEquals(3, stop[0] - start[0]);
        name("wave");
        // 2.2 s more lets new bars push the marks left.
        sleep(2200);
        idle(100);
        start = ReflectionHelpers.getField(activity, "ind_start");
        stop = ReflectionHelpers.getField(activity, "ind_stop");
        assertTrue("scrolled " + stop[0], stop[0] < 99);
        // The marks scroll with the wave yet keep their 3-bar span.
        assertEquals(3, stop[0] - start[0]);
    }
}
