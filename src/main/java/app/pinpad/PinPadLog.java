package app.pinpad;

import android.util.Log;

/**
 * As funcoes auxiliares dos drivers: log, busca e CRC.
 */
public class PinPadLog {
    static void log(String tag, String message) {
        Log.i(tag, message);
    }

    static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    static void logError(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    static void logException(Exception e) {
        Log.e("PPDriverLib", String.valueOf(e.getMessage()), e);
    }

    /** Primeiro indice em [from, to) que contem value, ou -1. */
    static int indexOf(byte[] buffer, int from, int to, int value) {
        for (int i = Math.max(from, 0); i < to && i < buffer.length; i++) {
            if (buffer[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * CRC-16 do quadro ABECS (polinomio 0x1021, valor inicial 0) sobre a mensagem e, com etb,
     * sobre o ETB que a segue.
     */
    static short crc16(byte[] data, int offset, int length, boolean etb) {
        int crc = 0;
        for (int i = offset; i < offset + length + (etb ? 1 : 0); i++) {
            int b = i < offset + length ? data[i] & 0xFF : 23;
            crc ^= b << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}
