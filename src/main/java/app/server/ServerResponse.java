package app.server;

/**
 * An answer of the tracking web service: its status code and the text that came with it (for
 * example a date).
 */
public final class ServerResponse {

    private final int code;
    private final String value;

    /**
     * Both values are kept as given; value may be null.
     */
    public ServerResponse(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }
}
