package dtmf;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.EOFException;
import java.io.IOException;

import audio.AudioException;
import dsp.GoertzelFilter;

/**
 * DTMF tones (0-9, A-D, * and #): plays a message as standard tone pairs, or finds the tones in a
 * buffer of 16-bit PCM samples (held as doubles).
 */
public class DtmfToneCodec {

    /**
     * Row = index / 4 and column = index % 4, matching FREQUENCIES; e.g. '5' is 770 Hz with 1336
     * Hz.
     */
    private static final String SYMBOLS = "123A456B789C*0#D";
    private static final double[] FREQUENCIES = { 697, 770, 852, 941, 1209, 1336, 1477, 1633 };
    /** Smallest mean square (16-bit scale) of a frame worth analysing. */
    private static final double MIN_POWER = 50 * 50;

    /** Length in ms of the shortest tone the decoder must catch. */
    private static int toneDuration = 95;

    private final int sampleRate;
    private char[] message;
    private int toneOnMs;
    private int toneOffMs;
    private short[] pcm;
    private double[] samples;
    private String tones = "";

    public static void setToneDuration(int ms) {
        toneDuration = ms;
    }

    /** A codec that plays the message; throws for a character that is not a DTMF symbol. */
    public DtmfToneCodec(char[] message, int sampleRate, int toneOnMs, int toneOffMs) throws ToneException {
        for (char c : message) {
            if (SYMBOLS.indexOf(c) < 0) {
                throw new ToneException("Not a DTMF symbol: " + c);
            }
        }
        this.message = message;
        this.sampleRate = sampleRate;
        this.toneOnMs = toneOnMs;
        this.toneOffMs = toneOffMs;
    }

    /** A codec that finds the tones in the samples; throws if the rate cannot hold them. */
    public DtmfToneCodec(double[] samples, int sampleRate) throws AudioException {
        // The rate must exceed twice the highest tone, 1633 Hz, i.e. 3266 Hz.
        if (samples == null || sampleRate <= 2 * FREQUENCIES[7]) {
            throw new AudioException("No samples, or sample rate too low for DTMF: " + sampleRate);
        }
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    /** Builds the sound (a pause, then each tone followed by a pause); true if it can be played. */
    public boolean canPlay() {
        // Milliseconds to samples, e.g. 100 ms at 8000 Hz is 800.
        int on = toneOnMs * sampleRate / 1000;
        int off = toneOffMs * sampleRate / 1000;
        // Leading pause, then each tone with its trailing pause.
        pcm = new short[off + message.length * (on + off)];
        for (int t = 0; t < message.length; t++) {
            int symbol = SYMBOLS.indexOf(message[t]);
            double low = 2 * Math.PI * FREQUENCIES[symbol / 4] / sampleRate;
            double high = 2 * Math.PI * FREQUENCIES[4 + symbol % 4] / sampleRate;
            int start = off + t * (on + off);
            for (int i = 0; i < on; i++) {
                // Each tone peaks at 14000, so the pair stays within the 16-bit range (28000).
                pcm[start + i] = (short) (14000 * (Math.sin(low * i) + Math.sin(high * i)));
            }
        }
        // Returns a negative error for a rate or format the device cannot play.
        return AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
    }

    /** Plays the sound built by canPlay() on the music stream and returns when it has played. */
    public void play() {
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length * 2, AudioTrack.MODE_STATIC);
        track.write(pcm, 0, pcm.length);
        track.play();
        try {
            // Blocks the caller for the length of the sound, e.g. 8000 samples at 8000 Hz is 1 s.
            Thread.sleep(pcm.length * 1000L / sampleRate);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag; the track is still released, which may cut the sound
            // short.
            Thread.currentThread().interrupt();
        }
        track.release();
    }

    /**
     * Finds the tones: frames of a third of the shortest tone (so that a tone cut by the buffer's
     * edge still fills a frame on one side), half overlapped and Hamming windowed. A frame holds a
     * symbol when it is loud enough, one row and one column frequency stand out in their groups,
     * and the two carry most of its energy. Each run of equal frames gives its symbol once.
     */
    public void analyze() throws IOException, ToneException {
        if (samples == null) {
            throw new ToneException("No samples to analyse");
        }
        // Example: 95 ms at 8000 Hz gives frames of 253 samples.
        int frame = toneDuration * sampleRate / 3000;
        if (samples.length < frame) {
            throw new EOFException("Fewer samples than one frame: " + samples.length);
        }
        double[] window = new double[frame];
        double sum = 0;
        double sumSquares = 0;
        for (int i = 0; i < frame; i++) {
            window[i] = 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (frame - 1));
            sum += window[i];
            sumSquares += window[i] * window[i];
        }
        GoertzelFilter[] filters = new GoertzelFilter[8];
        for (int f = 0; f < 8; f++) {
            filters[f] = new GoertzelFilter(FREQUENCIES[f], sampleRate, frame);
        }
        StringBuilder found = new StringBuilder();
        int previous = -1;
        double[] buffer = new double[frame];
        // Steps half a frame, so each tone spans several frames.
        for (int start = 0; start + frame <= samples.length; start += frame / 2) {
            double energy = 0;
            for (int i = 0; i < frame; i++) {
                buffer[i] = samples[start + i] * window[i];
                energy += buffer[i] * buffer[i];
            }
            int symbol = -1;
            // Divided by the window's energy, this estimates the unwindowed mean square, compared
            // with MIN_POWER (50 rms).
            if (energy / sumSquares > MIN_POWER) {
                double[] power = new double[8];
                for (int f = 0; f < 8; f++) {
                    power[f] = filters[f].filter(buffer);
                }
                int row = strongest(power, 0);
                int column = strongest(power, 4);
                if (row >= 0 && column >= 0) {
                    // share of the frame's energy in the two tones: 1 for a clean tone pair
                    double share = 2 * (power[row] + power[column]) * sumSquares / (sum * sum * energy);
                    // The two tones must be within 10 times each other's power.
                    if (share > 0.6 && power[row] < 10 * power[column] && power[column] < 10 * power[row]) {
                        // Column is 4..7; e.g. row 1 with column 5 gives symbol 5.
                        symbol = row * 4 + column - 4;
                    }
                }
            }
            // A silent or unclear frame in between lets the same symbol count again.
            if (symbol >= 0 && symbol != previous) {
                found.append(SYMBOLS.charAt(symbol));
            }
            previous = symbol;
        }
        tones = found.toString();
    }

    /** {the DTMF symbols found, in order} ("" if none). */
    public String[] getTones() {
        // A single element holding every symbol found.
        return new String[] { tones };
    }

    /** Index of the group's (4 from first) strongest frequency, -1 unless 4 times any other. */
    private static int strongest(double[] power, int first) {
        int best = first;
        for (int f = first + 1; f < first + 4; f++) {
            if (power[f] > power[best]) {
                best = f;
            }
        }
        for (int f = first; f < first + 4; f++) {
            // The winner must hold at least 4 times any other frequency; a tie gives -1.
            if (f != best && power[f] * 4 > power[best]) {
                return -1;
            }
        }
        return best;
    }
}
