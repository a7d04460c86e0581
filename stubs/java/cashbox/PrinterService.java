/*
 * Stand-in for a terminal maker's printer service, a device: it keeps the bitmaps and their
 * attributes, takes raw data as printed, and reports whether it is ready.
 */
package cashbox;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrinterService {
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final List<Map<String, Integer>> bitmapAttributes = new ArrayList<>();
    private boolean ready = true;

    public void printBitmapWithAttributes(Bitmap bitmap, Map<String, Integer> attributes) {
        bitmaps.add(bitmap);
        bitmapAttributes.add(attributes);
    }

    public void sendRawData(byte[] data) {
    }

    public boolean isReady() {
        return ready;
    }

    /** Whether the printer is ready (its paper and cover). */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /** What the service was given, for the one who looks at it. */
    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public List<Map<String, Integer>> getBitmapAttributes() {
        return bitmapAttributes;
    }
}
