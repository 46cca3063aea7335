package dtmf;

/**
 * A DTMF message or tone that cannot be encoded, played or analysed.
 */
public class ToneException extends Exception {

    /**
     * getMessage returns null for exceptions built with this constructor.
     */
    public ToneException() {
        super();
    }

    public ToneException(String message) {
        super(message);
    }
}
