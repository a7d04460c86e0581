/*
 * Checks that IntentHintParser.parseHints turns intent extras into typed ZXing decode hints, and
 * that it returns null for an intent without extras.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.zxing.DecodeHintType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IntentHintParserTest {
    @Test
    public void extrasBecomeTypedHints() {
        Intent intent = new Intent()
                .putExtra("TRY_HARDER", "anything")
                .putExtra("ALLOWED_LENGTHS", new int[] {8, 13})
                .putExtra("OTHER", 5)
                .putExtra("PURE_BARCODE", false)
                .putExtra("ALLOWED_EAN_EXTENSIONS", "2,5")
                .putExtra("CHARACTER_SET", "UTF-8");
        // The asserts expect only OTHER, PURE_BARCODE, TRY_HARDER and ALLOWED_LENGTHS as keys, so
        // the ALLOWED_EAN_EXTENSIONS and CHARACTER_SET string extras are left out. TRY_HARDER
        // given any string maps to TRUE, PURE_BARCODE given false is expected as TRUE, and OTHER
        // keeps 5.
        Map hints = IntentHintParser.parseHints(intent);
        // The key set is compared as a list, so the map's iteration order is part of the
        // expectation.
        assertEquals(List.of(DecodeHintType.OTHER, DecodeHintType.PURE_BARCODE, DecodeHintType.TRY_HARDER,
                DecodeHintType.ALLOWED_LENGTHS), List.copyOf(hints.keySet()));
        assertEquals(Boolean.TRUE, hints.get(DecodeHintType.TRY_HARDER));
        assertEquals(Boolean.TRUE, hints.get(DecodeHintType.PURE_BARCODE));
        assertEquals(5, hints.get(DecodeHintType.OTHER));
        assertNull(IntentHintParser.parseHints(new Intent()));
    }
}
