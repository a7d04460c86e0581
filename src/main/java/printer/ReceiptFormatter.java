/*
 * Builds fixed-width receipt item lines and column headers from an option bit mask, and writes a
 * length-prefixed block to the channel. Bit 1 selects the 13-column full code layout and bit 8
 * adds a 3-column item number. Bit 2 forces the numeric fields onto a line of their own.
 * writeWithLength keeps the last length and write result in fields.
 */
package printer;

import java.util.BitSet;

import com.altania.e1.Comunicacao.BaseChannel;

import model.ReceiptItem;
import utils.PacketCodec;

public class ReceiptFormatter {
	private final BaseChannel connection;
	private int written;
	private int length;

	public ReceiptFormatter(BaseChannel connection) {
		this.connection = connection;
	}

	/**
	 * Swaps the decimal point for a comma. Then PacketCodec.insertAt adds a dot at offset
	 * length-6, and again at length-10 measured after the first insert. For example, "1234567,89"
	 * (10 chars) gets offset 4, and the 11-char result then gets offset 1.
	 */
	public String formatAmount(String value) {
		if (value == null) {
			return "";
		}
		String formatted = value.replace('.', ',');
		if (formatted.length() > 6) {
			formatted = PacketCodec.insertAt(formatted, formatted.length() - 6, ".");
		}
		if (formatted.length() > 10) {
			formatted = PacketCodec.insertAt(formatted, formatted.length() - 10, ".");
		}
		return formatted;
	}

	public char[] formatItemLine(int options, ReceiptItem item) {
		boolean useColumns = false;
		String descriptionLine = "";
		BitSet flags = PacketCodec.toBitSet(options);
		// Bit 1 uses the full code padded to 13, optionally preceded by the item number when bit 8
		// is also set.
		if (flags.get(1)) {
			if (flags.get(8)) {
				descriptionLine = descriptionLine + PacketCodec.padRight(item.getItemNumber(), 3, ' ', true) + " ";
			}
			descriptionLine = descriptionLine + PacketCodec.padRight(item.getFullCode(), 13, ' ', true) + " ";
		} else {
			if (flags.get(8)) {
				if (flags.get(1)) {
					descriptionLine = descriptionLine + PacketCodec.padRight(item.getItemNumber(), 3, ' ', true) + " "
							+ PacketCodec.padRight(item.getFullCode(), 14, ' ', true);
				} else {
					descriptionLine = descriptionLine + PacketCodec.padRight(item.getItemNumber(), 3, ' ', true) + " "
							+ PacketCodec.padRight(item.getCode(), 8, ' ', true);
				}
			} else {
				// With neither bit set, the short code takes 7 columns plus a space.
				descriptionLine = descriptionLine + PacketCodec.padRight(item.getCode(), 7, ' ', true) + " ";
			}
		}

		// Descriptions up to 13 characters stay on the code line unless bit 2 is set. Otherwise a
		// newline follows the description and the amounts go below it.
		if ((!flags.get(2)) && (item.getDescription().length() <= 13)) {
			descriptionLine = descriptionLine + item.getDescription();
		} else {
			descriptionLine = descriptionLine + item.getDescription() + "\n";
			useColumns = true;
		}

		if (useColumns) {
			// On its own line the quantity field is padded to 34 columns, with the decimal point
			// shown as a comma.
			String quantity = PacketCodec.padLeft(item.getQuantity().replace(".", ","), 34, ' ', true);
			descriptionLine = descriptionLine + quantity + " ";
			String unit = item.getUnit();
			String unitPadded = PacketCodec.padRight(unit, unit.length() + 1, ' ', true);
			descriptionLine = descriptionLine + unitPadded;
			double unitValue = 0.0D;
			// An unparsable unit value is printed as 0 after its stack trace.
			try {
				unitValue = Double.parseDouble(item.getUnitValue());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			String unitValuePadded = PacketCodec.padLeft(formatAmount(PacketCodec.formatDecimal(unitValue)), 8, ' ', true);
			descriptionLine = descriptionLine + unitValuePadded + " ";
			String totalValuePadded = PacketCodec.padLeft(formatAmount(item.getTotalValue()), 9, ' ', true);
			descriptionLine = descriptionLine + totalValuePadded;
		} else {
			// Sizes the quantity field from the prefix length, e.g. a 25-char prefix gives
			// remaining 5 and width 9. A 31-char prefix gives -1 and width 3.
			int remaining = 30 - descriptionLine.length();

			String quantity = PacketCodec.padLeft(item.getQuantity().replace(".", ","), remaining + 4, ' ', true);
			descriptionLine = descriptionLine + quantity + " ";
			String unit = item.getUnit();
			String unitPadded = PacketCodec.padRight(unit, unit.length() + 1, ' ', true);
			descriptionLine = descriptionLine + unitPadded;
			double unitValue = 0.0D;
			try {
				unitValue = Double.parseDouble(item.getUnitValue());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			String unitValuePadded = PacketCodec.padLeft(formatAmount(PacketCodec.formatDecimal(unitValue)), 8, ' ', true);
			descriptionLine = descriptionLine + unitValuePadded + " ";
			String totalValuePadded = PacketCodec.padLeft(formatAmount(item.getTotalValue()), 9, ' ', true);
			descriptionLine = descriptionLine + totalValuePadded;
		}
		return descriptionLine.toCharArray();
	}

	/**
	 * The four headers cover the bit 8 and bit 1 combinations used by formatItemLine. Bit 2 does
	 * not change the header.
	 */
	public char[] formatHeader(int options) {
		String columnsHeader = "";
		BitSet flags = PacketCodec.toBitSet(options);
		if (flags.get(8)) {
			if (flags.get(1)) {
				columnsHeader = "N   Codigo        Descricao            Qtde UN  Vl Unit  Vl Total";
			} else {
				columnsHeader = "N   Codigo  Descricao                  Qtde UN  Vl Unit  Vl Total";
			}
		} else {
			if (flags.get(1)) {
				columnsHeader = "Codigo        Descricao                Qtde UN  Vl Unit  Vl Total";
			} else {
				columnsHeader = "Codigo  Descricao                      Qtde UN  Vl Unit  Vl Total";
			}
		}
		return columnsHeader.toCharArray();
	}

	public int writeWithLength(String receipt) {
		// The cast keeps only the low 8 bits of the length, so 300 is sent as 44.
		this.length = receipt.length();
		// GS k 73 n header, followed by the data itself
		this.written = this.connection.write(new byte[] { 29, 107, 73, (byte) this.length });
		// Overwrites the header write's result, so only the data write's count is returned.
		// getBytes uses the platform default charset.
		this.written = this.connection.write(receipt.getBytes());
		return this.written;
	}
}
