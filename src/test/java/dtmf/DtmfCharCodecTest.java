package dtmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DtmfCharCodecTest {

    @Test
    public void everyIdCharacterSurvivesEncodeAndDecode() {
        for (char c : "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()) {
            char[] digits = DtmfCharCodec.encode(c);
            assertEquals(2, digits.length);
            assertNotEquals(digits[0], digits[1]);
            assertEquals("0123456789".indexOf(digits[0]) >= 0 && "0123456789".indexOf(digits[1]) >= 0, true);
            assertEquals(String.valueOf(c), DtmfCharCodec.decode(new String(digits)));
        }
        assertNull(DtmfCharCodec.encode('-'));
        assertEquals("", DtmfCharCodec.decode("55"));
        assertEquals("", DtmfCharCodec.decode("0C"));
    }

    @Test
    public void idSurvivesTheReceiversCollapseOfRepeatedTones() {
        StringBuilder tones = new StringBuilder();
        for (char c : "HUNTER2024".toCharArray()) {
            tones.append(DtmfCharCodec.encode(c));
        }
        String received = tones.toString().replaceAll("(.)\\1+", "$1");
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < received.length() - 1; i += 2) {
            id.append(DtmfCharCodec.decode(received.substring(i, i + 2)));
        }
        assertEquals("HUNTER2024", id.toString());
    }
}
