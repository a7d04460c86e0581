package app.pinpad;

import android.util.Log;

/**
 * O log do Android usado pela biblioteca de pinpad.
 */
public class AppLog {
    private static final String TAG = "AppLog";

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void v(String message, String value) {
        Log.v(TAG, message + " [" + value + "]");
    }
}
