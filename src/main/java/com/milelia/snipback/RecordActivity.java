/*
 * Keeps the microphone running for a session. A background AsyncTask, RecordAudio, writes every
 * 16-bit mono sample to a raw temp file and also turns buffer peaks into a 100-point rolling wave,
 * which a 27 ms Handler loop draws on the SurfaceView. A length button, or one to three taps on
 * the black night screen, adds a cut: its end time, its length and the wave span it highlights,
 * with a name added to nameList in the same order. standardRec toggles copying samples to a second
 * file, which is renamed once a name is given. On leaving, TrimAudio copies each cut's bytes from
 * the raw file into its own .pcm file, then renames or deletes the raw file.
 */
package com.milelia.snipback;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Fields are shared between the UI thread and RecordAudio's background thread. The recorder writes
 * wave and ind_wave_current and shifts every index array, while UI-thread code appends to those
 * arrays and reads them when drawing.
 */
public class RecordActivity extends Activity {

    /**
     * Static. Its isItOk flag gates the draw loop: onStop clears it, while onResume,
     * startAnimation and defineCanvasSize set it.
     */
    public static MySurfaceView surfaceView;
    public Date data;
    private RelativeLayout fullView;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button fakeStatusBar;
    private ViewGroup.LayoutParams params ;
    private ImageButton buttonRec;
    /**
     * Prefix for File.createTempFile, which adds random digits; the raw file gets a .pcm suffix in
     * the session folder.
     */
    public static String mFileName = "SnipBackRawAudio";
    public static boolean mono = true;
    /**
     * Raw track of the whole listening session. RecordAudio writes it, and TrimAudio reads the
     * cuts from it and then renames or deletes it.
     */
    public static File recordingFile;
    private TrimAudio trimTask;
    /**
     * Sample rate in Hz, read from the "quality" preference with 22050 as the default. Size
     * estimates, byte offsets and file names all use it and count two bytes per sample.
     */
    public static int frequency;
    public static int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    public static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    public DataOutputStream dos;
    public int bufferSize ;
    public byte[] buffer;
    public byte[] bufferBig;
    public byte[] bufferShort;
    public RandomAccessFile raf;
    public String duration;
    public static Date date_start ;

    public AudioRecord audioRecord;
    public File pathFile;
    public int start_point;
    public int end_point;

    private Button closeButton;
    private LinearLayout buttonList;
    private LayoutAnimationController controller;
    private Dialog dialog;
    private ViewFlipper flip;
    private ViewFlipper flip_bullets;
    /**
     * Loop flag for RecordAudio. The task sets it itself; convertTracks and closeActivity clear
     * it.
     */
    boolean isRecording = false;
    public ArrayList<String> nameList = new ArrayList<String>();
    private Button headerButton;
    private Button headerButtonEmpty;
    private ImageButton headerButtonInfo;
    private Button nightButton;
    private Button nightButtonEmpty;
    private ImageButton nightButtonInfo;
    private Button stopButton;
    private Button instructionsButton;

    private Animation slide_up;
    private Animation slide_up_up;

    private File path;
    public Handler handler;
    private EditText input;
    private Runnable runnable;
    protected Runnable touch_runnable;
    protected Runnable long_touch_runnable;
    /**
     * Block size in bytes for TrimAudio's copy. A 441,000-byte cut goes out as eight 50,000-byte
     * blocks plus a 41,000-byte remainder.
     */
    public int maxSize = 50000;
    private String sessionName;
    public static String filePathString;
    /**
     * Whether TrimAudio keeps the raw file as one more named track. Only the Yes button of the
     * keep-entire dialog sets it.
     */
    protected boolean keep_full_track = false;
    private long time_start;
    private long time_stop;
    protected long time_down;
    protected long time_up;
    /**
     * A night-screen press held this many ms switches back to day mode; a shorter press counts as
     * a tap.
     */
    protected long LONG_TOUCH_DURATION = 1000;
    /**
     * Wait after the last night tap before the cut is made. cutDelayed subtracts it again, so the
     * cut ends at that last tap.
     */
    protected long DOUBLE_TOUCH_MAX_TIME = 1000;
    protected int touch_counter=0;
    protected boolean isDown;
    private NotificationManager  notificationManger ;
    /**
     * Marks that Back has started the exit; together with stop_listening_pressed it tells
     * onDestroy that trimming is already under way.
     */
    public boolean back_pressed  = false;
    private boolean exiting = false;
    private int MOVE_THRESH;
    private float lastX;
    /**
     * 100 MiB, or 104,857,600 bytes. A larger estimated raw file gets the warning text with its
     * size in askForKeepEntire.
     */
    private long BIG_FILE_SIZE = 100*1024*1024;
    private int estimated_size_b;
    /**
     * Skips the next focus-regained animation once. Dialogs set it because closing them returns
     * focus to the window.
     */
    private boolean dont_animate = false;
    protected boolean stop_registration;
    protected boolean day_tutorial  = false;
    protected boolean night_tutorial = false;
    private boolean first_time;
    private boolean first_time_night;
    private boolean night_mode;
    protected boolean swipe_ended;
    protected boolean nameSet ;
    protected boolean oook ;
    private Dialog dialogDelete;
    /**
     * Frame period of the draw loop in ms, also used as the time step for the scroll shift each
     * frame.
     */
    protected long desired_loop_time = 27;
    RecordAudio recordTask;
    private Point displaySize = new Point();
    private Canvas c;
    public int giri;
    public float wave_point = 0;
    public float wave_old = 0;
    public float media;
    public float intervalTime;
    public int max_value;
    public int ind_wave_current;

    /**
     * One smoothed peak per slot, oldest first; index wave_points-1 holds the newest point.
     */
    private float[] wave;

    private float max_y ;
    /**
     * Floor for the normalising maximum, set to 1000 in setUpWave. A quiet wave peaking near 200
     * is drawn at a fifth of full height instead of being stretched to fill it.
     */
    private float min_y ;
    private float canvas_y_drawable;

    /**
     * Canvas height over width: a 1080 px wide screen gives a 432 px canvas.
     */
    private float canvas_ratio = 0.4f;
    private int canvas_x;
    private int canvas_y;

    private int wave_points;
    private int wave_time_desired;
    private float buffer_time_unit;

    private float wave_time;

    private int width_max = 1000;
    private float bar_width;
    private float bar_width_perc;
    private float wave_speed;
    private float first_wave_point_time;
    private long time_from_beginning;
    private float shift;
    private Paint wavePaint = new Paint();
    private Paint gridPaint = new Paint();
    private Paint gridPaint2 = new Paint();
    private Paint textPaint = new Paint();
    private Paint screenPaint = new Paint();
    private Paint waveHighlightPaint = new Paint();
    private Paint backgroundHighlightPaint = new Paint();
    private Typeface font;
    private Typeface font_bold;
    /**
     * Smoothing pairs: each a_n plus b_n comes to about one, so a wave point is a weighted mean of
     * the new peak and the previous point. This class reads only a_30 and b_30.
     */
    public static float a_1 = 0.9512f;
    public static float b_1 = 0.04877f;
    public static float a_3 = 0.8607f;
    public static float b_3 = 0.1393f;
    public static float a_5 = 0.7788f;
    public static float b_5=0.2212f;
    public static float a_10 = 0.6065f;
    public static float b_10=0.3935f;
    public static float a_30 = 0.2231f;
    public static float b_30=0.7769f;
    public static float a_no = 0f;
    public static float b_no=1f;
    private AdView mAdView;

