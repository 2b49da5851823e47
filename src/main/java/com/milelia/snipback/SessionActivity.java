package com.milelia.snipback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Arrays;

/**
 * The start: names a new session, or opens the tracks of one already recorded. Each session is a
 * folder under mainPathString.
 */
public class SessionActivity extends Activity {

    public static String mainPathString = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SnipBack";
    public static int titleBarHeight;
    public static boolean show_ads = true;
    public static boolean timeToShowADS = false;
    private static FirebaseAnalytics mFirebaseAnalytics;

    private EditText sessionInput;
    private LinearLayout sessionList;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_session);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) titleBarHeight = getResources().getDimensionPixelSize(resourceId);

        sessionInput = (EditText) findViewById(R.id.session_name);
        sessionList = (LinearLayout) findViewById(R.id.sessions);
    }

    @Override
    public void onResume() {
        super.onResume();
        fillWithSessions();
    }

    private void fillWithSessions() {
        sessionList.removeAllViews();
        File[] folders = new File(mainPathString).listFiles();
        if (folders == null) return;
        Arrays.sort(folders);
        for (final File folder : folders) {
            if (!folder.isDirectory()) continue;
            Button sessionButton = new Button(this);
            sessionButton.setText(folder.getName());
            sessionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSession(PlayActivity.class, folder.getName());
                }
            });
            sessionList.addView(sessionButton);
        }
    }

    /**
     * An empty name gives the same UNTITLED folder that RecordActivity.createRecFile falls back to.
     */
    public void startSession(View v) {
        String name = sessionInput.getText().toString().toUpperCase();
        if (name.isEmpty()) name = getString(R.string.untitled).toUpperCase();
        openSession(RecordActivity.class, name);
    }

    private void openSession(Class<?> activity, String name) {
        Intent mIntent = new Intent(getApplicationContext(), activity);
        mIntent.putExtra("path", new File(mainPathString, name).getPath());
        mIntent.putExtra("sessionName", name);
        startActivity(mIntent);
    }

    /**
     * The next tracks screen shows an interstitial once.
     */
    public static void goForADS() {
        timeToShowADS = true;
    }

    /**
     * Without SessionActivity in this process (the notification reopened RecordActivity) there
     * is no context to reach the analytics SDK, so the event is dropped.
     */
    public static void logEventFirebase(String event) {
        if (mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent(event, new Bundle());
    }
}
