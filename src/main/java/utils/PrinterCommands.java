package utils;

/**
 * ESC/POS commands shared by the printers.
 */
public final class PrinterCommands {
	/** ESC d 3: feed three lines. */
	public static final byte[] PAPER_FEED = { 27, 100, 3 };

	private PrinterCommands() {
	}
}
