package utils;

import java.util.BitSet;
import java.util.Locale;

/**
 * Text helpers of the receipt columns.
 */
public final class PacketCodec {
	private PacketCodec() {
	}

	public static String insertAt(String text, int index, String insert) {
		return text.substring(0, index) + insert + text.substring(index);
	}

	/** Bit i of the set is bit i of the value. */
	public static BitSet toBitSet(int value) {
		return BitSet.valueOf(new long[] { value & 0xFFFFFFFFL });
	}

	/** The text followed by fill up to width; with cut, a longer text is cut to width. */
	public static String padRight(String text, int width, char fill, boolean cut) {
		StringBuilder out = new StringBuilder(text);
		while (out.length() < width) {
			out.append(fill);
		}
		return cut && out.length() > width ? out.substring(0, width) : out.toString();
	}

	/** Fill up to width followed by the text; with cut, a longer text keeps its first width characters. */
	public static String padLeft(String text, int width, char fill, boolean cut) {
		StringBuilder out = new StringBuilder();
		while (out.length() + text.length() < width) {
			out.append(fill);
		}
		out.append(text);
		return cut && out.length() > width ? out.substring(0, width) : out.toString();
	}

	/** Two decimal places with a point, e.g. 2.5 gives "2.50". */
	public static String formatDecimal(double value) {
		return String.format(Locale.US, "%.2f", value);
	}
}
