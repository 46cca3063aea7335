package com.privonor.lockonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privonor.lockonme.activities.BaseActivity;
import com.privonor.lockonme.activities.ConnectedTargetActivity;
import com.privonor.lockonme.activities.ExternalTargetsActivity;
import com.privonor.lockonme.activities.PositionServiceActivity;
import com.privonor.lockonme.fft.AnalyzeActivity;
import com.privonor.lockonme.other.OwnPositionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.server.TargetServerClient;
import dtmf.DtmfToneCodec;

/** F1 (DTMF tones played) and F2 (microphone: spectrum, decoding into a fixed or a tracked target) of AnalyzeActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SoundTest.PcmTrack.class)
public class SoundTest {

    /** The speaker, as the host: Robolectric's AudioTrack hands on byte writes only; 16-bit writes go the same way. */
    @Implements(AudioTrack.class)
    public static class PcmTrack extends ShadowAudioTrack {
        /**
         * Robolectric's AudioTrack passes only byte writes to the audio data listener. This
         * override packs 16-bit writes as little-endian bytes, so they reach the same listener,
         * and it reports samples written rather than bytes.
         */
        @Implementation
        protected int native_write_short(short[] data, int off, int n, int format, boolean blocking) {
            // Each sample takes two bytes. Little-endian order matches how playedAt8k reads them
            // back.
            ByteBuffer b = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN);
            b.asShortBuffer().put(data, off, n);
            return native_write_byte(b.array(), 0, 2 * n, format, blocking) / 2;
        }
    }

    /**
     * Filled from the audio thread through the listener, so every write and read-and-reset holds
     * its lock.
     */
    private static final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /** The room at 8 kHz: each microphone hears, frame by frame, what sounds after it started; silence otherwise. */
    private static short[] air = new short[0];
    /**
     * The read position of each microphone in air, kept in a one-element array so it can be
     * advanced in place.
     */
    private static final Map<AudioRecord, int[]> heard = new HashMap<>();
    /** Real time a read takes, in ms (a buffer of 2048 samples lasts 256 ms; faster where the screen need not keep pace). */
    private static volatile int pace = 10;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private OwnPositionService service;

    /**
     * A microphone first heard here starts at the current end of air, so it hears only what is
     * sounded after its first read. For ch channels, each frame repeats one sample, e.g. ch=2, n=4
     * from position 0 gives air[0], air[0], air[1], air[1] and moves on by 2. Reads past the end
     * give zeros. It always returns n, after waiting pace ms.
     */
    private static int hear(AudioRecord r, short[] out, int off, int n) {
        synchronized (heard) {
            int[] at = heard.computeIfAbsent(r, k -> new int[] { air.length });
            int ch = r.getChannelCount();
            for (int i = 0; i < n; i++) out[off + i] = at[0] + i / ch < air.length ? air[at[0] + i / ch] : 0;
            at[0] = Math.min(at[0] + n / ch, air.length);
        }
        try { Thread.sleep(pace); } catch (InterruptedException ignored) { }
        return n;
    }

    /**
     * Swaps in a longer copy under the lock, so a read sees either the old room or the new one.
     */
    private static void sound(short[] pcm) {
        synchronized (heard) {
            short[] all = Arrays.copyOf(air, air.length + pcm.length);
            System.arraycopy(pcm, 0, all, air.length, pcm.length);
            air = all;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.standIn();
        service = AppHost.services();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> { synchronized (played) { played.write(bytes, 0, bytes.length); } });
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) { return hear(r, a, off, n); }
        });
        // A muted stream makes Generate show a dialog instead of playing, so each test starts at
        // an audible volume.
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The target maps are static, so each test clears them and starts with none.
        BaseActivity.targets.clear();
        BaseActivity.targetInfo.clear();
    }

    @After
    public void tearDown() {
        // Takes every opened screen down, so that its microphone stops before the room is cleared.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        AppHost.settle();
        played.reset();
        pace = 10;
        // The next test starts in silence, and every microphone counts as new again.
        synchronized (heard) { air = new short[0]; heard.clear(); }
    }

    /**
     * The controller is kept so that tearDown can take the screen down.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        return c.get();
    }

    /**
     * The click must open a list dialog and the picked item must start an activity; otherwise
     * there is no intent to open.
     */
    private AnalyzeActivity picked(Activity caller, int view, int item) {
        caller.findViewById(view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return open(AnalyzeActivity.class, shadowOf(caller).getNextStartedActivity());
    }

    /** The receiving phone: the tracking screen's "add target" menu, "Receive by DTMF sound". */
    private AnalyzeActivity listener() {
        return picked(open(ExternalTargetsActivity.class, null), R.id.button_addTarget, 4);
    }

    /** The connected target's details, shared by sound from its screen. */
    private AnalyzeActivity connectedTargetSender(String idSlashCode) {
        BaseActivity.targets.put(idSlashCode, new String[] { "2", "", "" });
        return picked(open(ConnectedTargetActivity.class, null), R.id.button_shareTrackingDetails, 3);
    }

    /** Presses Generate; returns what the speaker played, at the microphone's 8 kHz. */
    private static short[] send(AnalyzeActivity tx) {
        // The speaker plays at 44.1 kHz, and it is resampled to the microphone's rate.
        View generate = tx.findViewById(R.id.generateDTMFButton);
        generate.performClick();
        assertTrue(AppHost.waitFor(() -> played.size() > 0));
        return playedAt8k(44100);
    }

    /** A tone sequence from the app's encoder, played at 8 kHz. */
    private static short[] tonesOf(String message) throws Exception {
        DtmfToneCodec codec = new DtmfToneCodec(message.toCharArray(), 8000, 95, 150);
        assertTrue(codec.canPlay());
        // Played on its own thread so the test can wait for the bytes instead of blocking.
        new Thread(codec::play).start();
        assertTrue(AppHost.waitFor(() -> played.size() > 0));
        return playedAt8k(8000);
    }

    /**
     * Linear interpolation. For 44100 Hz, out[1] sits at x = 5.5125 and is in[5] plus 0.5125 of
     * the step to in[6]. The last index is clamped, and the length is computed in long because
     * in.length * 8000 overflows int past about 268,000 samples.
     */
    private static short[] playedAt8k(int rate) {
        byte[] b = played.toByteArray();
        // The next capture starts empty.
        played.reset();
        short[] in = new short[b.length / 2];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(in);
        short[] out = new short[(int) (in.length * 8000L / rate)];
        for (int i = 0; i < out.length; i++) {
            double x = i * (double) rate / 8000;
            int k = (int) x;
            out[i] = (short) (in[k] + (x - k) * (in[Math.min(k + 1, in.length - 1)] - in[k]));
        }
        return out;
    }

    /** The tones in 8 kHz samples, as the app's decoder finds them (repeats across its 2048-sample buffers collapsed). */
    private static String tones(short[] pcm) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pcm.length; i += 2048) {
            // copyOfRange pads the last buffer with zeros.
            short[] buffer = Arrays.copyOfRange(pcm, i, i + 2048);
            double[] d = new double[2048];
            for (int k = 0; k < 2048; k++) d[k] = buffer[k];
            DtmfToneCodec decoder = new DtmfToneCodec(d, 8000);
            decoder.analyze();
            s.append(decoder.getTones()[0]);
        }
        // A tone sounded twice in a row would also show once here, so repeated tones need
        // something between them to survive.
        return s.toString().replaceAll("(.)\\1+", "$1");
    }

    /** Does the action (time passing meanwhile, if asked); returns the message of the dialog that follows. */
    private static String dialogAfter(Runnable action, boolean timePasses) {
        // The dialog is compared by identity, so a dialog already showing does not count as the
        // answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        assertTrue(AppHost.waitFor(() -> {
            // Advances the main looper a second per poll, so delays in the app can run out when
            // nothing is sounded.
            if (timePasses) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowAlertDialog.getLatestAlertDialog() != before;
        }));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses Detect and sounds the samples (null: silence); returns the message of the dialog that follows. */
    private static String receive(AnalyzeActivity rx, short[] pcm) {
        return dialogAfter(() -> {
            // Detect comes first. A microphone hears only what is sounded after it starts, so
            // samples sounded earlier would be missed.
            rx.findViewById(R.id.detectDTMFButton).performClick();
            if (pcm != null) sound(pcm);
        }, pcm == null);
    }

    /** The column of the plot's highest point, if it is in the top eighth; else -1. */
    private static int peak(View plot) {
        // Only non-transparent pixels count as drawn. The first row that has one gives the highest
        // point.
        Bitmap bmp = Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888);
        plot.draw(new Canvas(bmp));
        for (int y = 0; y < bmp.getHeight() / 8; y++)
            for (int x = 0; x < bmp.getWidth(); x++)
                if (bmp.getPixel(x, y) != 0) return x;
        return -1;
    }

    private static long recording() {
        synchronized (heard) {
            return heard.keySet().stream().filter(r -> r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING).count();
        }
    }

    private static String text(int id) {
        // Html.fromHtml strips any markup in the string, so it compares equal to the plain text of
        // the dialog.
        return Html.fromHtml(RuntimeEnvironment.getApplication().getString(id)).toString();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void positionIsPlayedAsTonesAndReceivedAsAFixedTarget() throws Exception {
        AppHost.fix(-34.60372, -58.38159);
        PositionServiceActivity ops = open(PositionServiceActivity.class, null);
        // The service holds the position as float, so the fix is compared as a float literal.
        assertTrue(AppHost.waitFor(() -> service.getPosition()[0] == -34.60372f));
        AnalyzeActivity tx = picked(ops, R.id.button_send_fixed_pos, 3);
        // The German locale still gives dots as decimal separators on this line.
        assertEquals("Lat,Lon (DD): -34.60372,-58.38159", ((TextView) tx.findViewById(R.id.dtmf_details_fielda)).getText().toString());
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) help.findViewById(R.id.checkbox_instructionsDTMF_keep)).setChecked(true);
        help.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Ticking "keep" and closing the help stores the preference.
        assertTrue(BaseActivity.prefs.getBoolean("DTMF_INSTRUCTIONS", false));

        short[] pcm = send(tx);
        assertEquals("*AD3D4DBD6D0D3D7D2DCDAD5D8DBD3D8D1D5D9C#", tones(pcm));

        AnalyzeActivity rx = listener();
        rx.findViewById(R.id.detectDTMFButton).performClick();
        sound(pcm);
        assertTrue(AppHost.waitFor(rx::isFinishing));
        assertEquals(ExternalTargetsActivity.class.getName(), shadowOf(rx).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, BaseActivity.targetInfo.size());
        Map.Entry<String, String[]> fixed = BaseActivity.targetInfo.entrySet().iterator().next();
        assertTrue(fixed.getKey().startsWith("DTMF-"));
        assertEquals(Arrays.asList("-34.60372", "-58.38159", "DTMFtarget", "visible"),
                Arrays.asList(fixed.getValue()[0], fixed.getValue()[1], fixed.getValue()[7], fixed.getValue()[10]));
    }

    @Test
    public void targetIsPlayedAsTonesThenReceivedAuthenticatedAndTracked() throws Exception {
        assertEquals(2, TargetServerClient.verifyCredentials("Hunt7", "secret1", "sea2030"));
        short[] pcm = send(connectedTargetSender("Hunt7/sea2030"));
        assertEquals("*3747352617C36252707050805B#", tones(pcm));

        AnalyzeActivity rx = listener();
        // The sender's setup put this target in targets, so the receiving phone counts as
        // connected already.
        assertEquals(text(R.string.alreadyConnectedToTarget), receive(rx, pcm));
        BaseActivity.targets.clear(); // the receiving phone is not connected to it
        ConnectivityManager cm = rx.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no network, the target cannot be checked. The dialog offers to keep it instead.
        assertTrue(receive(rx, pcm).startsWith(text(R.string.pb_no_internet_no_target_DTMF1)));
        assertFalse(rx.isFinishing()); // the offer to keep it as preferred target waits for an answer
        // The same network info is put back for the next receive.
        shadowOf(cm).setActiveNetworkInfo(network);

        assertTrue(receive(rx, pcm).startsWith(text(R.string.lockedon_target_DTMF1)));
        // The target is stored under the upper-case form of what was sent.
        assertEquals("1", BaseActivity.targets.get("HUNT7/SEA2030")[0]);
        assertEquals("moving", BaseActivity.targetInfo.get("HUNT7/SEA2030")[7]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // yes, preferred
        // Runs the work the dialog posted, including the preference writes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HUNT7 SEA2030 true", BaseActivity.prefs.getString("PREFERRED_TARGET_ID", "") + " "
                + BaseActivity.prefs.getString("PREFERRED_TARGET_TRACKING_CODE", "") + " " + BaseActivity.prefs.getBoolean("PREFILL_PREFERRED_TARGET", false));
        assertEquals(ExternalTargetsActivity.class.getName(), shadowOf(rx).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void targetWhosePairsRepeatATonePassesAsSent() throws Exception {
        short[] pcm = send(connectedTargetSender("Troy0K/fox1b")); // Y0 = 30 05, 1B = 06 65
        assertEquals("*26382830D0585C10282106D65B#", tones(pcm));
        assertEquals(text(R.string.alreadyConnectedToTarget), receive(listener(), pcm));
    }

    @Test
    public void microphoneGivesTheLiveSpectrumWhosePeakThePlotReads() {
        AnalyzeActivity rx = listener();
        ActivityController<?> screen = screens.get(screens.size() - 1);
        pace = 256; // the plot takes each spectrum before the next buffer is read, as on a device
        short[] sine = new short[40000];
        // A 1000 Hz tone has 8 samples per cycle at 8 kHz; 40000 samples last 5 s.
        for (int i = 0; i < sine.length; i++) sine[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000));
        sound(sine);
        View plot = rx.findViewById(R.id.plot);
        int[] x = {-1};
        // the same peak twice in a row: the steady tone, not the splatter of its onset
        assertTrue(AppHost.waitFor(() -> { int p = peak(plot); boolean steady = p > 0 && p == x[0]; x[0] = p; return steady; }));
        int[] at = new int[2];
        plot.getLocationInWindow(at);
        // Touches the peak's column at mid-height, so the label reads out that frequency.
        rx.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + x[0], at[1] + plot.getHeight() / 2f, 0));
        String label = ((TextView) rx.findViewById(R.id.freq_db)).getText().toString();
        // The tolerance is two pixels of frequency, e.g. a width of 800 gives 5 Hz per pixel, so
        // ±10 Hz.
        assertEquals(1000, Integer.parseInt(label.substring(0, label.indexOf("hz"))), 2 * 4000.0 / plot.getWidth());
        // The axis spans 0 Hz to the Nyquist frequency of 8 kHz sampling.
        assertEquals("0hz 4000hz", ((TextView) rx.findViewById(R.id.min)).getText() + " " + ((TextView) rx.findViewById(R.id.max)).getText());

        // Resuming must open a new microphone while exactly one records, not a second one
        // alongside the first.
        int microphones = heard.size();
        screen.pause().resume(); // e.g. back from the permission dialog: still one recording
        assertTrue(AppHost.waitFor(() -> heard.size() > microphones && recording() == 1));
    }

    @Test
    public void detailsWithoutToneCodeOrAMutedVolumeShowTheirDialogs() {
        AnalyzeActivity tx = connectedTargetSender("Hunt-7/sea2030");
        View generate = tx.findViewById(R.id.generateDTMFButton);
        AudioManager audio = tx.getSystemService(AudioManager.class);
        // A muted volume is reported even when the details have no tone code, so it is checked
        // first.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        assertEquals(text(R.string.volume_muted_DTMF_error), dialogAfter(generate::performClick, false));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertEquals(text(R.string.targetdetails_no_DTMF), dialogAfter(generate::performClick, false));
        // Neither dialog may come after any sound.
        assertEquals(0, played.size());
    }

    @Test
    public void silenceOrMalformedTonesShowTheirDialogs() throws Exception {
        AnalyzeActivity rx = listener();
        assertEquals(text(R.string.blank_dtmf), receive(rx, null));
        assertEquals(text(R.string.invalid_dtmf), receive(rx, tonesOf("*48DCD2C#"))); // a position digit not after a D
        assertEquals(text(R.string.invalid_dtmf_tid), receive(rx, tonesOf("*5060C0708B#"))); // digits that code no character
        // The same tones a second time give the same answer, so the first attempt leaves nothing
        // behind.
        assertEquals(text(R.string.invalid_dtmf_tid), receive(rx, tonesOf("*5060C0708B#")));
        assertEquals(text(R.string.invalid_dtmf_tid), receive(rx, tonesOf("1*5060C0708B#"))); // a stray tone before the start, after three starts
    }
}
