package audio;

/**
 * Audio samples that cannot be used (missing, or at a sample rate too low for the tones).
 */
public class AudioException extends Exception {

    public AudioException() {
        super();
    }

    /**
     * The message names the reason, such as the rejected sample rate.
     */
    public AudioException(String message) {
        super(message);
    }
}
