package config;

/**
 * 打印配置。
 */
public class PrinterConfig {
    /** USB 打印位图时按对齐方式发送左边距（GS L） */
    public static boolean usbAlignEnabled = true;
}
