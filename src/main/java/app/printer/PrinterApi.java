package app.printer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import params.TransferParams;
import printer.ConexaoDLL;

/**
 * Static front for one shared ConexaoDLL. Every device call returns -2023 without touching the
 * device when isUnavailable() is true. getLibraryVersion, getConnectType and bindActivity skip
 * that check.
 */
public abstract class PrinterApi {
    private static final ConexaoDLL device = new ConexaoDLL();
    private static Context appContext;
    private static int connectState = 0;

    public static int connectDevice(int type, String path, String value, int flags) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        // appContext stays null until bindActivity has run, and it is passed on unchanged, so bind
        // an activity before connecting.
        return printer.connectDevice(appContext, type, path, value, flags);
    }

    public static int setConfig(int type, int value, int version) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.setConfig(type, value, version);
    }

    public static int getStatus() {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.getStatus();
    }

    public static int queryStatus(int flag) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.queryStatus(flag);
    }

    public static int sendCommand(int command) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        // The second argument is always false here, so callers of this method cannot choose it.
        return printer.sendCommand(command, false);
    }

    public static int setMode(int mode) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.setMode(mode);
    }

    public static int transfer(byte[] data, int offset, byte[] out, TransferParams param) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.transfer(data, offset, out, param);
    }

    public static int getLastError() {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.getLastError();
    }

    public static String getLibraryVersion() {
        // Unlike the device calls, this one does not check isUnavailable() first.
        return device.getLibraryVersion();
    }

    public static int printText(int left, String text, int fontSize, int width, int height) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.printText(left, text, fontSize, width, height);
    }

    public static int printBarcode(String data, int length, int height) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.printBarcode(data, length, height);
    }

    public static int printQrCode(String content, int size, int max, int level) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.printQrCode(content, size, max, level);
    }

    public static int printBitmap(Bitmap bitmap) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.printBitmap(bitmap);
    }

    public static int printLine(String text) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.printLine(text);
    }

    public static int printTextWithFont(String text, int length, String font, int align) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.printTextWithFont(text, length, font, align);
    }

    public static int setFont(String name, int style) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.setFont(name, style);
    }

    public static int cut() {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.cut();
    }

    public static int drawLine(int x, int y, int type) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.drawLine(x, y, type);
    }

    public static int feedPaper(int line) {
        ConexaoDLL printer = device;
        if (printer.isUnavailable()) {
            return -2023;
        }
        return printer.feedPaper(line);
    }

    public static int getConnectType() {
        // Reports only what bindActivity last stored (2 or 0), not the state of the link itself.
        return connectState;
    }

    /**
     * Keeps the activity as the context for later connectDevice calls. Sets connectState to 2 for
     * a non-null activity and to 0 for null. Always returns 0.
     */
    public static int bindActivity(Activity activity) {
        appContext = activity;
        connectState = activity != null ? 2 : 0;
        return 0;
    }
}
