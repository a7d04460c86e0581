/*
 * Writes print data to the built-in SPI printer's device file and reports the outcome through a
 * transaction callback. One shared instance serializes the sends. Each send stores the number of
 * bytes written, or -1 on failure, in the static status. A later addTransCallback answers from
 * that stored value, so the callback reflects only the most recent send.
 */
package spi;

import android.util.Log;

import port.TransCallback;
import port.TransPort;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 内置 SPI 打印机：数据写入 SPI 设备文件。设备文件路径由系统属性 spi.printer.path 指定。
 */
public class SpiPort implements TransPort {
    private static final String DEFAULT_PATH = "/dev/spidev1.0";
    private static SpiPort instance;
    /** 最近一次发送的结果：写入的字节数，失败为 -1 */
    private static int status;

    public static synchronized SpiPort getInstance() {
        if (instance == null) {
            instance = new SpiPort();
        }
        return instance;
    }

    public synchronized void send(byte[] data) {
        // The path comes from the spi.printer.path system property, with the default used when it
        // is unset. The file is opened in append mode and closed after each write by the
        // try-with-resources.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("spi.printer.path", DEFAULT_PATH), true)) {
            out.write(data);
            status = data.length;
        } catch (IOException e) {
            Log.e("SpiPort", "send: " + e.getMessage());
            status = -1;
        }
    }

    /** 按最近一次写入的结果应答：写入成功为 0x30，失败为 -1 */
    @Override
    public void addTransCallback(TransCallback cb) {
        // Example: after a 12-byte write status is 12, so the callback gets 48; after a failed
        // write it gets -1. Before any send status is still 0, which also gives 48.
        cb.onResult(status >= 0 ? 48 : status);
    }

    public static int getStatus() {
        return status;
    }
}
