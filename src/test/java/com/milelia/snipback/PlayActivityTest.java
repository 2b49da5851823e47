/*
 * Drives PlayActivity, the list of a session's recorded tracks, under Robolectric with a fresh
 * session folder for each test. Each test writes raw tracks with track(), opens the screen with
 * the session's path and name, then works its rows, popup menus and dialogs through Robolectric's
 * shadows, idling the main looper after each answer. Played audio reaches the TestHost.Speaker
 * shadow, whose played list the tests read as the samples sent out; they lock on that list to read
 * or clear it and poll it with waitFor while playback goes on. SessionActivity's static ad flags
 * are reset around each test.
 */
package com.milelia.snipback;

import static com.milelia.snipback.TestHost.sleep;
import static com.milelia.snipback.TestHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.Speaker.class)
public class PlayActivityTest {

    /**
     * A fixed start time in epoch milliseconds for track names; other times are derived from it,
     * so names and the dates shown on rows are predictable.
     */
    private static final long TIME = 1797000000000L;
    private File session;
    private PlayActivity activity;

    @Before
    public void setUp() {
        // The nanoTime suffix gives every test its own folder under the app's main path, so tracks
        // left by an earlier test never show up as rows.
        session = new File(SessionActivity.mainPathString, "PLAY" + System.nanoTime());
        session.mkdirs();
        // These statics outlive a single test inside the JVM, so show_ads goes back to its
        // declared default and no interstitial is left due at opening.
        SessionActivity.show_ads = true;
        SessionActivity.timeToShowADS = false;
        // Locked the same way played() locks it, so a clear never overlaps a copy.
        synchronized (TestHost.Speaker.played) {
            TestHost.Speaker.played.clear();
        }
    }

    @After
    public void tearDown() {
        SessionActivity.show_ads = true;
        // Stops playback that is still running when a test ends, such as the resumed track in
        // pauseKeepsTheOffsetAndSeekMovesIt.
        if (activity != null) activity.stopPlaying();
        // Passing null restores the JVM's default zone after playsATrackToItsEnd switches it.
        TimeZone.setDefault(null);
    }

