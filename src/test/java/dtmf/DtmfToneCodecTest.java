package dtmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class DtmfToneCodecTest {

    private static final double[] LOW = { 697, 770, 852, 941 };
    private static final double[] HIGH = { 1209, 1336, 1477, 1633 };

    /** The tones found in 2048-sample buffers, as the recording thread joins them. */
    private static String detect(double[] signal) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int start = 0; start + 2048 <= signal.length; start += 2048) {
            DtmfToneCodec decoder = new DtmfToneCodec(Arrays.copyOfRange(signal, start, start + 2048), 8000);
            decoder.analyze();
            text.append(decoder.getTones()[0]);
        }
        return text.toString();
    }

    @Test
    public void messageAsToneSamplesIsDetected() throws Exception {
        String message = "*123A456B789C0D#";
        // 95 ms tones, 150 ms pauses at 8 kHz, after 1000 samples of lead-in, with noise
        double[] signal = new double[1000 + message.length() * 1960 + 4096];
        Random noise = new Random(1);
        for (int i = 0; i < signal.length; i++) {
            signal[i] = 500 * noise.nextGaussian();
        }
        for (int t = 0; t < message.length(); t++) {
            int symbol = "123A456B789C*0#D".indexOf(message.charAt(t));
            for (int i = 0; i < 760; i++) {
                signal[1000 + t * 1960 + i] += 8000 * (Math.sin(2 * Math.PI * LOW[symbol / 4] * i / 8000)
                        + Math.sin(2 * Math.PI * HIGH[symbol % 4] * i / 8000 + 1));
            }
        }
        // a tone cut by a buffer edge may be reported in both buffers: the receiver collapses repeats
        assertEquals(message, detect(signal).replaceAll("(.)\\1+", "$1"));
        for (int i = 0; i < signal.length; i++) {
            signal[i] = 500 * noise.nextGaussian() + 4000 * Math.sin(2 * Math.PI * 697 * i / 8000);
        }
        assertEquals("", detect(signal));
    }

    @Test
    public void unusableInputThrows() throws Exception {
        try {
            new DtmfToneCodec("*12,5C#".toCharArray(), 44100, 95, 150);
            fail();
        } catch (ToneException expected) {
        }
        try {
            new DtmfToneCodec(new double[2048], 3000);
            fail();
        } catch (audio.AudioException expected) {
        }
    }
}
