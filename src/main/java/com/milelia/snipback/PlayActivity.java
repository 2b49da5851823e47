/*
 * Lists a session folder's raw 16-bit mono PCM recordings as tappable rows. It plays them in a
 * background task with seeking and an optional smoothing filter, and lets the user rename, delete,
 * export as WAV or share them. fillWithButtons parses each file name into parallel lists whose
 * indexes match the row view ids, and current_playing, copied from the tapped row, selects the
 * entry every dialog and export acts on. Playback state (isPlaying, offset_ms, raf, audioTrack,
 * progresso_perc) is shared between the UI thread and the PlayAudio task: the UI clears isPlaying
 * to end the read loop, and pausing turns the file position back into a millisecond offset for the
 * next start. The screen also counts sessions in shared preferences to prompt for a rating and,
 * when enabled, loads banner and interstitial ads.
 */
package com.milelia.snipback;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class PlayActivity extends Activity {
    public RandomAccessFile raf;
    protected File pathFile, currentFile;
    protected File convertedFile;
    private File[] list;
    private File mfile;
    private CharSequence name;
    private Date data, durata_i, duration_data;
    /**
     * Elapsed seek-bar position, held as a Date so durationFormat can print it as mm:ss.
     */
    protected Date progress_data = new Date(0);
    private Long duration_ms_i;
    private SimpleDateFormat inputFormat, durationFormat;
    public Integer progresso_play;
    public float progresso_perc;
    private Animation slide_down, slide_up, slide_up_up;
    private DataInputStream inputStream;
    private DataOutputStream output;
    private String name2, duration, filePathString, prefix, track_title, track_title_plus_freq, sessionName, mFileName;
    protected String sharePathString;
    private int index, index2, index3, quality, frequency, stop_value;
    private EditText input;
    private boolean waitForPlayerStop;
    public AudioTrack audioTrack;
    public int bufferBigSize;
    private long duration_long_ms, seek_value, start_time;
    private long[] pin = {}, pin_length = {};
    private Dialog dialog, dialogRename, dialogDelete, dialogShare;

    private Button timeButton, titleButton, deleteButton, renameButton, shareButton, backButton, sessionButton, exportButton;
    private Button addButton, headerButton, noiseButton;
    private ImageButton playButton;

    private SeekBar seekBar;

    public LinearLayout dynamiclayout;
    private LayoutAnimationController controller;

    private boolean playing = false;

    public int ind_play, giri;
    public short audio_old;
    private Handler handler = new Handler();
    private Runnable stop_runnable, ADSrunnable;
    /**
     * Stop flag for playback. A PlayAudio task sets it true when it starts, and the UI thread
     * clears it on pause, dismiss, seek, navigation and at the end of a track. The task's read
     * loop checks it on every block.
     */
    private boolean isPlaying = false;
    public boolean set_button_dimension;

    /**
     * Parallel per-track lists filled by fillWithButtons in the same order. Index i in each list
     * describes the row whose view id and position in dynamiclayout are both i, so all of them
     * must be rebuilt together whenever files change.
     */
    public ArrayList<String> nameList = new ArrayList<>();
    public ArrayList<String> prefixList = new ArrayList<>();
    public ArrayList<Long> durationList = new ArrayList<>();
    public ArrayList<Integer> frequencyList = new ArrayList<>();
    public ArrayList<File> list_playable = new ArrayList<>();

    PlayAudio playTask;

    /**
     * Index of the track the open dialogs act on, copied from the id of the tapped or long-pressed
     * row.
     */
    private int current_playing;

    private Typeface font_bold;
    private Typeface font;

    private int record_sessions_count, next_ask_for_rate;
    private Button dialogButton;
    private InputFilter filter;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;

    private static final int THRESH_ASK_FOR_RATE = 5;
    private boolean rated;
    protected boolean noise_reduction = true;
    protected int seek_progress;

    /**
     * Weights of the one-pole smoothing filter used when noise_reduction is on. They add up to 1,
     * so a steady level passes through unchanged while fast changes are damped.
     */
    public float coeff_num = 0.13293174f;
    public float coeff_den = 0.86706823f;

    public boolean first_value;
    protected boolean edit_mode = false;
    protected PopupMenu popupMenu;
    /**
     * True while the user drags the seek bar, so the playback task does not move the thumb under
     * the finger.
     */
    private Boolean is_sliding = false;
    /**
     * Row alpha doubles as the selection mark in edit mode: dimmed rows are unselected and fully
     * opaque rows are selected.
     */
    protected static final float TRANSPARENT_COLOR = 0.2f;
    protected static final float VISIBLE_COLOR = 1.0f;
    /**
     * Reads the folder path and session name from the launching intent; fillWithButtons needs
     * both, so they are read before it runs.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_play);

        // Increments the stored session count.
        record_sessions_count = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("record_sessions_count", 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("record_sessions_count", record_sessions_count + 1);
        editor.commit();

        slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slide_up_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_up);

        font_bold = Typeface.createFromAsset(getAssets(), "Comfortaa-Bold.ttf");
        font = Typeface.createFromAsset(getAssets(), "Comfortaa-Regular.ttf");
        // The rate check reads the count written just above, so the current session is included.
        askForRate();

        dynamiclayout = (LinearLayout) findViewById(R.id.dynamic);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            filePathString = extras.getString("path");
            sessionName = extras.getString("sessionName");
        }

        backButton = (Button) findViewById(R.id.back_button);
        sessionButton = (Button) findViewById(R.id.session_button);

        setCharFilter();
        fillWithButtons();
        setAds();

        // Polls every 200 ms until the interstitial has loaded, then shows it once and clears the
        // shared flag so it is not shown again. onResume posts it only when ads are enabled, the
        // same condition under which setAds creates mInterstitialAd, and onStop removes it.
        ADSrunnable = new Runnable() {
            public void run() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    SessionActivity.timeToShowADS = false;
                } else {
                    handler.postDelayed(this, 200);
                }
            }
        };
    }


    /**
     * Switches between normal listening and multi-select delete mode. Entering relabels the two
     * bottom buttons as cancel and delete and dims every row to mark it unselected. Leaving
     * restores the labels and makes every row opaque. Row taps, back and both bottom buttons
     * branch on edit_mode.
     */
    protected void setEditMode(boolean turn_on){

        if (turn_on) {
            edit_mode = true;
            backButton.setText(getString(android.R.string.cancel).toUpperCase());
            sessionButton.setText(R.string.delete);
            for (int i = 0; i < dynamiclayout.getChildCount(); i++) {
                dynamiclayout.getChildAt(i).setAlpha(TRANSPARENT_COLOR);
            }
        }

        if (!turn_on) {
            edit_mode = false;
            backButton.setText(R.string.restart_listening);
            sessionButton.setText(R.string.back_to_sessions);
            for (int i = 0; i < dynamiclayout.getChildCount(); i++) {
                dynamiclayout.getChildAt(i).setAlpha(VISIBLE_COLOR);
            }
        }
    }


    /**
     * Rebuilds the whole track list from the session folder. All parallel lists are cleared first,
     * so their indexes stay aligned with the new rows. Files are sorted oldest first by
     * modification time.
     */
    private void fillWithButtons() {
        dynamiclayout.removeAllViews();
        frequencyList.clear();
        durationList.clear();
        nameList.clear();
        prefixList.clear();
        list_playable.clear();
        headerButton = (Button) findViewById(R.id.header_text);
        headerButton.setText(str(R.string.your_tracks_in) + " " + sessionName);

        inputFormat = new SimpleDateFormat("MMM dd - HH:mm");
        mfile = new File(filePathString);
        list = mfile.listFiles();
        Arrays.sort(list, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return Long.valueOf(f1.lastModified()).compareTo
                        (f2.lastModified());
            }
        });

        // j counts only accepted files, so it is both the row id and the index into the parallel
        // lists, while i also walks the skipped files.
        int j = 0;
        for (int i = 0; i < list.length; i++) {
            // Counts underscores by the length lost when they are removed. A playable name needs
            // at least three, one after each of timestamp, duration and title.
            int count = list[i].getName().length() - list[i].getName().replace("_", "").length();
            // Accepted names have the form timestamp_duration_title_frequency.pcm. For example,
            // "1000_65000_TAKE 1_44100.pcm" gives a timestamp of 1000 ms, a duration of 65000 ms,
            // the title "TAKE 1" and a sample rate of 44100. Names starting with the recorder's
            // working file name are skipped. The title itself must hold no underscore, which the
            // rename filter ensures.
            if (list[i].getName().endsWith(".pcm") && !list[i].getName().startsWith(RecordActivity.mFileName) && count >= 3) {
                list_playable.add(list[i]);
                name = list[i].getName().subSequence(0, list[i].getName().length() - 4);
                index = list[i].getName().indexOf("_");
                data = new Date(Long.parseLong((String) name.subSequence(0, index)));
                name2 = (String) name.subSequence(index + 1, name.length());
                index2 = name2.indexOf("_");
                duration_long_ms = Long.parseLong((String) name2.subSequence(0, index2));
                durationList.add(duration_long_ms);

                // The prefix keeps timestamp and duration so that a rename can rebuild the name
                // around a new title.
                prefix = name.subSequence(0, index) + "_" + name2.subSequence(0, index2);
                prefixList.add(prefix);

                track_title_plus_freq = (String) name2.subSequence(index2 + 1, name2.length());
                index3 = track_title_plus_freq.indexOf("_");
                track_title = (String) track_title_plus_freq.subSequence(0, index3);
                nameList.add(track_title);
                quality = Integer.parseInt((String) track_title_plus_freq.subSequence(index3 + 1, track_title_plus_freq.length()));
                frequencyList.add(quality);

                addButton = new Button(this);

                // Under a minute the label shows rounded seconds, otherwise rounded minutes. For
                // example, 45400 ms gives 45 seconds and 90000 ms gives round(1.5) = 2 minutes.
                if (duration_long_ms < 60000) {
                        duration = Math.round(duration_long_ms / 1000f) + " " + str(R.string.seconds);
                    } else {
                        duration = Math.round(duration_long_ms / 60000f) + " " + str(R.string.minutes);
                    }

                String text = track_title + "<br> <small> <font color='" + str(R.string.app_color) + "'>" + inputFormat.format(data).toUpperCase() + "</font><font color='" + str(R.string.app_color_grey) + "'> - " + duration + " - </font><font color='" + str(R.string.app_color_grey) + "'>" + readableFileSize(list[i].length()) + "</font></small> <br>";

                addButton.setAllCaps(false);
                addButton.setLineSpacing(0, 1.2f);
                addButton.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
                addButton.setGravity(Gravity.CENTER);
                addButton.setPadding(5, 0, 5, 0);
                addButton.setBackgroundColor(0x00000000);
                // This id is the list index later read back by playAudio and the long-press menu.
                addButton.setId(j);
                addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                addButton.setTypeface(font);

                addButton.setLongClickable(true);
                addButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A normal tap starts the track from the beginning. In edit mode the tap
                        // only toggles the row between selected and unselected.
                        if (!edit_mode) {
                            offset_ms=0;
                            isPlaying = false;
                            playAudio(v);
                        } else {
                            if (v.getAlpha() < VISIBLE_COLOR )
                            {
                                v.setAlpha(VISIBLE_COLOR );
                            } else {
                                v.setAlpha(TRANSPARENT_COLOR);
                            }
                        }
                    }
                });

                addButton.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Set before the menu opens, because every menu action works on this
                        // index.
                        current_playing = v.getId();
                        popupMenu = new PopupMenu(getApplicationContext(), v, Gravity.RIGHT);
                        popupMenu.getMenuInflater().inflate(R.menu.popup, popupMenu.getMenu());

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.actionRename:
                                        renameDialog();
                                        break;
                                    case R.id.actionShare:
                                        exportFile();
                                        shareFile();
                                        break;
                                    case R.id.actionExport:
                                        exportFile();
                                        Toast.makeText(getBaseContext(), sharePathString, Toast.LENGTH_LONG).show();
                                        break;
                                    case R.id.actionDelete:
                                        deleteDialog();
                                        break;
                                    case R.id.actionDeleteMulti:
                                        setEditMode(true);
                                        break;
                                }
                                return true;
                            }
                        });
                        popupMenu.show();

                        return true;
                    }
                });
                dynamiclayout.addView(addButton);
                j++;
            } else if (list[i].getName().startsWith(RecordActivity.mFileName)) {

            }
        }
    }

    /**
     * Shows the rating prompt when the stored session count has reached the stored threshold (5 by
     * default) and the user has not yet accepted. Accepting opens the app's store page, falling
     * back to the web page when nothing handles the store link, and stores rated so the prompt
     * does not return. Declining moves the threshold on by 5, so with threshold 5 the next prompt
     * comes at count 10. It uses the same dialog field as the player dialog.
     */
    private void askForRate() {

        record_sessions_count = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("record_sessions_count", 0);
        next_ask_for_rate = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("next_ask_for_rate", THRESH_ASK_FOR_RATE);
        rated = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("rated", false);

        if ((record_sessions_count >= next_ask_for_rate) && !rated) {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_rate);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            Button YESButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
            YESButton.setTypeface(font);
            YESButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    final String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("rated", true);
                    editor.commit();
                    dialog.dismiss();
                }
            });

            Button NOButton = (Button) dialog.findViewById(R.id.dialogButtonNo);
            NOButton.setTypeface(font);
            NOButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("next_ask_for_rate", next_ask_for_rate + THRESH_ASK_FOR_RATE);
                    editor.commit();
                    dialog.dismiss();
                }
            });

            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.show();
        }
    }

    /**
     * Loads the next interstitial; called from setAds only after mInterstitialAd has been created.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest2 = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        mInterstitialAd.loadAd(adRequest2);
    }

    /**
     * Number of selected rows, counted by backToSessions just before the confirm dialog shows it.
     */
    private int delete_count = 0;

    /**
     * Confirms and performs deletion. Outside edit mode it deletes the file at current_playing. In
     * edit mode it deletes every file whose row is opaque, relying on row i matching list_playable
     * entry i. The list is rebuilt afterwards so ids and indexes match the remaining files again.
     */
    protected void deleteDialog() {
        dialogDelete = new Dialog(this);
        dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDelete.setContentView(R.layout.custom_confirm);

        Button textButton = (Button) dialogDelete.findViewById(R.id.text_button);
        if (edit_mode) {

            textButton.setText(str(R.string.delete)+" "+Integer.toString(delete_count) + " ?");
        }
        else textButton.setText(str(R.string.delete)+" "+nameList.get(current_playing)+" ?");
        textButton.setEnabled(false);
        textButton.setTypeface(font);

        Button YESButton = (Button) dialogDelete.findViewById(R.id.dialogButtonYes);
        YESButton.setTypeface(font);

        YESButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!edit_mode) {

                    pathFile = list_playable.get(current_playing);
                    pathFile.delete();
                } else {

                    for (int i = 0; i < dynamiclayout.getChildCount(); i++) {
                        if (dynamiclayout.getChildAt(i).getAlpha() > TRANSPARENT_COLOR) {
                            pathFile = list_playable.get(i);
                            pathFile.delete();
                        }
                    }
                }
                fillWithButtons();
                dialogDelete.dismiss();
                if (edit_mode) setEditMode(false);
            }

        });

        Button NOButton = (Button) dialogDelete.findViewById(R.id.dialogButtonNo);
        NOButton.setTypeface(font);

        NOButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialogDelete.dismiss();
                // Declining also leaves edit mode, so the whole multi-delete selection is dropped.
                setEditMode(false);
            }

        });

        dialogDelete.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogDelete.show();
    }

    /**
     * Converts the current track into a WAV file named after its title, in a shared folder on
     * external storage, replacing an earlier export of the same title. sharePathString feeds the
     * toast and shareFile reads convertedFile, so this must run before either of them. Conversion
     * failures are only logged.
     */
    protected void exportFile() {

        sharePathString = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "SnipBack_shared_files";
        File folderFile = new File(sharePathString);
        folderFile.mkdirs();

        convertedFile = new File(sharePathString, nameList.get(current_playing) + ".wav");

        isPlaying = false;
        // The WAV header needs the sample rate of the exported track.
        frequency = frequencyList.get(current_playing);
        try {
            rawToWave(list_playable.get(current_playing), convertedFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Playback start position in milliseconds. Seeking and goPause set it, and it is reset to 0 on
     * a fresh tap and when a track ends.
     */
    protected int offset_ms;
    protected File newNameFile;

    /**
     * Asks for a new title and renames the current file, keeping its timestamp, duration and
     * frequency parts so the name still parses in fillWithButtons. Input is forced to upper case
     * and filtered to letters, digits and spaces, which keeps underscores out of the title. Empty
     * input closes the dialog without renaming.
     */
    protected void renameDialog() {

        dialogRename = new Dialog(this);
        dialogRename.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRename.setContentView(R.layout.custom_insert_text);
        Button textButton = (Button) dialogRename.findViewById(R.id.text_button);
        textButton.setText(R.string.insert_new_name);
        textButton.setTypeface(font);
        textButton.setEnabled(false);
        Button dialogButton = (Button) dialogRename.findViewById(R.id.dialogButtonOK);
        dialogButton.setTypeface(font);
        input = (EditText) dialogRename.findViewById(R.id.track_name);
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps(), this.filter});
        input.setTypeface(font);
        dialogButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (!input.getText().toString().isEmpty()) {
                    currentFile = list_playable.get(current_playing);
                    newNameFile = new File(filePathString, prefixList.get(current_playing) + "_" + input.getText().toString() + "_" + String.valueOf(frequencyList.get(current_playing)) + ".pcm");
                    currentFile.renameTo(newNameFile);
                    fillWithButtons();
                    SessionActivity.logEventFirebase("rename_track");
                }
                dialogRename.dismiss();
            }
        });

        dialogRename.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogRename.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialogRename.show();
    }

    /**
     * Sends the WAV last written by exportFile through the system chooser as a file URI, with the
     * track title in the subject.
     */
    public void shareFile() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_SUBJECT, "SnipBack - " + nameList.get(current_playing));
        share.putExtra(Intent.EXTRA_TEXT, str(R.string.recorded_with)+" SnipBack - https://play.google.com/store/apps/details?id=com.milelia.snipback");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(convertedFile));
        startActivity(Intent.createChooser(share, str(R.string.share_track)));
        SessionActivity.logEventFirebase("share_track");
    }


    /**
     * Creates the interstitial and starts loading it only when ads are enabled; otherwise
     * mInterstitialAd stays null.
     */
    private void setAds() {
        if (SessionActivity.show_ads) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                }
            });
            requestNewInterstitial();
        }
    }

    /**
     * Builds the filter used by renameDialog. Following the InputFilter contract, it returns null
     * to accept the typed text unchanged; otherwise it returns the text with rejected characters
     * removed and any spans kept. For example, typing "A_B" yields "AB".
     */
    private void setCharFilter() {
        filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder builder = new StringBuilder(end - start);
                boolean allCharactersAccepted = true;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isCharAllowed(c)) {
                        builder.append(c);
                    } else {
                        allCharactersAccepted = false;
                    }
                }
                if (allCharactersAccepted)
                    return null;
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(builder);
                    TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
                    return sp;
                } else {
                    return builder;
                }
            }

            private boolean isCharAllowed(char c) {
                return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
            }
        };
    }

    /**
     * Loads the banner or hides it, and posts the interstitial poller when one is due. It also
     * replays the entry animations for the header, the buttons and the rows each time the screen
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        mAdView = (AdView) findViewById(R.id.adView);
        if (SessionActivity.show_ads) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

        if (SessionActivity.show_ads && SessionActivity.timeToShowADS)
            handler.postDelayed(ADSrunnable, 200);
        findViewById(R.id.header_text).startAnimation(slide_down);
        findViewById(R.id.back_button).startAnimation(slide_up_up);
        findViewById(R.id.session_button).startAnimation(slide_up);

        controller = AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller);
        dynamiclayout.setLayoutAnimation(controller);
        dynamiclayout.startLayoutAnimation();
    }

    /**
     * Stops playback only through the shared flag; the task exits at its next check.
     */
    public void stopPlaying() {
        isPlaying = false;
    }

    @Override
    public void onBackPressed() {
        if (edit_mode)
            setEditMode(false);
        else
            super.onBackPressed();
    }

    /**
     * Outside edit mode it stops playback and returns to the recorder for the same folder and
     * session. In edit mode this button acts as cancel.
     */
    public void backToListening(View v) {
        if (!edit_mode) {
            isPlaying = false;
            Intent mIntent = new Intent(getApplicationContext(), RecordActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mIntent.putExtra("path", filePathString);
            mIntent.putExtra("sessionName", sessionName);
            startActivity(mIntent);
            finish();
        } else {
            setEditMode(false);
        }
    }

    /**
     * Outside edit mode it goes to the session list. In edit mode it is the delete button: it
     * counts opaque rows and opens the confirm dialog only when at least one is selected.
     */
    public void backToSessions(View v) {
        if (!edit_mode) {
            isPlaying = false;
            SessionActivity.goForADS();
            Intent mIntent = new Intent(getApplicationContext(), SessionActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
            finish();
        } else {
            delete_count = 0;
            if (edit_mode) {
                for (int i = 0; i < dynamiclayout.getChildCount(); i++) {
                    if (dynamiclayout.getChildAt(i).getAlpha() > TRANSPARENT_COLOR) {
                        delete_count++;
                    }
                }
            }
            if (delete_count > 0)
                deleteDialog();
        }
    }

    /**
     * Pausing here stores the position in offset_ms and ends the read loop when the screen is
     * left.
     */
    @Override
    public void onStop() {
        goPause();
        // onResume posts it again while the interstitial is still due.
        handler.removeCallbacks(ADSrunnable);
        super.onStop();
    }

    /**
     * Plays the tapped row from offset_ms. The player dialog is opened first and is built only if
     * none is already showing.
     */
    public void playAudio(View v) {


        current_playing = v.getId();
        displaySeekbarDialog(current_playing);
        // The previous track is released and its task cancelled before a new task starts, so two
        // tasks are not left writing audio at once.
        if ( audioTrack != null) audioTrack.release();
        if (playTask != null) playTask.cancel(true);
        playTask = new PlayAudio();
        playTask.execute(current_playing);
        SessionActivity.logEventFirebase("play_track");

    }

    /**
     * Builds the player dialog for track i unless one is already open. It wires the seek bar,
     * play/pause, the smoothing toggle, and the rename, delete, share and export buttons. Each new
     * dialog starts with smoothing off. Dismissing it clears isPlaying, which ends the read loop,
     * and drops the keep-screen-on flag.
     */
    public void displaySeekbarDialog(int i){
        if (dialog == null || !dialog.isShowing()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.custom_play);
            durationFormat = new SimpleDateFormat("mm:ss");
            // Elapsed times, not clock times: no zone offset.
            durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            duration_ms_i = durationList.get(i);

            String duration_string;
            if (duration_ms_i < 60000) {
                duration_string = Math.round(duration_ms_i / 1000f) + " " + str(R.string.seconds);
            } else {
                duration_string = Math.round(duration_ms_i / 60000f) + " " + str(R.string.minutes);
            }
            titleButton = (Button) dialog.findViewById(R.id.title_button);
            titleButton.setTypeface(font);
            String text = "<p>" + nameList.get(i) + "</p><small>" + duration_string + "</small>";
            titleButton.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
            titleButton.setEnabled(false);
            titleButton.setLineSpacing(0, 0.75f);

            timeButton = (Button) dialog.findViewById(R.id.time_button);
            timeButton.setTypeface(font);

            playButton = (ImageButton) dialog.findViewById(R.id.play_button);
            // The play button starts at zero size; the first progress update sizes it to twice the
            // time label's height, once that label has been laid out.
            playButton.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            playButton.setBackgroundResource(R.drawable.pause);

            noise_reduction = false;
            noiseButton = (Button) dialog.findViewById(R.id.noise_red_button);
            noiseButton.setTypeface(font);
            noiseButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    noise_reduction = !noise_reduction;
                    if (noise_reduction) noiseButton.setText(R.string.noise_reduction_on);
                    else noiseButton.setText(R.string.noise_reduction_off);
                }
            });

            seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);

            seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    is_sliding = false;
                    // Seek progress is treated as a percentage of the duration: a 65000 ms track
                    // released at 40 gives 65000 * 40 / 100 = 26000 ms, computed in long. A
                    // running track is restarted at the new offset, while a paused one keeps it
                    // for the next play.
                    offset_ms = (int)(duration_ms_i * seek_progress / 100);
                    if (isPlaying) {
                        isPlaying = false;
                        if(audioTrack!=null) audioTrack.release();
                        if (playTask != null) playTask.cancel(true);
                        playTask = new PlayAudio();
                        playTask.execute(current_playing);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    is_sliding = true;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    progress_data = new Date((int) (duration_ms_i * progresso_perc / 100f));
                    seek_progress = progress;
                    if (fromUser) {
                        // Only user drags update the time label here; during playback
                        // onProgressUpdate sets it.
                        progress_data = new Date((int) ((float) duration_ms_i * progress / 100f));
                        timeButton.setText(durationFormat.format(progress_data));
                    }
                }
            });

            playButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A running track is paused and keeps its position. Otherwise the old track
                    // and task are released and a new task resumes from offset_ms.
                    if (isPlaying) {
                        goPause();

                    } else {
                        if(audioTrack!=null) audioTrack.release();
                        if (playTask != null) playTask.cancel(true);
                        playTask = new PlayAudio();
                        playTask.execute(current_playing);
                        playButton.setBackgroundResource(R.drawable.pause);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }

            });

            renameButton = (Button) dialog.findViewById(R.id.dialogButtonRename);
            renameButton.setTypeface(font);

            renameButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    renameDialog();
                    dialog.dismiss();
                }
            });

            deleteButton = (Button) dialog.findViewById(R.id.dialogButtonDelete);
            deleteButton.setTypeface(font);

            deleteButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    deleteDialog();
                }
            });

            shareButton = (Button) dialog.findViewById(R.id.dialogButtonShare);
            shareButton.setTypeface(font);

            shareButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    exportFile();
                    shareFile();
                    dialog.dismiss();
                }
            });

            exportButton = (Button) dialog.findViewById(R.id.dialogButtonExport);
            exportButton.setTypeface(font);

            exportButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    exportFile();
                    Toast.makeText(getBaseContext(), sharePathString, Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            });

            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isPlaying = false;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.show();
        }
    }

    /**
     * Streams one track from its file to an AudioTrack on a background thread, starting at
     * offset_ms, and reports progress as a percentage to the UI thread. It runs until isPlaying is
     * cleared or less than one read block is left in the file.
     */
    private class PlayAudio extends AsyncTask<Integer, Integer, Void> {

        @Override
        protected Void doInBackground(Integer... integer_list) {
            isPlaying = true;

            frequency = frequencyList.get(current_playing);
            // Each read block is twice the minimum track buffer in bytes, so it holds bufferSize /
            // 2 samples; the track itself is given twice that again.
            int bufferSize = AudioTrack.getMinBufferSize(frequency, AudioFormat.CHANNEL_OUT_MONO, RecordActivity.audioEncoding) * 2;

            short[] audiodata = new short[bufferSize / 2];
            short[] audiodata_temp = new short[bufferSize / 2];
            byte[] audiodata_b = new byte[bufferSize];
            // Makes the first progress update resize the play button.
            set_button_dimension = true;

            try {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, AudioFormat.CHANNEL_OUT_MONO, RecordActivity.audioEncoding, bufferSize * 2, AudioTrack.MODE_STREAM);
                audioTrack.play();

                if (isPlaying) {
                    if (raf != null) raf.close();
                    raf = new RandomAccessFile(list_playable.get(integer_list[0]), "r");
                    // Converts the start offset to bytes at 2 bytes per sample. For example, 26000
                    // ms at 44100 Hz is 26 * 44100 = 1146600 samples, or 2293200 bytes.
                    bufferBigSize = (int) (offset_ms / 1000f * frequency) * 2;
                    raf.skipBytes(bufferBigSize);
                }

                // Only whole blocks are read, so the loop ends once less than one full block
                // remains before the end of the file.
                while (isPlaying && raf.getFilePointer() < raf.length() - audiodata.length * 2) {

                    ind_play = 0;
                    raf.readFully(audiodata_b);
                    // Samples in the file are big-endian 16-bit values.
                    ByteBuffer.wrap(audiodata_b).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(audiodata);

                    // Each output is about 0.867 of the previous output plus 0.133 of the input.
                    // audio_old is a field, so the filter state carries across blocks and
                    // restarts. For a steady input of 1000 starting from 0, the outputs are 132,
                    // 247, 347 and so on, approaching 1000.
                    if (noise_reduction) {
                        audiodata_temp[0] = audiodata[0];
                        for (int ii = 0; ii < audiodata.length; ii++) {
                            audiodata_temp[ii] = (short) (coeff_den * audio_old + coeff_num * audiodata[ii]);
                            audio_old = audiodata_temp[ii];
                        }
                        audiodata = audiodata_temp;
                    }

                    if (isPlaying == false) {
                        break;
                    }

                    // Progress is the share of the file already read; for example, 2293200 of
                    // 5733000 bytes gives 40.
                    progresso_perc = 100f * raf.getFilePointer() / raf.length();
                    if (!is_sliding)
                        publishProgress((int) progresso_perc);

                    if (isPlaying) audioTrack.write(audiodata, 0, audiodata.length);

                }
                // After a natural end the final 100 is published, which onProgressUpdate takes as
                // the end of the track.
                if (isPlaying && raf.getFilePointer() >= raf.length() - audiodata.length * 2) {
                    progresso_perc=100f;
                    publishProgress((int) progresso_perc);
                }

            } catch (Exception e) {
                // Any I/O or track error ends this playback and is only logged.
                Log.e("AudioTrack", "Playback Failed: " + e);
            }
            return null;
        }

        /**
         * Runs on the UI thread. While playing, it prints the elapsed time from progresso_perc;
         * the float is read as milliseconds, so 40 percent of 65000 ms prints 00:26. It also sizes
         * the play button once and moves the seek bar. A value of 100 marks the end: the label
         * shows the full duration, the screen may sleep again and offset_ms returns to 0, so the
         * next play starts at the beginning.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            progresso_play = progress[0];

            if (isPlaying) {
                timeButton.setText(durationFormat.format(((float)(duration_ms_i) * progresso_perc /100f)));

                if (set_button_dimension) {

                    playButton.setLayoutParams(new LinearLayout.LayoutParams(timeButton.getHeight() * 2, timeButton.getHeight() * 2));
                    set_button_dimension = false;
                }
                seekBar.setProgress(progress[0]);
            }
            if ((int)progresso_perc==100){
                timeButton.setText(durationFormat.format((float)(duration_ms_i)));
                isPlaying = false;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                playButton.setBackgroundResource(R.drawable.play);
                offset_ms=0;
            }

        }
    }

    /**
     * Ends the read loop and saves the position, turning the byte position back into milliseconds
     * as bytes * 1000 / frequency / 2. For example, 2293200 bytes at 44100 Hz gives 26000 ms, the
     * inverse of the conversion in PlayAudio. frequency must belong to the track that raf reads.
     */
    protected void goPause () {
        isPlaying = false;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (playButton != null) {
            playButton.setBackgroundResource(R.drawable.play);
        }

        try {
            if (raf!=null)
                offset_ms = (int)(raf.getFilePointer() * 1000f / frequency) / 2;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Writes a 44-byte WAV header for 16-bit mono PCM at the sample rate in frequency, which must
     * already be set for this track. It then copies the samples in blocks of up to 1024000 bytes,
     * turning each big-endian sample into little-endian.
     */
    private void rawToWave(final File rawFile, final File waveFile) throws IOException {

        output = null;

        try {

            output = new DataOutputStream(new FileOutputStream(waveFile));

            // WAVE header
            writeString(output, "RIFF"); // ChunkID
            // The RIFF chunk size is the data length plus the 36 header bytes that follow this
            // field.
            writeInt(output, (int) (36 + rawFile.length())); // ChunkSize
            writeString(output, "WAVE"); // Format
            writeString(output, "fmt "); // Subchunk1ID
            writeInt(output, 16); // Subchunk1Size
            writeShort(output, (short) 1); // AudioFormat
            writeShort(output, (short) 1); // NumChannels
            writeInt(output, frequency); // SampleRate
            // The byte rate is the sample rate times 2 bytes per mono sample, e.g. 88200 for 44100
            // Hz.
            writeInt(output, frequency * 2); // ByteRate
            writeShort(output, (short) 2); // BlockAlign
            writeShort(output, (short) 16); // BitsPerSample
            writeString(output, "data"); // Subchunk2ID
            writeInt(output, (int) (rawFile.length())); // Subchunk2Size

            // For a 2500000-byte file the block is 1024000 bytes: the loop below copies
            // floor(2.44) = 2 full blocks, and the remainder pass copies the last 452000 bytes.
            int chunck_length = Math.min(1024000,(int)rawFile.length());
            short[] shorts = new short[chunck_length/2];
            ByteBuffer bytes = ByteBuffer.allocate(shorts.length * 2);
            byte[] rawData = new byte[chunck_length];
            inputStream = new DataInputStream(new FileInputStream(rawFile));
            int i = 0;

            while (i<Math.floor((float)rawFile.length()/chunck_length)){
                ((Buffer) bytes).clear();
                inputStream.read(rawData);

                // Reading each pair as little-endian and writing it with the buffer's default
                // big-endian order swaps the two bytes. Raw bytes 0x12 0x34 become 0x34 0x12, the
                // little-endian form of the big-endian sample 0x1234.
                ByteBuffer.wrap(Arrays.copyOf(rawData, rawData.length)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
                for (short s : shorts) {
                    bytes.putShort(s);
                }
                output.write(bytes.array());
                i++;
            }

            // Sized to the bytes left after the full blocks, so the last partial block is written
            // without padding.
            bytes = ByteBuffer.allocate(
                    (int)(rawFile.length()-Math.floor((float)rawFile.length()/chunck_length)*chunck_length));

            short[] shorts_small = new short[bytes.limit()/ 2];
            byte[] rawDataShort = new byte[bytes.limit()];

            inputStream.read(rawDataShort);
            ByteBuffer.wrap(Arrays.copyOf(rawDataShort, rawDataShort.length))
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts_small);
            for (short s : shorts_small) {
                bytes.putShort(s);
            }

            output.write(bytes.array());

        } finally {
            if (output != null) {
                output.close();
            }
            if(inputStream != null){
                inputStream.close();
            }
        }
    }

    /**
     * Writes the lowest byte first, as WAV requires; write(int) keeps only the low 8 bits of its
     * argument, so 16 becomes 0x10 0x00 0x00 0x00.
     */
    private void writeInt(final DataOutputStream output, final int value)
            throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    /**
     * Same low-byte-first order for 16-bit header fields, e.g. 1 becomes 0x01 0x00.
     */
    private void writeShort(final DataOutputStream output, final short value)
            throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes each character as one byte, which suits the four-letter ASCII chunk tags.
     */
    private void writeString(final DataOutputStream output, final String value)
            throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    /**
     * Resolves a string resource against the current configuration.
     */
    public String str(int res_id) {
        return getResources().getString(res_id);
    }

    /**
     * Picks the largest power of 1024 not above the size and prints at most one decimal: 1536
     * bytes gives digitGroups 1 and "1.5" with the kilo unit. Sizes of 0 or less print "0".
     */
    public String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{str(R.string.byte_final), "k" + str(R.string.byte_final), "M" + str(R.string.byte_final), "G" + str(R.string.byte_final), "T" + str(R.string.byte_final)};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    /**
     * Formats a millisecond timestamp with the given pattern in the device's default time zone.
     */
    public static String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }
}
