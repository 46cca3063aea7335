package dsp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FftProcessorTest {

    @Test
    public void sinePeaksAtItsBinInThePackedLayout() {
        int n = 2048;
        double[] data = new double[n];
        for (int i = 0; i < n; i++) {
            // full-scale 16-bit sine at bin 100, a DC offset and a Nyquist component
            data[i] = 16384 * Math.sin(2 * Math.PI * 100 * i / n) + 3 + (i % 2 == 0 ? 2 : -2);
        }
        // Transformed in place into the packed layout: data[0] is DC, data[n-1] is Nyquist, and
        // bin k is at 2k-1 and 2k.
        new FftProcessor(n).transform(data);
        // Unnormalised sums: a DC of 3 gives 3 × 2048 = 6144, and ±2 at Nyquist gives 4096.
        assertEquals(3.0 * n, data[0], 1e-6);
        assertEquals(2.0 * n, data[n - 1], 1e-6);
        int peak = 1;
        for (int k = 1; k < n / 2; k++) {
            double power = data[2 * k - 1] * data[2 * k - 1] + data[2 * k] * data[2 * k];
            if (k != 100) {
                assertEquals("bin " + k, 0, power, 1e-3);
            } else {
                // unnormalised: |X|^2 = (16384 * n / 2)^2 = 2^48
                assertEquals(1, power / Math.pow(2, 48), 1e-9);
            }
        }
    }
}
