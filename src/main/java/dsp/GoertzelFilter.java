package dsp;

/**
 * Single-frequency Goertzel filter: the power of one frequency over a block of samples (at most
 * blockLength of them; a shorter array is taken whole).
 */
public class GoertzelFilter {

    private final double coeff;
    private final int blockLength;

    public GoertzelFilter(double targetHz, int sampleRate, int blockLength) {
        // Example: 1000 Hz at 8000 Hz gives 2cos(π/4) ≈ 1.414.
        this.coeff = 2 * Math.cos(2 * Math.PI * targetHz / sampleRate);
        this.blockLength = blockLength;
    }

    /** Squared magnitude of the target frequency, as a DFT bin of the block would give it. */
    public double filter(double[] samples) {
        double s1 = 0;
        double s2 = 0;
        for (int i = 0; i < Math.min(blockLength, samples.length); i++) {
            double s = samples[i] + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        // |X|² from the last two states, without complex arithmetic.
        return s1 * s1 + s2 * s2 - coeff * s1 * s2;
    }

    /** True when the target frequency carries at least a quarter of the block's energy. */
    public boolean detect(double[] samples) {
        int length = Math.min(blockLength, samples.length);
        double energy = 0;
        for (int i = 0; i < length; i++) {
            energy += samples[i] * samples[i];
        }
        // A pure tone at the target frequency gives a ratio near 1; silence always gives false.
        return energy > 0 && 2 * filter(samples) / (length * energy) >= 0.25;
    }
}
