/*
 * Logs text at debug level in pieces of at most chunkSize characters. For example, 10 characters
 * with chunkSize 4 give pieces of 4, 4 and 2. Empty text logs nothing, and chunkSize must be
 * positive because the loop index advances by it.
 */
package util;

import android.util.Log;

/**
 * 长文本分段输出到日志。
 */
public class ByteLogger {
    public static void logInChunks(String text, int chunkSize) {
        for (int i = 0; i < text.length(); i += chunkSize) {
            Log.d("ByteLogger", text.substring(i, Math.min(text.length(), i + chunkSize)));
        }
    }
}
