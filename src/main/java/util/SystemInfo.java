/*
 * Supplies the current local date as yyyyMMdd, the local time as HH:mm:ss.SSS, and the device
 * model from Build.MODEL. Each call builds its own formatter, so no formatter state is shared
 * between calls.
 */
package util;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期、时间和设备型号。
 */
public class SystemInfo {
    public static String getDate() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static String getTime() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