    /** A track file as the listening screen names it, of big-endian 16-bit samples. */
    private File track(long time, long length, String title, int frequency, short[] samples) throws IOException {
        // The fields are start time, length in ms, title and sample rate: (TIME, 5000, "OLD",
        // 44100) names the file TIME_5000_OLD_44100.pcm, the form the rename test expects to be
        // kept.
        File file = new File(session, time + "_" + length + "_" + title + "_" + frequency + ".pcm");
        // DataOutputStream writes each short high byte first, so n samples make 2n bytes: 768
        // samples give the 1536 bytes shown as 1.5 kB.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (short sample : samples) out.writeShort(sample);
        }
        return file;
    }

    private static short[] ramp(int count) {
        short[] samples = new short[count];
        // Sample i holds i cast to short, so each played sample shows its own position; past 32767
        // the value wraps, which is why tests compare as shorts.
        for (int i = 0; i < count; i++) samples[i] = (short) i;
        return samples;
    }

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
                .putExtra("path", session.getPath()).putExtra("sessionName", "PLAY");
        // setup() runs create, start and resume, so the rows exist before the test reads them.
        activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    private View row(int index) {
        return ((LinearLayout) activity.findViewById(R.id.dynamic)).getChildAt(index);
    }

    private int rows() {
        return ((LinearLayout) activity.findViewById(R.id.dynamic)).getChildCount();
    }

    private static void idle() {
        // Runs the main looper's pending tasks now, such as the work a dialog button posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long press on a row, then an item of its popup menu. */
    private void menu(int index, int item) {
        row(index).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never tapped on screen; its listener is called directly with the menu item,
        // as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void answer(int button) {
        dialog().findViewById(button).performClick();
        idle();
    }

    private static void rename(String name) {
        ((EditText) dialog().findViewById(R.id.track_name)).setText(name);
        answer(R.id.dialogButtonOK);
    }

    private static List<Short> played() {
        synchronized (TestHost.Speaker.played) {
            return new ArrayList<>(TestHost.Speaker.played);
        }
    }

    private static int drawable(View view) {
        // The resource id the background drawable was loaded from, which tells the play icon from
        // the pause icon.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void listShowsTracksOldestFirst() throws IOException {
        // File modification time, not the time in the name, decides order: TAKE ONE's name is
        // older but its file is set later, so SECOND must be row 0.
        track(TIME, 65000, "TAKE ONE", 44100, new short[768]).setLastModified(2000000L);
        track(TIME + 100000, 5400, "SECOND", 22050, new short[10]).setLastModified(1000000L);
        // None of these may become a row: the raw recording's name, a file that is not .pcm, and a
        // .pcm name with two fields instead of four.
        for (String other : new String[] {"SnipBackRawAudio123.pcm", "notes.txt", "1_2.pcm"}) new File(session, other).createNewFile();
        open();

        assertEquals("Your tracks in PLAY", ((Button) activity.findViewById(R.id.header_text)).getText().toString());
        assertEquals(2, rows());
        // Formatted in the default zone and upper-cased, matching how a row is expected to show
        // its start time.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd - HH:mm");
        String second = ((Button) row(0)).getText().toString();
        assertTrue(second, second.startsWith("SECOND"));
        // 5400 ms shows as 5 seconds and 10 samples as 20 B.
        assertTrue(second, second.contains(format.format(new Date(TIME + 100000)).toUpperCase() + " - 5 seconds - 20 B"));
        String take = ((Button) row(1)).getText().toString();
        assertTrue(take, take.startsWith("TAKE ONE"));
        // 65000 ms shows as 1 minutes, and 768 samples, 1536 bytes, as 1.5 kB since 1536 / 1024 =
        // 1.5.
        assertTrue(take, take.contains(format.format(new Date(TIME)).toUpperCase() + " - 1 minutes - 1.5 kB"));
    }

    @Test
    public void playsATrackToItsEnd() throws IOException {
        // a half-hour offset from UTC: elapsed times still start at 00:00
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // 22050 samples at 22050 Hz make exactly one second, so the time button must end at 00:01.
        track(TIME, 1000, "RAMP", 22050, ramp(22050));
        open();
        row(0).performClick();
        SeekBar seekBar = dialog().findViewById(R.id.seekBar);
        // Clicking a row opens the player dialog and starts playing at once, so the button already
        // shows pause.
        assertEquals(R.drawable.pause, drawable(dialog().findViewById(R.id.play_button)));
        // Playback runs off the main thread; waitFor polls until the seek bar reaches its end.
        waitFor(() -> seekBar.getProgress() == 100);

        assertEquals(R.drawable.play, drawable(dialog().findViewById(R.id.play_button)));
        assertEquals("00:01", ((Button) dialog().findViewById(R.id.time_button)).getText().toString());
        List<Short> played = played();
        // More than 20000 of the 22050 samples must arrive, and the loop checks they came in order
        // from the first, none skipped or repeated.
        assertTrue("played " + played.size(), played.size() > 20000);
        for (int i = 0; i < played.size(); i++) assertEquals((short) i, (short) played.get(i));

        // playing again lets the track played before go, not only stops it
        AudioTrack first = activity.audioTrack;
        dialog().findViewById(R.id.play_button).performClick();
        // The earlier AudioTrack must be released, not only stopped: a released track reports
        // STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
    }

    @Test
    public void pauseKeepsTheOffsetAndSeekMovesIt() throws IOException {
        // 44100 samples at 22050 Hz make a two-second track, so each seek-bar percent is 20 ms.
        track(TIME, 2000, "RAMP", 22050, ramp(44100));
        open();
        row(0).performClick();
        ImageButton play = dialog().findViewById(R.id.play_button);
        sleep(500);
        // Half a second of playback, then the pause click.
        play.performClick();
        assertEquals(R.drawable.play, drawable(play));
        sleep(100);
        int pausedAt = played().size();
        // The kept offset must match what was played: 11025 samples give 11025 * 1000 / 22050 =
        // 500 ms, within 100 ms.
        assertEquals(pausedAt * 1000 / 22050, activity.offset_ms, 100);

        SeekBar seekBar = dialog().findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The seek is done as a drag: start tracking, move, stop, in the order a touch would give.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(75);
        listener.onStopTrackingTouch(seekBar);
        // 75 percent of the 2000 ms track.
        assertEquals(1500, activity.offset_ms);
        TestHost.Speaker.played.clear();
        play.performClick();
        assertEquals(R.drawable.pause, drawable(play));
        waitFor(() -> !played().isEmpty());
        // Resuming begins at 1500 ms * 22050 / 1000 = 33075; the ramp stored that index cast to
        // short, so both sides are cast alike.
        assertEquals((short) 33075, (short) played().get(0));
    }

    @Test
    public void noiseButtonSmoothsTheSound() throws IOException {
        // Half a second at a constant level of 1000.
        short[] steady = new short[11025];
        java.util.Arrays.fill(steady, (short) 1000);
        track(TIME, 500, "STEADY", 22050, steady);
        open();
        row(0).performClick();
        Button noise = dialog().findViewById(R.id.noise_red_button);
        SeekBar seekBar = dialog().findViewById(R.id.seekBar);
        waitFor(() -> seekBar.getProgress() == 100);
        // With noise reduction off, the first sample reaches the speaker unchanged.
        assertEquals((short) 1000, (short) played().get(0));

        noise.performClick();
        assertEquals(activity.getString(R.string.noise_reduction_on), noise.getText().toString());
        TestHost.Speaker.played.clear();
        dialog().findViewById(R.id.play_button).performClick();
        // 9000 smoothed samples are enough for the output to climb above 990, as checked below.
        waitFor(() -> played().size() > 9000);
        List<Short> played = played();
        // a one-pole low-pass: 0.133 of the first sample, rising to the level
        assertEquals(132, (int) played.get(0));
        assertTrue(played.get(1) > played.get(0) && played.get(played.size() - 1) > 990);
        // A second click switches the filter off again and the label follows.
        noise.performClick();
        assertEquals(activity.getString(R.string.noise_reduction_off), noise.getText().toString());
    }

    @Test
    public void renameKeepsTimeLengthAndRate() throws IOException {
        File old = track(TIME, 5000, "OLD", 44100, new short[10]);
        open();
        menu(0, R.id.actionRename);
        rename("new one");
        assertFalse(old.exists());
        // The title is upper-cased while the time, length and rate fields carry over from the old
        // name.
        File renamed = new File(session, TIME + "_5000_NEW ONE_44100.pcm");
        assertTrue(renamed.exists());
        assertTrue(((Button) row(0)).getText().toString().startsWith("NEW ONE"));

        menu(0, R.id.actionRename);
        // An empty name changes nothing: the folder still holds only the renamed file.
        rename("");
        assertArrayEquals(new String[] {renamed.getName()}, session.list());
    }

    @Test
    public void deletesOneTrackOrTheSelectedOnes() throws IOException {
        File[] tracks = new File[4];
        for (int i = 0; i < 4; i++) {
            tracks[i] = track(TIME + i, 1000, "T" + i, 22050, new short[10]);
            // Increasing modification times keep the rows in T0..T3 order, so the row indexes
            // below map to known tracks.
            tracks[i].setLastModified(1000000L * (i + 1));
        }
        open();
        menu(0, R.id.actionDelete);
        // A single delete names the track in its question.
        assertEquals("Delete T0 ?", ((Button) dialog().findViewById(R.id.text_button)).getText().toString());
        answer(R.id.dialogButtonYes);
        assertFalse(tracks[0].exists());
        assertEquals(3, rows());

        // Multi-delete turns the list into selection mode, marked by rows at the transparent
        // alpha.
        menu(0, R.id.actionDeleteMulti);
        assertEquals(PlayActivity.TRANSPARENT_COLOR, row(0).getAlpha(), 0);
        row(0).performClick();
        // With T0 gone the rows are T1, T2, T3: rows 0 and 2 select T1 and T3, leaving T2.
        row(2).performClick();
        // In selection mode the session button asks to delete the selected tracks and counts them
        // in its question.
        activity.findViewById(R.id.session_button).performClick();
        assertEquals("Delete 2 ?", ((Button) dialog().findViewById(R.id.text_button)).getText().toString());
        answer(R.id.dialogButtonYes);
        assertFalse(tracks[1].exists());
        assertTrue(tracks[2].exists());
        assertFalse(tracks[3].exists());
        assertEquals(1, rows());
        // After the delete, selection mode ends: the remaining row is back at full alpha and the
        // session button shows its own label.
        assertEquals(PlayActivity.VISIBLE_COLOR, row(0).getAlpha(), 0);
        assertEquals(activity.getString(R.string.back_to_sessions), ((Button) activity.findViewById(R.id.session_button)).getText().toString());
    }

    @Test
    public void exportsAWave() throws IOException {
        // more than one 1,024,000-byte chunk, so the remainder is copied too
        short[] samples = new short[512500];
        // i * 7 cast to short wraps past 32767, so samples take negative values and both bytes of
        // each vary, which exposes any byte-order slip.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (i * 7);
        track(TIME, 23243, "EXPORTED", 22050, samples);
        open();
        menu(0, R.id.actionExport);

        // The export goes to a shared folder under external storage, named after the title, and a
        // toast shows that folder.
        File wav = new File(Environment.getExternalStorageDirectory(), "SnipBack_shared_files/EXPORTED.wav");
        assertEquals(wav.getParent(), ShadowToast.getTextOfLatestToast());
        // WAV fields are little-endian while the track was written big-endian, so the loop below
        // checks that every sample was byte-swapped.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 512500 samples * 2 = 1025000 data bytes after the 44-byte header.
        assertEquals(44 + 1025000, bytes.limit());
        assertEquals("RIFF", new String(bytes.array(), 0, 4));
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
        assertEquals(36 + 1025000, bytes.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes.array(), 8, 8));
        // A 16-byte fmt chunk: format 1 (PCM), 1 channel, the track's 22050 Hz, byte rate 22050 *
        // 2 = 44100, block align 2, 16 bits per sample.
        assertEquals(16, bytes.getInt(16));
        assertEquals(1, bytes.getShort(20));
        assertEquals(1, bytes.getShort(22));
        assertEquals(22050, bytes.getInt(24));
        assertEquals(44100, bytes.getInt(28));
        assertEquals(2, bytes.getShort(32));
        assertEquals(16, bytes.getShort(34));
        assertEquals("data", new String(bytes.array(), 36, 4));
        // The data chunk size is the sample bytes alone.
        assertEquals(1025000, bytes.getInt(40));
        for (int i = 0; i < samples.length; i++) assertEquals(samples[i], bytes.getShort(44 + 2 * i));
    }

    @Test
    public void sharesTheExportedWave() throws IOException {
        track(TIME, 1000, "SHARED", 22050, ramp(100));
        open();
        menu(0, R.id.actionShare);
        // Sharing opens a chooser around an ACTION_SEND intent rather than sending directly.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        File wav = new File(Environment.getExternalStorageDirectory(), "SnipBack_shared_files/SHARED.wav");
        assertEquals(Uri.fromFile(wav), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // 100 samples give 200 data bytes plus the 44-byte header: the wave is exported before it
        // is shared.
        assertEquals(244, wav.length());
    }

    @Test
    public void buttonsLeadBackOrCancelEditMode() throws IOException {
        track(TIME, 1000, "ONE", 22050, new short[10]);
        open();
        // Outside selection mode, Back leads to the listening screen for the same session and
        // finishes this one.
        activity.findViewById(R.id.back_button).performClick();
        Intent listening = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), listening.getComponent().getClassName());
        assertEquals(session.getPath(), listening.getStringExtra("path"));
        assertEquals("PLAY", listening.getStringExtra("sessionName"));
        assertTrue(activity.isFinishing());

        open();
        // The sessions button returns to the start screen and marks an interstitial as due.
        activity.findViewById(R.id.session_button).performClick();
        assertEquals(SessionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SessionActivity.timeToShowADS);

        open();
        // In selection mode, Back only leaves that mode: nothing starts, the activity stays, rows
        // regain full alpha and the button its restart label.
        menu(0, R.id.actionDeleteMulti);
        activity.findViewById(R.id.back_button).performClick();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(PlayActivity.VISIBLE_COLOR, row(0).getAlpha(), 0);
        assertEquals(activity.getString(R.string.restart_listening), ((Button) activity.findViewById(R.id.back_button)).getText().toString());
    }

    @Test
    public void asksForARatingAtTheFifthOpeningAndAgainFiveLater() {
        // Openings are counted across activity instances within one test, and the rating question
        // must appear only at the 5th and 10th.
        for (int opening = 1; opening <= 12; opening++) {
            int shown = ShadowDialog.getShownDialogs().size();
            open();
            boolean asked = ShadowDialog.getShownDialogs().size() > shown;
            assertEquals("opening " + opening, opening == 5 || opening == 10, asked);
            // No at the fifth opening still lets the question come back five openings later.
            if (opening == 5) answer(R.id.dialogButtonNo);
            if (opening == 10) {
                // Yes opens the app's store page through a market URI for its package.
                answer(R.id.dialogButtonYes);
                Intent store = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("market://details?id=com.milelia.snipback", store.getDataString());
            }
        }
    }

    @Test
    public void showsTheBannerAndTheDueInterstitialOnce() {
        // Marks an interstitial as due before opening, as the sessions button does.
        SessionActivity.goForADS();
        open();
        AdView banner = activity.findViewById(R.id.adView);
        assertEquals("Ad", banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Advancing the looper's clock 200 ms runs delayed ad work; the due flag must then be
        // cleared, so the interstitial shows once.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertFalse(SessionActivity.timeToShowADS);

        SessionActivity.show_ads = false;
        open();
        // With show_ads off the banner is removed from the layout.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }
}
