package io.pelnerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import io.pelnerix.stub.MacSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** One test a job: the launcher Activity against the Mac stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private MacSender mac;
    private ActivityController<MainActivity> c;
    private MainActivity a;

    @After
    public void end() throws Exception {
        if (c != null) c.pause().stop().destroy();
        if (mac != null) mac.stop();
    }

    private MainActivity launch(String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("--port", "0"));
        args.addAll(List.of(options));
        mac = new MacSender(args.toArray(new String[0])).start();
        c = Start.launch();
        a = c.get();
        return a;
    }

    private MainActivity connect(String... options) throws Exception {
        launch(options);
        type(R.id.address, "127.0.0.1:" + mac.port());
        a.findViewById(R.id.connect).performClick();
        return a;
    }

    private void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void until(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Start.pass(50);
        assertTrue(done.getAsBoolean());
    }

    private boolean heard(String s) {
        synchronized (mac.heard) {
            for (String h : mac.heard) if (h.contains(s)) return true;
        }
        return false;
    }

    private void touch(int action, float x, float y, long at) {
        long t0 = android.os.SystemClock.uptimeMillis();
        a.findViewById(R.id.video).dispatchTouchEvent(MotionEvent.obtain(t0, t0 + at, action, x, y, 0));
    }

    @Test
    public void findsMacsOnTheNetwork() throws Exception {
        mac = new MacSender(new String[]{"--port", "0", "--name", "Desk"}).start();
        List<Discovery.Found> found = Discovery.find(mac.port(), "127.0.0.1", false, 600);
        assertTrue(found.stream().anyMatch(f -> f.toString().matches("Desk  \\(.*:" + mac.port() + "\\)")));
    }

    @Test
    public void connectsByTypedAddressAndExplainsBadInput() throws Exception {
        launch();
        type(R.id.address, "127.0.0.1:0");
        a.findViewById(R.id.connect).performClick();
        Start.pass(600);
        assertEquals(ConnectRules.errorHint("bad port"), text(R.id.hint));
        type(R.id.address, "127.0.0.1:" + mac.port());
        a.findViewById(R.id.connect).performClick();
        until(() -> a.rx.state() == StreamReceiver.STATE_STREAMING && heard("HELLO from"));
    }

    @Test
    public void connectsOverTheUsbCable() throws Exception {
        launch("--port", String.valueOf(LVTP.DEFAULT_PORT));
        a.findViewById(R.id.usb).performClick();
        until(() -> a.rx.isUsb() && a.decoder.framesRendered() > 0);
        assertTrue(heard("cable connection"));
    }

    @Test
    public void receivesRepairsAndDecodesVideo() throws Exception {
        connect("--lose", "5", "--cut", "9");
        until(() -> a.decoder.framesRendered() >= 10 && a.rx.reassembler().fecRepaired > 0
                && a.rx.reassembler().partialFed > 0 && a.rx.reassembler().retxIn > 0 && heard("keyframe decoded"));
    }

    @Test
    public void playsAudio() throws Exception {
        Set<Thread> before = audioWorkers();
        connect();
        until(() -> a.rx.audio.framesPlayed > 0);
        Set<Thread> old = audioWorkers();
        old.removeAll(before);
        // An offer right after stop, before the playing worker looks again: that worker still ends.
        synchronized (a.rx.audio) {
            a.rx.audio.stop();
            a.rx.audio.offer(AudioRules.CODEC_LC, new byte[]{0x11, (byte) 0x90}, List.of(new byte[]{1}), false);
        }
        for (Thread t : old) t.join(2000);
        assertTrue(old.stream().noneMatch(Thread::isAlive));
    }

    private static Set<Thread> audioWorkers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("pelnerix.audio")).collect(Collectors.toSet());
    }

    @Test
    public void showsStillsUntilTheNextEpoch() throws Exception {
        connect("--epoch-seconds", "2");
        until(() -> a.findViewById(R.id.still).getVisibility() == View.VISIBLE);
        until(() -> a.rx.epochChanges > 0);
        Start.pass(100);
        assertTrue(((StillOverlay) a.rx.stillListener).summary().matches(".*cleared=[1-9].*"));
    }

    @Test
    public void pairsAndSealsTheSession() throws Exception {
        connect();
        until(() -> a.rx.isEncrypted() && heard("sealed session") && a.rx.touchControl);
        Start.tap(a.findViewById(R.id.video), 10, 10, 0);
        until(() -> heard("input kind=1 x=") && heard(" sealed"));
        assertEquals(0, a.rx.pktsBadTag);
    }

    @Test
    public void refusesAWrongProof() throws Exception {
        connect("--wrong-proof");
        until(() -> a.rx.badAnnounces > 1);
        assertFalse(a.rx.isEncrypted());
    }

    @Test
    public void refusesAReplayedPacket() throws Exception {
        connect("--replay");
        until(() -> a.rx.pktsReplayed > 0 && a.rx.isEncrypted());
    }

    @Test
    public void showsUnsealedVideoOnlyWhenAllowed() throws Exception {
        connect("--unsealed");
        until(() -> a.findViewById(R.id.question).getVisibility() == View.VISIBLE);
        assertTrue(a.rx.pktsUnsealed > 0);
        assertEquals(0, a.rx.ausToDecoder);
        a.findViewById(R.id.allow).performClick();
        until(() -> a.rx.ausToDecoder > 0);
    }

    @Test
    public void sendsTouchInput() throws Exception {
        connect();
        until(() -> a.rx.touchControl && a.rx.isEncrypted());
        touch(MotionEvent.ACTION_DOWN, 10, 10, 0);
        touch(MotionEvent.ACTION_MOVE, 60, 10, 20);
        touch(MotionEvent.ACTION_MOVE, 90, 30, 40);
        touch(MotionEvent.ACTION_UP, 90, 30, 60);
        Start.tap(a.findViewById(R.id.video), 20, 20, 600);
        until(() -> heard("input kind=3") && heard("input kind=4") && heard("input kind=5") && heard("input kind=7"));
    }

    @Test
    public void sendsKeysAndText() throws Exception {
        connect();
        until(() -> a.rx.keysAvailable && a.rx.isEncrypted());
        type(R.id.typing, "hé");
        until(() -> heard("input text \"hé\"") && text(R.id.status).endsWith("> hé"));
        ((EditText) a.findViewById(R.id.typing)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        until(() -> heard("input key usage=" + KeyRules.RETURN + " ") && heard("input key usage=" + KeyRules.LEFT + " "));
    }

    @Test
    public void followsTheMacsControls() throws Exception {
        connect();
        until(() -> a.rx.keysAvailable && ((CheckBox) a.findViewById(R.id.setting)).isChecked());
        Start.pass(100);
        assertEquals(0.8f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(a.findViewById(R.id.typing).isFocused());
        a.findViewById(R.id.setting).performClick();
        until(() -> heard("input setting field=1 value=0"));
        // The Mac's answers to the next HELLOs report the value it now holds.
        int[] reports = {0};
        StreamReceiver.SettingsListener shown = a.rx.settingsListener;
        a.rx.settingsListener = (value, enabled) -> { reports[0]++; shown.settings(value, enabled); };
        until(() -> reports[0] > 1);
        Start.pass(100);
        assertFalse(((CheckBox) a.findViewById(R.id.setting)).isChecked());
        a.findViewById(R.id.setting).performClick();
        until(() -> heard("input setting field=1 value=1"));
        int seen = reports[0];
        until(() -> reports[0] > seen + 1);
        Start.pass(100);
        assertTrue(((CheckBox) a.findViewById(R.id.setting)).isChecked());
    }

    @Test
    public void showsStatusAndStats() throws Exception {
        connect();
        until(() -> text(R.id.status).startsWith("streaming") && text(R.id.stats).contains("audio in="));
        assertTrue(text(R.id.stats).contains("rendered"));
    }

    @Test
    public void disconnectsAndForgetsThePairedMac() throws Exception {
        connect();
        until(() -> a.rx.isEncrypted());
        byte[] key = a.rx.pairedMacKey;
        a.findViewById(R.id.forget).performClick();
        until(() -> heard("GOODBYE") && text(R.id.status).startsWith("idle"));
        assertFalse(a.rx.macTrust.announced(key));
    }
}
