package dsp;

/**
 * Forward FFT of n real samples (n a power of two), unnormalised and in place. The result is
 * packed as data[0] = Re X0, data[2k-1] = Re Xk and data[2k] = Im Xk for k = 1 .. n/2-1, and
 * data[n-1] = Re X(n/2).
 */
public class FftProcessor {

    /**
     * Must be a power of two: the bit reversal and butterflies assume it.
     */
    private final int n;
    private final double[] re;
    private final double[] im;
    private final double[] cos;
    private final double[] sin;

    public FftProcessor(int n) {
        this.n = n;
        re = new double[n];
        im = new double[n];
        cos = new double[n / 2];
        sin = new double[n / 2];
        for (int i = 0; i < n / 2; i++) {
            cos[i] = Math.cos(2 * Math.PI * i / n);
            // Negative sines give the forward transform's twiddle factors.
            sin[i] = -Math.sin(2 * Math.PI * i / n);
        }
    }

    public void transform(double[] data) {
        // bit-reversed copy, then iterative radix-2 butterflies
        for (int i = 0, j = 0; i < n; i++) {
            re[j] = data[i];
            im[j] = 0;
            int bit = n >> 1;
            while (bit > 0 && (j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j |= bit;
        }
        for (int size = 2; size <= n; size <<= 1) {
            // Stride into the twiddle tables, which are sized for the full length n.
            int step = n / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < size / 2; k++) {
                    int a = start + k;
                    int b = a + size / 2;
                    double tr = re[b] * cos[k * step] - im[b] * sin[k * step];
                    double ti = re[b] * sin[k * step] + im[b] * cos[k * step];
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
        // For real input X0 and X(n/2) are real, so their imaginary parts are dropped. Example n =
        // 8: [R0, R1, I1, R2, I2, R3, I3, R4].
        data[0] = re[0];
        for (int k = 1; k < n / 2; k++) {
            data[2 * k - 1] = re[k];
            data[2 * k] = im[k];
        }
        data[n - 1] = re[n / 2];
    }
}
