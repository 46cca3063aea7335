package dtmf;

/**
 * Table of the characters of target IDs and tracking codes (0-9, A-Z) to pairs of DTMF digits.
 * The receiver collapses repeated tones, so the two digits of a pair always differ. The ten digits
 * and the 15 most used letters take a first digit 0-4 and a second digit 5-9, so two of them in a
 * row never repeat a tone. Ten digits allow only 25 such pairs: the 11 rarer letters take pairs
 * that can repeat a tone of a neighbouring pair (e.g. "1B" = 06 65), which the sender then parts
 * with a 'D'.
 */
public final class DtmfCharCodec {

    /**
     * Order matches PAIRS: digits, then letters most used first.
     */
    private static final String CHARS = "0123456789ETAOINSHRDLCUMWFGYPBVKJXQZ";
    /**
     * Two digits per character of CHARS, e.g. E is 25, F is 10 and Z is 41.
     */
    private static final String PAIRS = "05060708091516171819" + "25262728293536373839"
            + "45464748491020304065" + "758595213141";

    private DtmfCharCodec() {
    }

    /** The two DTMF digits of an upper-case character, or null if it has none. */
    public static char[] encode(char c) {
        int i = CHARS.indexOf(c);
        // Lower case and other characters have no pair and give null.
        return i < 0 ? null : PAIRS.substring(2 * i, 2 * i + 2).toCharArray();
    }

    /** The character of two DTMF digits, or "" if they stand for none. */
    public static String decode(String twoDigits) {
        for (int i = 0; i < CHARS.length(); i++) {
            // The length check keeps a single digit from matching the start of a pair.
            if (PAIRS.startsWith(twoDigits, 2 * i) && twoDigits.length() == 2) {
                return CHARS.substring(i, i + 1);
            }
        }
        return "";
    }
}
