/*
 * Appends text to a named file, creating the directory first. A failed write is only logged to the
 * Android log. logDir defaults to a printer_log folder under the JVM's temp directory.
 */
package logging;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 把日志追加写入文件。
 */
public class FileLogger {
    public static String logDir = System.getProperty("java.io.tmpdir") + "/printer_log";

    public static void fileWriter(String dir, String name, String text) {
        File folder = new File(dir);
        folder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(folder, name), true)) {
            writer.write(text);
        } catch (IOException e) {
            Log.e("FileLogger", "fileWriter: " + e.getMessage());
        }
    }
}