    /**
     * Cut end times in ms since time_start, one per cut. They run parallel to pin_length (length
     * in ms), ind_start/ind_stop (wave span) and nameList (name), and each cut appends one entry
     * through Arrays.copyOf.
     */
    private long[] pin = new long[0];
    private long[] pin_length = new long[0];
    private long[] pin_temp;
    private int[] ind_start_temp = new int[0];
    private int[] ind_start = new int[0];
    private int[] ind_stop_temp = new int[0];
    private int[] ind_stop = new int[0];
    /**
     * Wave spans of standardRec takes. While a take is running, ind_start_std has one more entry
     * than ind_stop_std.
     */
    private int[] ind_start_std_temp = new int[0];
    private int[] ind_start_std = new int[0];
    private int[] ind_stop_std_temp = new int[0];
    private int[] ind_stop_std = new int[0];
    private int time_text;
    /**
     * Set to 1 by a cut and lowered each frame. While it is positive, the newest cut's highlight
     * grows leftward instead of being drawn whole.
     */
    private float waveAnimation;
    private float waveAnimationDecreaseRate;
    private long popUpDelay = 500;
    private long stop_value;
    private long seek_value;
    private int snipback_color = Color.parseColor("#32bdb1");
    private int snipback_color_dark = Color.parseColor("#258980");
    private int  wave_color_light     = Color.parseColor("#5c5c5c");
    private int  wave_color_dark         = Color.parseColor("#4c4c4c");
    private View mDecorView;
    private long start_time_std;
    private long stop_time_std;
    private boolean isRecordingStd = false;
    private File recordingFileStd;
    public static String mFileNameStd = "SnipBackRawAudioStd";
    private DataOutputStream dosStd;
    public File newPath;
    private String sectionFileName;
    private String nameStd;
    public SimpleDateFormat inputFormat;
    private int record_sessions_count ;
    public static File sectionFile ;
    /**
     * Set by Stop Listening; TrimAudio then ends in the tracks list instead of just closing.
     */
    private boolean stop_listening_pressed;
    private InputFilter inputFilter;
    public static boolean conversione_finita;
    public static boolean risposto_popup;
    private int length1 ;
    private int length2 ;
    private int length3;

    /**
     * If neither Back nor Stop Listening has already started trimming, it trims now with the full
     * track dropped, so pinned cuts still get written.
     */
    @Override
    public void onDestroy() {
        keep_full_track = false;
        if (!back_pressed && !stop_listening_pressed) convertTracks();
        super.onDestroy();
        SessionActivity.logEventFirebase("stop_listening");
    }



    /**
     * In night mode Back only returns to day mode. Otherwise it fixes the stop time used for the
     * kept track's name, then asks whether to keep the whole track.
     */
    @Override
    public void onBackPressed()
    {

        if (night_mode) {

            goDayMode();



        }

        else {

            back_pressed = true;
            time_stop = Calendar.getInstance().getTimeInMillis();
            askForKeepEntire();
        }

    }

