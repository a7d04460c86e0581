/*
 * Formats bytes as uppercase two-digit hex. toHex puts a space between bytes, and toHexString
 * removes those spaces. An empty array gives an empty string.
 */
package util;

/**
 * 字节转十六进制文本。
 */
public class ByteUtils {
    /** 每个字节两位十六进制，以空格分隔，如 "1D 72 01" */
    public static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            if (out.length() > 0) {
                out.append(' ');
            }
            // %X prints a negative byte as its unsigned value, so (byte) 0xFF gives "FF" rather
            // than "-1".
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }

    /** 连续的十六进制，如 "1D7201" */
    public static String toHexString(byte[] bytes) {
        return toHex(bytes).replace(" ", "");
    }
}
