/*
 * Drives a cash-box terminal. Text goes out as CP860 bytes behind a code-page command. Images go
 * to the cash-box printer service with an alignment attribute, and the drawer is pulsed and sensed
 * through sysfs files. openDrawer and kickDrawer run the same fixed pulse: write 1, wait 100 ms,
 * write 0. alignmentCode turns the enum into a numeric string, which is parsed back into the
 * attribute map. queryStatus reports the drawer state for query 1 and printer readiness for query
 * 3.
 */
package printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import com.altania.e1.Comunicacao.BaseChannel;

import types.Alignment;
import utils.PrinterCommands;

public class CashBoxPrinter extends BasePrinter {
	public CashBoxPrinter(BaseChannel channel, ConexaoDLL dll) {
		super(12, channel, dll);
		super.setTextEncoder(new BasePrinter.TextEncoder() {
			@Override
			public int encode(String text) {
				return CashBoxPrinter.this.encodeText(text);
			}
		});
	}

	/**
	 * IO failures are printed and swallowed, so callers cannot tell whether the value reached the
	 * file.
	 */
	private void writeSysfs(String sysfsPath, String content) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(sysfsPath));
			writer.write(content);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void pulseCashBox() {
		writeSysfs("/sys/devices/platform/battery/cash_box_open", "1");
		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
			// Resets to 0 on the interrupted path too, so the output is not left at 1.
			writeSysfs("/sys/devices/platform/battery/cash_box_open", "0");
			return;
		}
		writeSysfs("/sys/devices/platform/battery/cash_box_open", "0");
	}

	/**
	 * Returns the first integer in the state file. Any open or parse error falls back to 1.
	 */
	private int readCashBoxState() {
		try {
			try (Scanner scanner = new Scanner(new File("/sys/devices/platform/battery/cash_box_on_and_off"))) {
				return scanner.nextInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

	public int encodeText(String text) {
		// ESC t 3 selects the code page before the encoded text
		byte[] prefix = new byte[] { 27, 116, 3 };
		byte[] encoded = new byte[0];
		try {
			encoded = text.getBytes("CP860");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] combined = new byte[3 + encoded.length];
		System.arraycopy(prefix, 0, combined, 0, 3);
		System.arraycopy(encoded, 0, combined, 3, encoded.length);
		int written = channel.write(combined);
		if (written < 0) {
			return written;
		}
		// Subtracts the 3 prefix bytes so callers see only text bytes, e.g. 10 text bytes write 13
		// and return 10. A write of 3 or fewer bytes means no text went out and gives -176.
		// Negative channel results pass through unchanged.
		return written <= 3 ? -176 : written - 3;
	}

	public int openDrawer(int pulseOnTime, int pulseOffTime, int repeats) {
		pulseCashBox();
		return 0;
	}

	public int kickDrawer() {
		pulseCashBox();
		return 0;
	}

	public int printCodeAligned(int code, String data, int height, int width, int hriPosition, Alignment align) {
		Map<String, Integer> attrs = new HashMap();
		attrs.put("key_attributes_align", Integer.parseInt(alignmentCode(align)));
		Bitmap bitmap = super.renderBarcode(code, data, height, width);
		if (bitmap == null) {
			return -9999;
		}
		channel.getCashBoxTerminal().getPrinterService().printBitmapWithAttributes(bitmap, attrs);
		channel.getCashBoxTerminal().getPrinterService().sendRawData(PrinterCommands.PAPER_FEED);
		return 0;
	}

	public int printImageAligned(String text, int height, int bold, Alignment align) {
		Map<String, Integer> attrs = new HashMap();
		attrs.put("key_attributes_align", Integer.parseInt(alignmentCode(align)));
		Bitmap bitmap = super.renderTextImage(text, height, bold);
		if (bitmap == null) {
			return -9999;
		}
		channel.getCashBoxTerminal().getPrinterService().printBitmapWithAttributes(bitmap, attrs);
		channel.getCashBoxTerminal().getPrinterService().sendRawData(PrinterCommands.PAPER_FEED);
		return 0;
	}

	public int printBitmapAligned(Bitmap bitmap, Alignment align) {
		Map<String, Integer> attrs = new HashMap();
		attrs.put("key_attributes_align", Integer.parseInt(alignmentCode(align)));
		channel.getCashBoxTerminal().getPrinterService().printBitmapWithAttributes(bitmap, attrs);
		return 0;
	}

	public int printFileAligned(String filename, Alignment align) {
		Map<String, Integer> attrs = new HashMap();
		attrs.put("key_attributes_align", Integer.parseInt(alignmentCode(align)));
		File file = new File(Environment.getExternalStorageDirectory(), filename);
		// The name is resolved under external storage. A missing or non-regular file returns -9999
		// before decoding.
		if (!file.isFile()) {
			return -9999;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		channel.getCashBoxTerminal().getPrinterService().printBitmapWithAttributes(bitmap, attrs);
		return 0;
	}

	public int queryStatus(final int queryId) {
		int result = 1;
		if (queryId == 1) {
			// Any nonzero state, including the read-failure default of 1, reports 2. Zero reports
			// 1.
			result = this.readCashBoxState() != 0 ? 2 : 1;
		} else {
			if (queryId == 3) {
				// Readiness maps to 5, otherwise 7. Every query id except 1 and 3 returns -126.
				return channel.getCashBoxTerminal().getPrinterService().isReady() ? 5 : 7;
			}
			return -126;
		}
		return result;
	}

	/**
	 * Center gives 0 and right gives 2. Any other alignment gives 1.
	 */
	public String alignmentCode(Alignment align) {
		switch (align) {
		case POS_IMP_CENTRO:
			return String.valueOf(0);
		case POS_IMP_DIREITA:
			return String.valueOf(2);
		default:
			return String.valueOf(1);
		}
	}
}
