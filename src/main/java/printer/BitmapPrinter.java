/*
 * Drives a printer that takes text as raw channel bytes and everything else as bitmaps drawn on
 * the terminal's printer device. The constructor installs an encoder that sends text through
 * encodeText. Barcodes and text images are rendered by the base class, drawn, then followed by a
 * paper feed. Bitmaps and image files are drawn with no feed. Status results depend on the printer
 * id and the USB port state.
 */
package printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.altania.e1.Comunicacao.BaseChannel;

import java.io.File;

import port.Device;
import utils.PrinterCommands;

public class BitmapPrinter extends BasePrinter {
	public BitmapPrinter(int id, BaseChannel channel, ConexaoDLL dll) {
		super(id, channel, dll);
		super.setTextEncoder(new BasePrinter.TextEncoder() {
			@Override
			public int encode(String text) {
				return BitmapPrinter.this.encodeText(text);
			}
		});
	}

	public int encodeText(String text) {
		// Starts empty so that if cp850 is unavailable, the swallowed exception leads to a
		// zero-length write rather than a null.
		byte[] data = new byte[0];
		try {
			data = text.getBytes("cp850");
		} catch (Exception e) {
		}
		return channel.write(data);
	}

	public int printCode(int code, String data, int height, int width, int hriPosition) {
		Bitmap bitmap = super.renderBarcode(code, data, height, width);
		if (bitmap == null) {
			// -9999 means rendering gave no bitmap, and nothing reaches the device.
			return -9999;
		}
		channel.getTerminal().getPrinterDevice().drawBitmap(bitmap);
		channel.getTerminal().getPrinterDevice().send(PrinterCommands.PAPER_FEED);
		return 0;
	}

	public int printTextImage(String text, int height, int bold) {
		Bitmap bitmap = super.renderTextImage(text, height, bold);
		if (bitmap == null) {
			return -9999;
		}
		channel.getTerminal().getPrinterDevice().drawBitmap(bitmap);
		channel.getTerminal().getPrinterDevice().send(PrinterCommands.PAPER_FEED);
		return 0;
	}

	public int printBitmap(Bitmap bitmap) {
		channel.getTerminal().getPrinterDevice().drawBitmap(bitmap);
		return 0;
	}

	public int printFileImage(String filename) {
		File file = new File(Environment.getExternalStorageDirectory(), filename);
		if (!file.isFile()) {
			return -9999;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		channel.getTerminal().getPrinterDevice().drawBitmap(bitmap);
		return 0;
	}

	public int checkPrinterStatus(int printerType) {
		// Ids 17 and 18 give -401 before any check. Only types 2 and 3 pass, and id 15 cannot use
		// type 2. Type 2 maps USB status 3 to 3 and anything else to 4. Type 3 maps 0 to 5, 8 to 6
		// and anything else to 7.
		if ((this.id == 17) || (this.id == 18)) {
			return -401;
		}
		if ((printerType != 2) && (printerType != 3)) {
			return -126;
		}
		if ((this.id == 15) && (printerType == 2)) {
			return -126;
		}
		int status = channel.getTerminal().getPrinterDevice().getPortStatus(Device.PortType.USB);
		if (printerType == 2) {
			if (status != 3) {
				return 4;
			}
			return 3;
		}
		if (status != 0) {
			if (status != 8) {
				return 7;
			}
			return 6;
		}
		return 5;
	}
}
