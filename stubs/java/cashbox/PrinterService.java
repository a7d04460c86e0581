/*
 * Stand-in for a terminal maker's printer service, a device: it keeps the bitmaps (with their
 * attributes) and raw data it is given, and reports whether it is ready.
 */
package cashbox;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrinterService {
    private final List<Map<String, Integer>> bitmapAttributes = new ArrayList<>();
    private final ByteArrayOutputStream rawData = new ByteArrayOutputStream();
    private boolean ready = true;

    public void printBitmapWithAttributes(Bitmap bitmap, Map<String, Integer> attributes) {
        bitmapAttributes.add(attributes);
    }

    public void sendRawData(byte[] data) {
        rawData.writeBytes(data);
    }

    public boolean isReady() {
        return ready;
    }

    /** Whether the printer is ready (its paper and cover). */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /** What the service was given, for the one who looks at it. */
    public List<Map<String, Integer>> getBitmapAttributes() {
        return bitmapAttributes;
    }

    public byte[] getRawData() {
        return rawData.toByteArray();
    }
}
