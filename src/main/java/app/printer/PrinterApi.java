/*
 * Exposes static printer operations that forward to one shared ConexaoDLL instance. Every method
 * that calls the device, except getLibraryVersion, first asks whether it is unavailable. If it is,
 * the method returns -2023 without calling it; otherwise the device's own return code is passed
 * back. bindActivity stores the Activity that connectDevice later hands to the device as its
 * context, and sets the state that getConnectType reports, so it should run before connecting.
 */
package app.printer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import params.TransferParams;
import printer.ConexaoDLL;

public abstract class PrinterApi {
    private static final ConexaoDLL device = new ConexaoDLL();
    /**
     * Set only by bindActivity; until then, connectDevice passes a null context to the device.
     */
    private static Context appContext;
    /**
     * 0 when no Activity is bound and 2 after bindActivity receives a non-null one; nothing else
     * changes it.
     */
    private static int connectState = 0;

    public static int connectDevice(int type, String path, String value, int flags) {
        if (device.isUnavailable()) {
            return -2023;
        }
        // The context comes from the last bindActivity call, not from a parameter.
        return device.connectDevice(appContext, type, path, value, flags);
    }

    public static int setConfig(int type, int value, int version) {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.setConfig(type, value, version);
    }

    public static int getStatus() {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.getStatus();
    }

    public static int queryStatus(int flag) {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.queryStatus(flag);
    }

    public static int sendCommand(int command) {
        if (device.isUnavailable()) {
            return -2023;
        }
        // The device call takes a second argument that this wrapper always sets to false.
        return device.sendCommand(command, false);
    }

    public static int setMode(int mode) {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.setMode(mode);
    }

    public static int transfer(byte[] data, int offset, byte[] out, TransferParams param) {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.transfer(data, offset, out, param);
    }

    public static int getLastError() {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.getLastError();
    }

    public static String getLibraryVersion() {
        // No availability check here, so this call reaches the device even when the other methods
        // would return -2023.
        return device.getLibraryVersion();
    }

    public static int printText(int left, String text, int fontSize, int width, int height) {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.printText(left, text, fontSize, width, height);
    }

    public static int printBarcode(String data, int length, int height) {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.printBarcode(data, length, height);
    }

    public static int printQrCode(String content, int size, int max, int level) {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.printQrCode(content, size, max, level);
    }

    public static int printBitmap(Bitmap bitmap) {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.printBitmap(bitmap);
    }

    public static int printLine(String text) {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.printLine(text);
    }

    public static int printTextWithFont(String text, int length, String font, int align) {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.printTextWithFont(text, length, font, align);
    }

    public static int setFont(String name, int style) {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.setFont(name, style);
    }

    public static int cut() {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.cut();
    }

    public static int drawLine(int x, int y, int type) {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.drawLine(x, y, type);
    }

    public static int feedPaper(int line) {
        if (device.isUnavailable()) {
            return -2023;
        }
        return device.feedPaper(line);
    }

    public static int getConnectType() {
        return connectState;
    }

    public static int bindActivity(Activity activity) {
        appContext = activity;
        // Passing null clears the stored context and resets the state to 0; the method always
        // returns 0.
        connectState = activity != null ? 2 : 0;
        return 0;
    }
}
