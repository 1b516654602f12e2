/*
 * The start example: runs the launcher Activity under Robolectric, which is the Android host here,
 * and does the host's part and no more. It gives the Activity a surface, enters the Mac's address
 * (-Dmac=HOST[:PORT], or the first Mac found when none is given), presses connect, prints what the
 * screen shows each second for -Dseconds=N, taps the picture and types once while streaming, then
 * disconnects. Run: mvn -q test -Dtest=Start -Dmac=127.0.0.1 -Dseconds=10
 */
package io.pelnerix.client;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Lets real time pass on the host's clock and main looper, in 10 ms steps. */
    static void pass(long ms) {
        for (long t = 0; t < ms; t += 10) {
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The Activity, started and given a surface as the host would. */
    static ActivityController<MainActivity> launch() {
        // The device's H.264 decoder: input buffers big enough for a picture, output passed on.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> out.put(in)));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Surface surface = new Surface(new SurfaceTexture(0));
        c.get().surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        });
        return c;
    }

    static void tap(View v, float x, float y, long holdMs) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void run() {
        String mac = System.getProperty("mac", "");
        int seconds = Integer.getInteger("seconds", 10);
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        EditText address = a.findViewById(R.id.address);
        if (mac.isEmpty()) {
            Spinner macs = a.findViewById(R.id.macs);
            for (int i = 0; i < 100 && macs.getCount() == 0; i++) pass(100);
            if (macs.getCount() > 0) macs.getOnItemSelectedListener().onItemSelected(macs, null, 0, 0);
        } else {
            address.setText(mac);
        }
        System.out.println("screen: connecting to " + address.getText());
        a.findViewById(R.id.connect).performClick();
        boolean typed = false;
        for (int s = 1; s <= seconds; s++) {
            pass(1000);
            if (!typed && a.rx.state() == StreamReceiver.STATE_STREAMING && a.rx.keysAvailable) {
                typed = true;
                tap(a.findViewById(R.id.video), 10, 10, 0);
                ((EditText) a.findViewById(R.id.typing)).setText("hi");
            }
            System.out.println("screen at " + s + " s: " + text(a, R.id.status) + " | " + text(a, R.id.hint)
                    + (a.findViewById(R.id.still).getVisibility() == View.VISIBLE ? " | still shown" : "")
                    + (a.findViewById(R.id.question).getVisibility() == View.VISIBLE ? " | asks to show unsealed video" : "")
                    + "\n  " + text(a, R.id.stats).replace("\n", "\n  "));
        }
        a.findViewById(R.id.disconnect).performClick();
        pass(500);
        System.out.println("screen: " + text(a, R.id.status));
        c.pause().stop().destroy();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
