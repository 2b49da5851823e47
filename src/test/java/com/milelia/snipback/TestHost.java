package com.milelia.snipback;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests need of the Android host: a microphone, a surface to draw on, and waiting. */
final class TestHost {

    private TestHost() {
    }

    /** What the microphone hears now. */
    static volatile short level = 1234;

    /** Shorts the microphone has begun to give: a read counts from its start. */
    static volatile long heard;

    /** The microphone yields level at the real rate: a read of n shorts takes n/22050 s. */
    static void mic() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                heard += size;
                if (!lasts(size)) return 0;
                java.util.Arrays.fill(data, offset, offset + size, level);
                return size;
            }
        });
    }

    /** Takes as long as samples take at 22050 Hz; false when the thread was interrupted. */
    private static boolean lasts(int samples) {
        try {
            Thread.sleep(samples * 1000L / 22050);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Waits for the microphone's next read to begin, which lasts its length; gives heard then. */
    static long nextRead() {
        long now = heard;
        waitFor(() -> heard != now);
        return heard;
    }

    /** Idles the main looper until the condition holds; background tasks run on real threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric's SurfaceView holder has no surface; a device's has one the wave is drawn on. */
    @Implements(SurfaceView.class)
    public static class WaveSurface extends ShadowSurfaceView {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Canvas lockCanvas() {
                return surface.lockCanvas(new Rect());
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                surface.unlockCanvasAndPost(canvas);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** Robolectric's AudioTrack drops shorts; this one keeps them, played at the real rate. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        static final List<Short> played = new ArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            synchronized (played) {
                for (int i = offset; i < offset + size; i++) played.add(data[i]);
            }
            lasts(size);
            return size;
        }
    }
}
