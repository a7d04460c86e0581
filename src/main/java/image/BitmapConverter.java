/*
 * Turns an Android bitmap into an ESC/POS GS v 0 raster command. toPixels copies the ARGB pixels
 * row by row, and toRasterBytes packs them one bit per dot after an 8-byte header.
 */
package image;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 位图转 ESC/POS 光栅位图指令（GS v 0），每点一位，深色为 1。
 */
public class BitmapConverter {
    public static int[] toPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    public static byte[] toRasterBytes(int[] pixels, int width, int height) {
        // Each row is padded to whole bytes: width 384 gives 48 bytes, and width 10 gives 2 bytes
        // with the last 6 bits left at 0.
        int rowBytes = (width + 7) / 8;
        byte[] out = new byte[8 + rowBytes * height];
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = 0x00;
        // Width in bytes and height in dots are written low byte first; for example, a height of
        // 300 becomes 0x2C, 0x01.
        out[4] = (byte) rowBytes;
        out[5] = (byte) (rowBytes >> 8);
        out[6] = (byte) height;
        out[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isDark(pixels[y * width + x])) {
                    // Bit 7 is the leftmost dot, so x = 9 sets 0x40 in the row's second byte.
                    out[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }

    private static boolean isDark(int pixel) {
        // A pixel counts as dark when it is at least half opaque and its weighted luminance is
        // below 128; transparent pixels stay white.
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return Color.alpha(pixel) >= 128 && luminance < 128;
    }
}