    /**
     * Ends the draw loop: the runnable does not repost itself once isItOk is false.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        surfaceView.isItOk = false;
    }



    /**
     * Confirm dialog for stopping. Yes drops the full track, trims the pinned cuts and closes; No
     * leaves listening running and skips the animation when focus returns.
     */
    private void askForBack() {

        dialogDelete  = new Dialog(this);
        dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDelete.setContentView(R.layout.custom_confirm);

        Button textButton = (Button) dialogDelete.findViewById(R.id.text_button);
        textButton.setTypeface(font);
        textButton.setText(R.string.stop_rec);
        textButton.setEnabled(false);


        Button YESButton = (Button) dialogDelete.findViewById(R.id.dialogButtonYes);
        YESButton.setTypeface(font);
        YESButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                keep_full_track = false;
                exiting = true;
                convertTracks();
                dialogDelete.dismiss();
                back_pressed = true;
                closeActivity();
            }


        });

        Button NOButton = (Button) dialogDelete.findViewById(R.id.dialogButtonNo);
        NOButton.setTypeface(font);
        NOButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialogDelete.dismiss();
                dont_animate=true;
            }


        });

        dialogDelete.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialogDelete.show();

    }

    /**
     * Asks whether to keep the whole raw track as well as the cuts. Yes opens the name dialog for
     * the full length, and its dismiss starts convertTracks; No starts convertTracks at once.
     * TrimAudio then opens the tracks list if Stop Listening led here, or closes.
     */
    private void askForKeepEntire() {

        dialogDelete  = new Dialog(this);
        dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDelete.setContentView(R.layout.custom_confirm);

        Button textButton2 = (Button) dialogDelete.findViewById(R.id.text_button);
        textButton2.setTypeface(font);


        // Estimated raw size: seconds so far × frequency × 2 bytes. For example, 40 minutes at
        // 22050 Hz is 2400 × 22050 × 2 = 105,840,000 bytes, just over BIG_FILE_SIZE.
        estimated_size_b= (int) ((Calendar.getInstance().getTimeInMillis()-time_start)/1000f*frequency*2);

        if (estimated_size_b<BIG_FILE_SIZE) textButton2.setText(R.string.keep_rec);
        else textButton2.setText(str(R.string.keep_rec_big) + " (" +readableFileSize(estimated_size_b) +")");


        textButton2.setEnabled(false);


        Button YESButton = (Button) dialogDelete.findViewById(R.id.dialogButtonYes);
        YESButton.setTypeface(font);
        YESButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                keep_full_track = true;
                dialogDelete.dismiss();
                // The full-track name is added to nameList after every cut name; TrimAudio's
                // onPostExecute reads the last entry.
                displayPopup((int) ((Calendar.getInstance().getTimeInMillis()-time_start)/1000));
                dont_animate=true;
            }


        });

        Button NOButton = (Button) dialogDelete.findViewById(R.id.dialogButtonNo);
        NOButton.setTypeface(font);
        NOButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                keep_full_track = false;
                dialogDelete.dismiss();
                dont_animate=true;
                convertTracks();
            }


        });

        // Cancelled by a touch outside or Back: listening goes on, so leaving later still trims.
        dialogDelete.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                back_pressed = false;
                stop_listening_pressed = false;
            }
        });

        dialogDelete.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialogDelete.show();

    }

    /**
     * Chooses the unit from the base-1024 logarithm. For 150,000,000 bytes the log ratio is 2.72,
     * so group 2, and 150,000,000 / 1,048,576 = 143.05 shows as "143.1 MB". Zero or negative sizes
     * give "0".
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Creates the session folder and two temp files, one for the raw listening track and one for
     * standardRec takes. A null path string makes new File throw, which falls back to the
     * upper-cased untitled folder under the main path. A file that cannot be created stops the
     * activity with a RuntimeException.
     */
    private void createRecFile() {


        try {
            path = new File(filePathString);

        } catch (Exception e) {
            try {

                path = new File(SessionActivity.mainPathString, getString(R.string.untitled).toUpperCase());
            } catch (Exception e1) {
                path = new File(SessionActivity.mainPathString, "TRACKS");
            }

        }

        path.mkdirs();

        try {
            recordingFile = File.createTempFile(mFileName,".pcm",path);
            recordingFileStd = File.createTempFile(mFileNameStd,".pcm",path);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't create file on SD card", e);
        }


    }

    /**
     * Posts an ongoing notification with id 0 whose tap reopens this activity; iconOff cancels the
     * same id.
     */
    private void iconOn() {

        Intent notificationIntent = new Intent(getApplicationContext(), RecordActivity.class);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setContentTitle("SnipBack");
        builder.setContentText("SnipBack " + str(R.string.is_listening));
        builder.setNumber(101);
        builder.setContentIntent(intent);
        builder.setSmallIcon(R.drawable.mic);
        builder.setAutoCancel(false);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setOngoing(true);
        Notification notification = builder.build();

        notificationManger =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManger.notify(0, notification);
    }

    /**
     * Ends a standardRec take by moving its temp file to stopTime_durationMs_name_frequency.pcm in
     * the session folder. For example, a 15,000 ms take named TALK stopping at 1,000,000 ms at
     * 22050 Hz becomes 1000000_15000_TALK_22050.pcm.
     */
    private void renameFile() {

        // The recording has stopped: what the buffer still holds goes to the file before its rename.
        try {
            dosStd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        sectionFileName =  Long.toString(stop_time_std)+"_"+Long.toString(stop_time_std-start_time_std) +"_" + nameStd+"_"+Integer.toString(frequency);
        newPath = new File(filePathString, this.sectionFileName + ".pcm");
        recordingFileStd.renameTo(newPath);

    }


    /**
     * Derives the wave geometry from canvas_x and canvas_y, so defineCanvasSize must run first. It
     * also builds the draw-loop runnable and the paints.
     */
    private void setUpWave() {

                wave_points = 100;
                wave_time_desired = 60;

                bar_width_perc = .5f;

     // The newest cut's animation value drops by this much each frame: 1080/10000 = 0.108, so it
     // falls below zero after ten frames.
     waveAnimationDecreaseRate = canvas_x/1000f/10f;
        // Seconds covered by one read, since RecordAudio reads getMinBufferSize samples at a time.
        // A value of 1792 at 22050 Hz gives 0.0813 s.
        buffer_time_unit = 1f/frequency*AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding) ;
        // Rounds the 60 s window down to whole reads: 60 / 0.0813 is 738.3, so 738 reads make
        // about 59.98 s.
        wave_time = (float) (Math.floor(wave_time_desired / buffer_time_unit) * buffer_time_unit);
        // Each of the 100 slots is canvas_x/100 wide and the bar fills half of it: 10.8 px slots
        // and 5.4 px bars on a 1080 px canvas.
        bar_width = (float) canvas_x  / (float) wave_points * bar_width_perc;
        // Scroll speed in px per ms: 1080 / 60 / 1000 = 0.018, about 0.49 px per 27 ms frame.
        wave_speed = canvas_x / wave_time / 1000f;
        wave = new float[wave_points];
        min_y = 1000;
        canvas_y_drawable =.85f;
        shift = 0;
        handler = new Handler() ;
        // Reposts itself every desired_loop_time ms while isItOk holds and night mode is off, and
        // stops as soon as either fails. onResume and startAnimation call removeCallbacks before
        // posting, so a restart does not add a second loop.
        runnable  = new Runnable() {
            @Override
            public void run() {
                if (surfaceView.isItOk && !night_mode) {
                    handler.postDelayed(this, desired_loop_time);
                    // lockCanvas is called only on a valid surface, and each locked canvas is
                    // posted back after drawing.
                    if (surfaceView.holder.getSurface().isValid()) {

                        c = surfaceView.holder.lockCanvas();

                        drawStuffOnCanvas();

                        surfaceView.holder.unlockCanvasAndPost(c);
                    }
                }
            }
        };

        wavePaint.setColor(wave_color_light);
        wavePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        waveHighlightPaint.setColor(snipback_color);
        // Vertical gradient over the band the bars may fill: 85% of the height, centred on the
        // middle line.
        waveHighlightPaint.setShader(new LinearGradient(0, canvas_y / 2-canvas_y / 2*canvas_y_drawable, 0, canvas_y / 2 + canvas_y / 2*canvas_y_drawable, snipback_color,snipback_color_dark, Shader.TileMode.MIRROR));
        waveHighlightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(wave_color_light);

        gridPaint.setStrokeWidth(1);
        gridPaint2.setColor(wave_color_light);

        gridPaint2.setStrokeWidth(3);

        backgroundHighlightPaint.setStrokeWidth(20);
        textPaint.setTypeface(font);
        textPaint.setColor(wave_color_light);
        textPaint.setTextSize(canvas_y/20f);
        screenPaint.setColor(Color.WHITE);
        screenPaint.setAlpha(30);

    }

    /**
     * Shows the swipe tutorial the first time a mode is used, or when a tutorial was requested.
     * Day pages are 0 to 3 and night pages 4 to 6. The dialog can be closed only after the last
     * page of its set has been reached.
     */
    private void showFlipper(){

        first_time = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("first_time", true);
        first_time_night = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("first_time_night", true);

        if (!night_mode && first_time || night_mode && first_time_night || day_tutorial || night_tutorial) {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_tutorial);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // For a first-time showing, the page set follows the current mode.
            if (!day_tutorial && !night_tutorial) {
                if (night_mode) night_tutorial = true;
                else day_tutorial=true;
            }

            instructionsButton = (Button) dialog.findViewById(R.id.instructions_button);
            Button textButton = (Button) dialog.findViewById(R.id.text_button);
            textButton.setText(R.string.tutorial);
            textButton.setTypeface(font);
            flip_bullets = (ViewFlipper) dialog.findViewById(R.id.viewFlipper2);
            flip = (ViewFlipper) dialog.findViewById(R.id.viewFlipper1);

            flip.setOnTouchListener(new  View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent touchevent) {
                    switch (touchevent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            lastX = touchevent.getX();
                            swipe_ended = false;
                            // consume the down event so that the move events follow
                            return true;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (!swipe_ended) {

                                float currentX = touchevent.getX();

                                // A left swipe longer than MOVE_THRESH (width/20, 54 px on a 1080
                                // px screen) moves one page forward, up to page 3 by day or 6 by
                                // night. swipe_ended stops one gesture from turning more than one
                                // page.
                                if (lastX > currentX + MOVE_THRESH) {

                                    flip.setInAnimation(getApplicationContext(), R.anim.slide_in_left);
                                    flip.setOutAnimation(getApplicationContext(), R.anim.slide_out_left);

                                    if (day_tutorial && flip.getDisplayedChild()<3 || night_tutorial && flip.getDisplayedChild()<6 ) {
                                        flip.showNext();
                                        flip_bullets.showNext();
                                        swipe_ended = true;
                                    }
                                }

                                // A right swipe moves one page back, not below page 0 by day or
                                // page 4 by night.
                                if (lastX < currentX - MOVE_THRESH) {

                                    flip.setInAnimation(getApplicationContext(), R.anim.slide_in_right);
                                    flip.setOutAnimation(getApplicationContext(), R.anim.slide_out_right);

                                    if (day_tutorial && flip.getDisplayedChild()>0 || night_tutorial && flip.getDisplayedChild()>4) {
                                        flip.showPrevious();
                                        flip_bullets.showPrevious();
                                        swipe_ended = true;
                                    }
                                }

                                if (flip.getDisplayedChild() == 0) instructionsButton.setText(R.string.instr_0);
                                else if (flip.getDisplayedChild() == 1)         instructionsButton.setText(R.string.instr_1);
                                else if (flip.getDisplayedChild() == 2) instructionsButton.setText(R.string.instr_2);
                                else if (flip.getDisplayedChild() == 3) {
                                    instructionsButton.setText(R.string.instr_3);
                                    // On the last day page the dialog becomes cancelable and the
                                    // OK button appears; page 6 does the same for night.
                                    dialog.setCancelable(true);
                                    dialog.setCanceledOnTouchOutside(true);
                                    closeButton.setVisibility(View.VISIBLE);
                                } else if (flip.getDisplayedChild() == 4) {
                                    instructionsButton.setText(R.string.instr_4);
                                } else if (flip.getDisplayedChild() == 5) {
                                    instructionsButton.setText(R.string.instr_5);
                                } else if (flip.getDisplayedChild() == 6) {
                                    instructionsButton.setText(R.string.instr_6);
                                    dialog.setCancelable(true);
                                    dialog.setCanceledOnTouchOutside(true);
                                    closeButton.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                    }
                    return false;
                }

            });


            // if button is clicked, close the custom dialog
            closeButton = (Button) dialog.findViewById(R.id.close_button);
            closeButton.setTypeface(font);
            closeButton.setText(getString(R.string.ok));
            closeButton.setVisibility(View.GONE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface arg0) {
                    // Clears the first-time flag of the mode whose tutorial was seen, then resets
                    // both tutorial requests. In night mode dont_animate keeps the returning focus
                    // from running goNightMode again.
                    SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

                    if (first_time && !night_mode) {
                        editor.putBoolean("first_time", false);
                    }

                    if (first_time_night && (night_mode || night_tutorial)) {
                        editor.putBoolean("first_time_night", false);
                    }
                    editor.commit();
                    day_tutorial = false;
                    night_tutorial = false;
                    if (night_mode) dont_animate = true;

                }
            });


            // Start page is 0 for the day set and 4 for the night set. The second test wins when
            // both hold, as when the night info button is pressed by day.
            if (!night_mode || day_tutorial) {
                instructionsButton.setText(R.string.instr_0);
                flip.setDisplayedChild(0);
                flip_bullets.setDisplayedChild(0);
            }

            if (night_mode || night_tutorial) {
                instructionsButton.setText(R.string.instr_4);
                flip.setDisplayedChild(4);
                flip_bullets.setDisplayedChild(4);
            }
            instructionsButton.setTypeface(font);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.show();

        }
    }

    /**
     * Draws one frame: background, time and level grid, the grey wave, then highlights for
     * finished standardRec takes, the take in progress and the cuts. Every bar uses the same
     * geometry: slot i starts at canvas_x/100 × i plus shift, and its height is symmetric about
     * the centre, scaled by wave[i]/max_y.
     */
    protected void drawStuffOnCanvas(){

        c.drawColor(Color.parseColor("#3e3e3e"));


        //find the maximum used to normalize the wave
        max_y = min_y;

        // max_y ends as the larger of min_y and the biggest point, so a bar fills the band only
        // when its point exceeds that floor.
        for (int i = 0; i< wave.length; i++) {

                if (wave[i] > max_y)  max_y = wave[i];


        }

        //draw time grid
        time_text = wave_time_desired;

        // Labels count seconds back: 60 at the left edge, then a line every 10 s of window
        // labelled 50, 40 and so on down to 10. With a 59.98 s window the loop runs for i = 1 to
        // 5.
        c.drawText(Integer.toString(time_text), canvas_x/100f + 0f, canvas_y*31f/32f, textPaint);
        for (int i = 1; i< wave_time/10; i++) {
            time_text = time_text - 10;
            c.drawLine(canvas_x / wave_time * 10 * i, 0, canvas_x / wave_time * 10 * i, canvas_y, gridPaint);
            c.drawText(Integer.toString(time_text), canvas_x / wave_time * 10 * i + canvas_x / 100f, canvas_y * 31f / 32f, textPaint);
        }

        //draw horizontal grid

        for (int i = 1; i< canvas_y/8f; i++) {

            // Horizontal lines spaced one eighth of the canvas height apart.
            c.drawLine(0, i*(canvas_y/8f), canvas_x, i*(canvas_y/8f), gridPaint);

        }


        //draw base line

        c.drawLine(0, canvas_y / 2f, canvas_x, canvas_y / 2f, gridPaint2);

        //draw wave grey


        shift = shift - desired_loop_time*wave_speed;

        // Before this loop, shift moves left about 0.49 px per frame. RecordAudio resets it to 0
        // when the array moves one slot, so bars glide left and snap back by one 10.8 px slot for
        // each 0.6 s point.
        for (int i = 0; i< wave.length; i++) {

                // Bar i spans x from slot × i + bar_width/2 + shift to slot × i + 1.5 × bar_width
                // + shift. With 10.8 px slots and 5.4 px bars, bar 0 covers 2.7 to 8.1 px before
                // shifting.
                c.drawRect(canvas_x/(float)wave_points*i+bar_width/2+shift , canvas_y / 2 - canvas_y / 2*canvas_y_drawable*wave[i]/max_y, canvas_x / (float) wave_points * i + bar_width * 3 / 2 + shift, canvas_y / 2 + canvas_y / 2*canvas_y_drawable*wave[i]/max_y, wavePaint);

        }

        time_from_beginning = Calendar.getInstance().getTimeInMillis()-time_start;
        first_wave_point_time = Math.max(0f, time_from_beginning-wave_time*1000);



        //draw selected points
        for (int k = 0; k< ind_stop_std.length; k++) {
            // Only spans whose end is still on screen are drawn. The recorder lowers every index
            // by one per new point, so an end at zero or below has scrolled off, and a start below
            // zero is clamped to slot 0.
            if (ind_stop_std[k]>0) {
                int wave_start = Math.max(ind_start_std[k], 0);
                for (int i = wave_start; i <= ind_stop_std[k]; i++) {



                    c.drawRect(canvas_x / (float) wave_points * i + bar_width / 2 + shift, canvas_y / 2 - canvas_y / 2 * canvas_y_drawable * wave[i] / max_y, canvas_x / (float) wave_points * i + bar_width * 3 / 2 + shift, canvas_y / 2 + canvas_y / 2 * canvas_y_drawable * wave[i] / max_y, waveHighlightPaint);


                }
            }

        }


        // While a standardRec take runs, slots from its last start up to the newest slot are lit.
        if (isRecordingStd) {
            //draw the wave being recorded


           int wave_start = Math.max(ind_start_std[ind_start_std.length-1], 0);
                for (int i = wave_start; i <= ind_wave_current; i++) {



                    c.drawRect(canvas_x / (float) wave_points * i + bar_width / 2 + shift, canvas_y / 2 - canvas_y / 2 * canvas_y_drawable * wave[i] / max_y, canvas_x / (float) wave_points * i + bar_width * 3 / 2 + shift, canvas_y / 2 + canvas_y / 2 * canvas_y_drawable * wave[i] / max_y, waveHighlightPaint);

                }

        }


        //draw selected points
        for (int k = 0; k< ind_start.length; k++) {
            // Cuts are drawn whole, except the newest one while its animation runs.
            if (ind_stop[k]>0 && !(k==ind_start.length-1 && waveAnimation>0) ) {
            int wave_start = Math.max(ind_start[k], 0);
            for (int i = wave_start; i <= ind_stop[k]; i++) {



                    c.drawRect(canvas_x / (float) wave_points * i + bar_width / 2 + shift, canvas_y / 2 - canvas_y / 2 * canvas_y_drawable * wave[i] / max_y, canvas_x / (float) wave_points * i + bar_width * 3 / 2 + shift, canvas_y / 2 + canvas_y / 2 * canvas_y_drawable * wave[i] / max_y, waveHighlightPaint);


            }
        }
        if (waveAnimation>0 && k==ind_start.length-1) {
            // At waveAnimation 1 only the end slot is lit; as the value falls, the lit run grows
            // left, capped at 100 slots. For example, a 16-slot cut at 0.5 starts 8 slots before
            // its end.
            int wave_start = (int)Math.max(ind_stop[k]-Math.min(wave_points, ind_stop[k]-ind_start[k])*(1-waveAnimation),0f);
            for (int i = wave_start; i <= ind_stop[k]; i++) {


                c.drawRect(canvas_x / (float) wave_points * i + bar_width / 2 + shift, canvas_y / 2 - canvas_y / 2 * canvas_y_drawable * wave[i] / max_y, canvas_x / (float) wave_points * i + bar_width * 3 / 2 + shift, canvas_y / 2 + canvas_y / 2 * canvas_y_drawable * wave[i] / max_y, waveHighlightPaint);

            }

            waveAnimation = waveAnimation-waveAnimationDecreaseRate;

        }

        }


    }


    /**
     * Restores the day screen: layout behind the status bar without hiding it, all controls shown
     * and enabled, white background. startAnimation restarts the draw loop that night mode
     * stopped.
     */
    protected void goDayMode() {

        mDecorView = getWindow().getDecorView();

        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        night_mode = false;
        button1.setEnabled(true);
        button2.setEnabled(true);
        button3.setEnabled(true);
        buttonRec.setEnabled(true);
        stopButton.setEnabled(true);
        nightButton.setEnabled(true);
        surfaceView.setVisibility(View.VISIBLE);
        button1.setVisibility(View.VISIBLE);
        button2.setVisibility(View.VISIBLE);
        button3.setVisibility(View.VISIBLE);
        buttonRec.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        stopButton.requestLayout();
        headerButton.setVisibility(View.VISIBLE);
        headerButtonEmpty.setVisibility(View.VISIBLE);
        headerButtonInfo.setVisibility(View.VISIBLE);
        nightButtonEmpty.setVisibility(View.VISIBLE);
        nightButtonInfo.setVisibility(View.VISIBLE);
        nightButton.setVisibility(View.VISIBLE);
        fakeStatusBar.setVisibility(View.VISIBLE);

        mAdView.setVisibility(View.VISIBLE);
        fullView.setBackgroundColor(Color.WHITE);
        startAnimation();
    }

    /**
     * Copies each pin out of the raw file in the background. Afterwards, on the main thread, it
     * keeps or deletes the raw file and leaves the screen.
     */
    private class TrimAudio extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... v) {

            try {
                raf = new RandomAccessFile(recordingFile, "r");
                inputFormat = new SimpleDateFormat("MMM dd - HH:mm");

            } catch(Exception e) {
                Log.e("audio", e.toString());
            }


            // Cut k runs from pin[k]-pin_length[k] to pin[k] ms, with the start clamped at 0. A 30
            // s cut made 12 s in therefore yields 12 s, and its name carries 12000.
            for (int k=0; k<pin.length; k++) {

                seek_value = pin[k]-pin_length[k];
                stop_value = pin[k];

                if (seek_value < 0) seek_value = 0;


                //conversions for 16 bit mono audio
                start_point = (int) ((seek_value / 1000f) * frequency) * 2;
                // Times become byte offsets: ms/1000 × frequency samples, truncated to whole
                // samples before ×2, so offsets stay even and never split a sample. A cut from
                // 35,000 to 45,000 ms at 22050 Hz spans bytes 1,543,500 to 1,984,500, which is
                // 441,000 bytes.
                end_point = (int)((stop_value / 1000f) * frequency) * 2;


                try {
                    // seek(0) followed by skipBytes puts the pointer at start_point; skipBytes
                    // stops early at the end of the file.
                    raf.seek(0);
                    raf.skipBytes(start_point);
                } catch (IOException e) {
                    e.printStackTrace();
                }


                // Name fields: absolute end time in epoch ms (date_start plus pin), duration in
                // ms, the k-th entry of nameList and the sample rate. nameList.get(k) pairs the
                // k-th cut with the k-th name added.
                sectionFileName = Long.toString(date_start.getTime()+pin[k])+"_"+Long.toString(stop_value-seek_value) +"_"+ nameList.get(k)+"_"+  Integer.toString(frequency);

                sectionFile = new File(filePathString, sectionFileName + ".pcm");
                // Its own stream: RecordAudio's onPostExecute closes the field dos on the main thread.
                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(sectionFile)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                bufferBig = new byte[maxSize];
                // Remainder after whole blocks: 441,000 % 50,000 = 41,000 in the example above.
                bufferShort = new byte[(end_point-start_point)%maxSize];

                // As long as at least maxSize bytes remain,
                // we copy them in full blocks...
                try {
                    while ((end_point - raf.getFilePointer()) >= maxSize){
                        raf.read(bufferBig);
                        dos.write(bufferBig);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //When less than maxSize remains,
                //it is written the last time
                try {
                    raf.read(bufferShort);
                    dos.write(bufferShort);
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                raf.close();
            } catch (Exception e) {
                Log.e("audio", e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Void result) {

            // The kept full track is named from the session's stop time and length, with the last
            // name in nameList, which the keep-entire Yes path adds after the cut names.
            if (keep_full_track) {

                // keep the long track
                sectionFileName = Long.toString(time_stop) + "_" + Long.toString(time_stop-time_start) + "_" + nameList.get(nameList.size()-1) + "_" + Integer.toString(frequency);

                newPath = new File(filePathString, sectionFileName + ".pcm");
                recordingFile.renameTo(newPath);


            }
            else recordingFile.delete();

            // Stop Listening leads to the tracks list; Back and onDestroy just close.
            if (stop_listening_pressed) goToTracks();
            else closeActivity();
        }
    }

    /**
     * Reads the microphone until isRecording is cleared, appending every sample to the raw file,
     * and to the standardRec file while a take runs. Every intervalTime seconds it turns the
     * buffer peaks into a wave point.
     */
    private class RecordAudio extends AsyncTask<Void, Integer, Void> {
        protected void OnCancelled() {
            //CLOSE FILE OUTPUT STREAM
        closeAudioFiles();
        }
        @Override
        protected Void doInBackground(Void... params) {
            isRecording = true;

            try {
                dos = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(recordingFile)));
                // The value from getMinBufferSize is used as a count of shorts, so each read asks
                // for that many samples.
                int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        frequency, channelConfiguration, audioEncoding, bufferSize);
                short[] buffer = new short[bufferSize];

                audioRecord.startRecording();

                int r = 0;
                float old = 0;
                float dt = 0;
                // Seconds per wave point: 59.98 / 100, about 0.6 s.
                intervalTime = wave_time/wave_points;
                float max_punto = 0f;
                long time_after=0;
                long time_before = Calendar.getInstance().getTimeInMillis();
                int i , j;
                int k, k_max;
                // Starts at the last slot and is raised only while below it, so every new point
                // shifts the wave and lands in the newest slot.
                ind_wave_current =  wave_points-1;




                while (isRecording) {
                    int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
                    max_value = 0;
                    // Peak of this read; max_punto keeps the peak since the last wave point.
                    for (short s : buffer) {
                        if (s > max_value) max_value = s;

                    }


                    if (max_value > max_punto) max_punto = max_value;


                    time_after = Calendar.getInstance().getTimeInMillis();
                    // dt is the seconds since the loop began, and old is the dt at the last point;
                    // a point is due once a full interval has passed.
                    dt = dt + (time_after - time_before) / 1000f;
                    time_before = time_after;

                    if (dt >= intervalTime+old) {



                            // Smoothed point: 0.7769 × new peak + 0.2231 × previous point. For
                            // example, a peak of 3000 after a point of 1000 gives 2553.8.
                            wave_point = max_punto*b_30+a_30*wave_old;


                            // Number of whole intervals since the last point, usually 1. A stalled
                            // loop can give 2 or more, and each one gets a point.
                            k_max = (int)Math.floor((dt-old)/intervalTime);
                            for (k=0; k<k_max; k++){
                                if (ind_wave_current<wave_points-1) ind_wave_current++;

                                else {
                                    // shift wave


                                    System.arraycopy(wave, 1, wave, 0, wave_points-1);
                                    // After the shift every stored index drops by one, so each
                                    // span stays over the same audio.
                                    for (j = 0; j<ind_start.length; j++) {
                                        ind_stop[j] = ind_stop[j]-1;
                                        ind_start[j] = ind_start[j]-1;
                                    }

                                    for (j = 0; j<ind_start_std.length; j++) {
                                        ind_start_std[j] = ind_start_std[j]-1;
                                    }

                                    for (j = 0; j<ind_stop_std.length; j++) {
                                        ind_stop_std[j] = ind_stop_std[j]-1;
                                    }

                                }

                                // Points step linearly from wave_old to wave_point. With k_max 2,
                                // old 1000 and new 3000, the slots get 2000 and then 3000.
                                wave[ind_wave_current] =  wave_old + ((float)(k+1)/(float)k_max*(wave_point-wave_old));
                            }

                            wave_old = wave_point;
                            // old takes dt itself, so the next point is due one interval from now
                            // and any leftover fraction of an interval is dropped.
                            old = dt;
                            max_punto = 0;
                            // The array has moved one slot, so the draw loop's scroll offset
                            // restarts from zero.
                            shift = 0;

                        }

                        //do stuff with buffer
                            for (i = 0; i < bufferReadResult; i++) {

                                dos.writeShort(buffer[i]);
                                // Both files get the same samples, big-endian, because
                                // DataOutputStream.writeShort writes the high byte first.
                                // standardRec sets isRecordingStd only after dosStd is opened.
                                if (isRecordingStd)  dosStd.writeShort(buffer[i]);



                        }



                    publishProgress(r); // Calling onProgressUpdate()
                    r++;
                }
                // TrimAudio reads the file next, before onPostExecute closes it on the main thread.
                dos.flush();

            } catch (Throwable t) {

                // Any exception or error ends the loop here with only a log line; onPostExecute
                // still runs closeAudioFiles.
                Log.e("AudioRecord", "Recording Failed");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Void result) {

            closeAudioFiles();

        }
    }

    /**
     * touch_runnable makes the night cut for the tap count, then resets the count.
     * long_touch_runnable returns to day mode only if the finger is still down when it runs.
     */
    private void setRunnables() {

        touch_runnable = new Runnable() {
            @Override
            public void run() {
                cutDelayed(touch_counter);
                touch_counter=0;
            }
        };

        long_touch_runnable = new Runnable() {
            @Override
            public void run() {
                if (isDown) {
                    goDayMode();
                }
            }
        };
    }

    /**
     * Sizes a placeholder to the status-bar height, because the layout is drawn under the status
     * bar with SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.
     */
    private void createFakeStatusBar () {


        fakeStatusBar = (Button) findViewById(R.id.status_bar_empty);
        params = fakeStatusBar.getLayoutParams();
        params.height = SessionActivity.titleBarHeight;
        fakeStatusBar.setLayoutParams(params);
    }

    /**
     * Ends listening from the UI side: cancels the notification, clears isRecording so the
     * recorder loop ends, and closes the raw stream, ignoring errors, before finishing.
     */
    protected void closeActivity()  {

        iconOff();
        isRecording = false;

        try {
            dos.close();
        } catch (Exception e) {

        }

        SessionActivity.goForADS();

        finish();

    }

    /**
     * Runs after the recorder loop has returned: stops and releases the microphone, closes the raw
     * stream and removes the notification.
     */
    public void closeAudioFiles() {

        try {

            audioRecord.stop();
            audioRecord.release();
            dos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        iconOff();
    }

    /**
     * isRecording is cleared first so the recorder loop ends. With AsyncTask's default serial
     * executor, the trim task's background work starts only after the recorder's doInBackground
     * has returned, with the raw file flushed.
     */
    private void convertTracks() {
        isRecording = false;
        iconOff();
        trimTask = new TrimAudio();
        trimTask.execute();
    }

    private void iconOff() {
        notificationManger.cancel(0);


    }

    /**
     * Posts the notification, then starts the recorder task; createRecFile must already have set
     * recordingFile.
     */
    private void startRecording() {

        iconOn();
        recordTask = new RecordAudio();
        recordTask.execute();

    }


    /**
     * Opens PlayActivity for this session folder and finishes this activity.
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing PlayActivity.
     */
    public void goToTracks(){

        SessionActivity.goForADS();

        Intent mIntent = new Intent(getApplicationContext(),PlayActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("path", filePathString);
        mIntent.putExtra("sessionName", sessionName);

        startActivity(mIntent);
        finish();

    }

    /**
     * Loads or hides the banner, re-reads the sample rate, leaves night mode and restarts the draw
     * loop. removeCallbacks before post keeps a single loop even if one was still running.
     */
    @Override
    public void onResume()
    {

        mAdView = (AdView) findViewById(R.id.adView);

        if(SessionActivity.show_ads) {
            AdRequest adRequest = new AdRequest.Builder()

                    .build();

            mAdView.loadAd(adRequest);
        } else   mAdView.setVisibility(View.GONE);

        frequency = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("quality", 22050);
        risposto_popup = false;
        conversione_finita = false;
        if (night_mode) goDayMode();

        super.onResume();
        surfaceView.isItOk = true;
        handler.removeCallbacks(runnable);
        handler.post(runnable);
        SessionActivity.logEventFirebase("start_listening");
    }

    /**
     * Fixes the surface at the full display width and 0.4 of it in height, and stores both sizes
     * for setUpWave and drawing.
     */
    private void defineCanvasSize()
    {

        surfaceView = (MySurfaceView)findViewById(R.id.sv);
        surfaceView.isItOk = true;

        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(displaySize);

        surfaceView.getHolder().setFixedSize(displaySize.x, (int)(displaySize.x*canvas_ratio));

        canvas_x = displaySize.x;
        canvas_y = (int)(displaySize.x*canvas_ratio);

    }

    /**
     * Switches to a black immersive screen with every control hidden; the draw loop stops at its
     * next tick because night_mode is set. The first-use tutorial test runs before night_mode is
     * set, so a refocus that calls this again does not repeat it.
     */
    public void goNightMode(View view){

        mDecorView = getWindow().getDecorView();

        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |   View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        fullView.setBackgroundColor(Color.BLACK);
        button1.setEnabled(false);
        button2.setEnabled(false);
        button3.setEnabled(false);
        stopButton.setEnabled(false);
        headerButton.setEnabled(false);
        headerButtonEmpty.setEnabled(false);
        nightButtonEmpty.setEnabled(false);
        nightButton.setEnabled(false);

        fakeStatusBar.setEnabled(false);

        surfaceView.setVisibility(View.INVISIBLE);
        button1.setVisibility(View.INVISIBLE);
        button2.setVisibility(View.INVISIBLE);
        button3.setVisibility(View.INVISIBLE);
        buttonRec.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        headerButton.setVisibility(View.INVISIBLE);
        headerButtonEmpty.setVisibility(View.INVISIBLE);
        headerButtonInfo.setVisibility(View.INVISIBLE);
        nightButtonEmpty.setVisibility(View.INVISIBLE);
        nightButtonInfo.setVisibility(View.INVISIBLE);
        nightButton.setVisibility(View.INVISIBLE);
        fakeStatusBar.setVisibility(View.INVISIBLE);

        mAdView.setVisibility(View.INVISIBLE);

        if (!night_mode && PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("first_time_night", true)) {
            night_tutorial = true;
            showFlipper();
        }

        night_mode = true;
        SessionActivity.logEventFirebase("go_night_mode");

    }

    /**
     * Name filter that keeps letters, digits and space characters, so a name cannot add path
     * separators or the underscores that separate fields in file names. "MY/TRACK_1" becomes
     * "MYTRACK1".
     */
    private void setCharFilter() {

        inputFilter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                StringBuilder filteredStringBuilder = new StringBuilder();


                for (int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);

                    if (isCharAllowed(currentChar)) {
                        filteredStringBuilder.append(currentChar);
                    }
                }


                // null tells the EditText to take the input unchanged. Otherwise the filtered text
                // replaces it, with spans copied when the source had them.
                CharSequence filteredString = filteredStringBuilder.length() == (end - start) ? null
                        : filteredStringBuilder;

                if (filteredString == null) {
                    return null;
                } else if (source instanceof Spanned) {
                    SpannableString spannableString = new SpannableString(
                            filteredString);
                    TextUtils.copySpansFrom((Spanned) source, start,
                            filteredStringBuilder.length(), null,
                            spannableString, 0);
                    return spannableString;
                } else {
                    return filteredString;
                }
            }

            private boolean isCharAllowed(char c) {
                return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);

            }
        };
    }

    /**
     * Order matters here: setContentView before any view lookup, defineCanvasSize before
     * setUpWave, createRecFile before startRecording, and setCharFilter before any name dialog.
     * Cut lengths default to 10, 30 and 300 seconds.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);


        length1 =  PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length1", 10);
        length2 =  PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length2", 30);
        length3 =  PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length3", 300);

        frequency = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("quality", 22050);

        //SET SCREEN TO ALWAYS ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        handler = new Handler();
        font_bold = Typeface.createFromAsset(getAssets(), "Comfortaa-Bold.ttf");
        font = Typeface.createFromAsset(getAssets(), "Comfortaa-Regular.ttf");
        setRunnables();
        notificationManger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slide_up_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_up);
        buttonList = (LinearLayout) findViewById(R.id.button_list);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            filePathString = extras.getString("path");
            sessionName = extras.getString("sessionName");
        }

        mDecorView = getWindow().getDecorView();
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_rec);

        createFakeStatusBar();
        defineCanvasSize();

        setUpWave();
        button1 = (Button) findViewById(R.id.lenght1_button);
        button1.setTypeface(font);
        button2 = (Button) findViewById(R.id.lenght2_button);
        button2.setTypeface(font);
        button3 = (Button) findViewById(R.id.lenght3_button);
        button3.setTypeface(font);
        buttonRec = (ImageButton) findViewById(R.id.rec_button);


        buttonRec.setBackgroundResource(R.drawable.mic_off);


        headerButton = (Button) findViewById(R.id.header_text);
        headerButtonEmpty = (Button) findViewById(R.id.header_empty);
        headerButtonInfo = (ImageButton) findViewById(R.id.header_info);
        headerButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 day_tutorial = true ;
                 showFlipper();

                SessionActivity.logEventFirebase("require_std_tutorial");
            }
        });

        headerButton.setEnabled(false);
        headerButtonEmpty.setEnabled(false);
        stopButton = (Button) findViewById(R.id.stop_button);
        nightButton = (Button) findViewById(R.id.night_button);
        nightButtonInfo = (ImageButton) findViewById(R.id.night_info);
        nightButtonEmpty = (Button) findViewById(R.id.night_empty);
        nightButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                night_tutorial = true;
                showFlipper();
                SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                editor.putBoolean("first_time_night", false);
                editor.commit();
                SessionActivity.logEventFirebase("require_night_tutorial");
            }
        });
        fullView = (RelativeLayout) findViewById(R.id.fullView);
        fullView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // In night mode a press schedules the long-press return to day mode. A release
                // within LONG_TOUCH_DURATION counts as a tap, capped at three, and reschedules the
                // cut for 1 s after the latest tap.
                if (night_mode && event.getAction() == MotionEvent.ACTION_DOWN) {
                    time_down = Calendar.getInstance().getTimeInMillis();
                    isDown = true;
                    handler.postDelayed(long_touch_runnable, LONG_TOUCH_DURATION);

                }
                if (night_mode && event.getAction() == MotionEvent.ACTION_UP) {
                    isDown = false;
                    time_up = Calendar.getInstance().getTimeInMillis();
                    if (time_up - time_down < LONG_TOUCH_DURATION) {
                        if (touch_counter<3) touch_counter++;
                        handler.removeCallbacks(touch_runnable);
                       handler.postDelayed(touch_runnable, DOUBLE_TOUCH_MAX_TIME);

                    }
                }
            return false;
            }
        });
        setButtonText();
         createRecFile();
        startRecording();

        // time_start is the zero point for pins, wave timing and the size estimate; it is set just
        // after the recorder task is started.
        time_start = Calendar.getInstance().getTimeInMillis();
        date_start = Calendar.getInstance().getTime();

        //SHOW FLIPPER
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int width =displaymetrics.widthPixels;
        // Swipe threshold for the tutorial: one twentieth of the screen width.
        MOVE_THRESH=(int) (width/20.0f);
        showFlipper();

        setCharFilter();

        params = buttonRec.getLayoutParams();
        // The record and length buttons share one square size, width/4.8, which is 225 px on a
        // 1080 px screen.
        params.height = (int) (width/4.8f);
        params.width = params.height;
        buttonRec.setLayoutParams(params);
        button1.setLayoutParams(params);
        button2.setLayoutParams(params);
        button3.setLayoutParams(params);


    }

    /**
     * When focus returns, day mode replays the entry animations and restarts the draw loop, while
     * night mode reapplies the night screen. dont_animate skips this once and is then cleared.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && !night_mode && !dont_animate) {

            findViewById(R.id.stop_button).startAnimation(slide_up);
            findViewById(R.id.night_layout).startAnimation(slide_up_up);
            controller = AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller);
            buttonList = (LinearLayout) findViewById(R.id.button_list);
            buttonList.setLayoutAnimation(controller);
            buttonList.startLayoutAnimation();
            startAnimation();
        }
        else if (hasFocus && night_mode && !dont_animate) {

            goNightMode(this.getCurrentFocus());
        }

        if (dont_animate) dont_animate = false;
    }

    /**
     * Toggles a standardRec take. A stop appends the current slot to ind_stop_std, stamps the stop
     * time and asks for a name. A start appends the slot to ind_start_std and opens a fresh,
     * truncating stream on recordingFileStd before setting isRecordingStd.
     */
    public void standardRec (View v) {

        if (isRecordingStd) {

            ind_stop_std_temp = Arrays.copyOf(ind_stop_std, ind_stop_std.length + 1);
            ind_stop_std_temp[ind_stop_std_temp.length - 1] = ind_wave_current;
            ind_stop_std = ind_stop_std_temp;

            stop_time_std = Calendar.getInstance().getTimeInMillis();
            buttonRec.setBackgroundResource(R.drawable.mic_off);

            isRecordingStd = false;
            stopRecordingStd();
        }
        else {

            ind_start_std_temp =  Arrays.copyOf(ind_start_std, ind_start_std.length + 1);
            ind_start_std_temp [ind_start_std_temp.length - 1] = ind_wave_current;
            ind_start_std = ind_start_std_temp ;

            start_time_std = Calendar.getInstance().getTimeInMillis();

            try {
                dosStd = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(recordingFileStd)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            buttonRec.setBackgroundResource(R.drawable.mic_on);
            isRecordingStd = true;
        }


    }

    /**
     * Name dialog for a standardRec take. The length shows in seconds under a minute, otherwise in
     * rounded minutes (90 s shows 2). The name comes from the OK button or, on any other dismiss,
     * from whatever was typed; empty input gets the untitled string.
     */
    public void stopRecordingStd() {

        nameSet = false;
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_insert_text);

        Button textButton = (Button) dialog.findViewById(R.id.text_button);
        textButton.setTypeface(font);
        int lenght_snip = (int)((stop_time_std-start_time_std)/1000);

        if (lenght_snip<60)  textButton.setText(str(R.string.you_saved_the_last) + " " + lenght_snip +" "+ str(R.string.seconds) + "\n" + str(R.string.insert_title));
        else  textButton.setText(str(R.string.you_saved_the_last)+ " " +Math.round(lenght_snip/60f) + " " + str(R.string.minutes) + "\n"+ str(R.string.insert_title));

        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setTypeface(font);

        input = (EditText) dialog.findViewById(R.id.track_name);

        input.setFilters(new InputFilter[] { new InputFilter.AllCaps(), inputFilter });
        input.setTypeface(font);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (input.getText().toString().isEmpty()) nameStd = str(R.string.untitled);
                else nameStd = input.getText().toString();
                nameSet = true;
                dialog.dismiss();
                dont_animate=true;
                renameFile();



            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface arg0) {


                if (!nameSet) {
                    if (input.getText().toString().isEmpty()) nameStd = str(R.string.untitled);
                    else nameStd = input.getText().toString();
                }

                dont_animate=true;

                renameFile();

            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Labels each length button in seconds under 60, otherwise in rounded minutes, so 300 shows 5
     * and 90 shows 2.
     */
    public void setButtonText() {
        if (length1<60) button1.setText(length1+"\n" + str(R.string.seconds));
        else button1.setText(Math.round(length1/60f) +"\n" + str(R.string.minutes));

        if (length2<60) button2.setText(length2+"\n" + str(R.string.seconds));
        else button2.setText(Math.round(length2/60f) +"\n" + str(R.string.minutes));

        if (length3<60) button3.setText(length3+"\n" + str(R.string.seconds));
        else button3.setText(Math.round(length3/60f) +"\n" + str(R.string.minutes));

        headerButton.setText(sessionName);

    }

    /**
     * Restarts the draw loop, replacing any pending run, before setting up the pulse animation.
     */
    public void startAnimation(){
        //ANIMAZIONE PULSE BOTTONE RECORD
        surfaceView.isItOk = true;
        handler.removeCallbacks(runnable);
        handler.post(runnable);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                if (!night_mode) {
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse);
                    anim.setAnimationListener(this);}
            }
        });

    }


    /**
     * Records a cut ending now: pin is ms since start and pin_length is the length in ms. The wave
     * span ends at the newest slot and starts length/intervalTime slots back: 10 s over 0.6 s
     * points starts 16 slots back, at 83. A 300 s cut starts at -401 and is clamped when drawn.
     */
    public void cut(int length_temp){

        pin_temp = Arrays.copyOf(pin, pin.length + 1);
        pin_temp[pin_temp.length - 1] = Calendar.getInstance().getTimeInMillis() - time_start;
        pin = pin_temp;

        pin_temp = Arrays.copyOf(pin_length, pin_length.length + 1);
        pin_temp[pin_temp.length - 1] = length_temp * 1000;
        pin_length = pin_temp;

        ind_start_temp = Arrays.copyOf(ind_start, ind_start.length + 1);
        ind_start_temp[ind_start_temp.length - 1] =  ind_wave_current-(int)Math.floor(length_temp/intervalTime);
        ind_start = ind_start_temp;

        ind_stop_temp =  Arrays.copyOf(ind_stop, ind_stop.length + 1);
        ind_stop_temp [ind_stop_temp .length - 1] = ind_wave_current ;
        ind_stop = ind_stop_temp ;

        // Starts the highlight animation for this cut.
        waveAnimation = 1;

    }


    /**
     * Night cut for 1, 2 or 3 taps, using length1, length2 or length3. It runs
     * DOUBLE_TOUCH_MAX_TIME after the last tap, so pin and span move back by that much. Two taps
     * with a 30 s length give a stop of 99-1 = 98 and a start of 98-50 = 48.
     */
    public void cutDelayed(int touch_counter){

        int length_temp = 0;

        if (touch_counter == 1) length_temp= length1;
        if (touch_counter == 2) length_temp= length2;
        if (touch_counter == 3) length_temp= length3;

        pin_temp = Arrays.copyOf(pin, pin.length + 1);
        pin_temp[pin_temp.length - 1] = Calendar.getInstance().getTimeInMillis()- time_start-DOUBLE_TOUCH_MAX_TIME;
        pin = pin_temp;

        pin_temp = Arrays.copyOf(pin_length, pin_length.length + 1);
        pin_temp[pin_temp.length - 1] = length_temp*1000;
        pin_length = pin_temp;

        ind_start_temp = Arrays.copyOf(ind_start, ind_start.length + 1);
        ind_start_temp[ind_start_temp.length - 1] =  ind_wave_current-(int)Math.floor(DOUBLE_TOUCH_MAX_TIME/1000f/intervalTime)-(int)Math.floor(length_temp/intervalTime);

        ind_start = ind_start_temp;

        ind_stop_temp =  Arrays.copyOf(ind_stop, ind_stop.length + 1);
        ind_stop_temp [ind_stop_temp .length - 1] = ind_wave_current-(int)Math.floor(DOUBLE_TOUCH_MAX_TIME/1000f/intervalTime) ;
        ind_stop = ind_stop_temp ;

       // Night cuts get the night-mode string as their name at once, with no dialog.
       nameList.add(str(R.string.night_mode));

    }


    /**
     * Cuts now; the name dialog opens popUpDelay (500 ms) later, after the ten-frame highlight
     * animation (about 270 ms) has run.
     */
    public void cutLenght1(View v){
        cut(length1);
        handler.postDelayed(new Runnable() {
            public void run() {
                displayPopup(length1);
            }
        }, popUpDelay);
    }

    public void cutLenght2(View v){
        cut(length2);
        handler.postDelayed(new Runnable() {
            public void run() {
                displayPopup(length2);
            }
        }, popUpDelay);
    }

    public void cutLenght3(View v){
        cut(length3);

        handler.postDelayed(new Runnable() {
            public void run() {
                displayPopup(length3);
            }
        }, popUpDelay);
    }

    /**
     * Fixes the stop time used for the kept track's name and marks that TrimAudio should end in
     * the tracks list.
     */
    public void stopListening(View v) {

        time_stop = Calendar.getInstance().getTimeInMillis();
        stop_listening_pressed = true;
        askForKeepEntire();

    }

    /**
     * Name dialog for a cut. Exactly one name reaches nameList per dialog, from OK or else from
     * the dismiss listener, which keeps names in step with pins. When keep_full_track is set, this
     * dialog names the full track and its dismiss starts trimming.
     */
    public void displayPopup(int lenght_snip){

        nameSet = false;
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_insert_text);

        Button textButton = (Button) dialog.findViewById(R.id.text_button);
        textButton.setTypeface(font);

        if (lenght_snip<60)  textButton.setText(str(R.string.you_saved_the_last) + " " + lenght_snip +" "+ str(R.string.seconds) + "\n" + str(R.string.insert_title));
        else  textButton.setText(str(R.string.you_saved_the_last)+ " " +Math.round(lenght_snip/60f) + " " + str(R.string.minutes) + "\n"+ str(R.string.insert_title));


        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setTypeface(font);
        input = (EditText) dialog.findViewById(R.id.track_name);

        input.setFilters(new InputFilter[] { new InputFilter.AllCaps(), inputFilter });
        input.setTypeface(font);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (input.getText().toString().isEmpty()) nameList.add(str(R.string.untitled));
                else nameList.add(input.getText().toString());
                nameSet = true;
                dialog.dismiss();
                dont_animate=true;

            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface arg0) {


                if (!nameSet) {
                    if (input.getText().toString().isEmpty()) nameList.add(str(R.string.untitled));
                    else nameList.add(input.getText().toString());
                }

                if (keep_full_track) convertTracks();

            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }


    /**
     * Looks up a string resource by id.
     */
    public String str (int res_id) {
        return getResources().getString(res_id);
    }

}
