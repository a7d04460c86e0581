/*
 * Drives a printer obtained from PrinterChannel.getPrinter at BaseChannel's printer index, passing
 * alignment and HRI placement in a cloudpos Format. Text is sent by issuing an ESC R command and
 * then writing ISO-8859-15 bytes on the channel. Barcodes print natively except type 8 with data
 * beyond two characters, which is rendered to a bitmap. Text images, bitmaps and image files all
 * go through printBitmap. DeviceExceptions are printed and mapped to -9999, and queryStatus turns
 * device status into 5 or 7.
 */
package printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.cloudpos.DeviceException;
import com.cloudpos.printer.Format;
import com.altania.e1.Comunicacao.BaseChannel;
import com.altania.e1.Comunicacao.PrinterChannel;

import java.io.File;
import java.io.UnsupportedEncodingException;

import types.Alignment;
import utils.PrinterCommands;

public class CloudPrinter extends BasePrinter {
	public CloudPrinter(final BaseChannel baseChannel, final ConexaoDLL conexaoDLL) {
		super(10, baseChannel, conexaoDLL);
		super.setTextEncoder(new TextEncoder() {
			@Override
			public int encode(final String s) {
				return CloudPrinter.this.encodeIso(s);
			}
		});
	}

	public int encodeIso(final String text) {
		try {
			// A failure here is only printed, and the text is still written afterwards.
			PrinterChannel.getPrinter(BaseChannel.getPrinterIndex()).sendESCCommand(new byte[] { 27, 82, 115 });
		} catch (DeviceException e) {
			e.printStackTrace();
		}
		// Stays -9999 when the encoding is unsupported, because no write happens then.
		int result = -9999;
		try {
			result = channel.write(text.getBytes("ISO-8859-15"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int printBarcode(final int type, final String data, final int height, final int width, final int hriPosition, final Alignment alignment) {
		final String hriLocation;
		// 1 gives up, 2 gives down, 3 gives up-down, and any other value gives none.
		if (hriPosition == 1) {
			hriLocation = "up";
		} else if (hriPosition == 2) {
			hriLocation = "down";
		} else if (hriPosition != 3) {
			hriLocation = "none";
		} else {
			hriLocation = "up-down";
		}
		final Format format = new Format();
		format.setParameter("HRI-location", hriLocation);
		format.setParameter("align", this.alignmentName(alignment));
		// Starts at 3 so case 3 keeps it. Types 1 to 8 map to themselves and unknown types to 0.
		int barcodeType = 3;
		switch (type) {
		case 8: {
			// Exactly two characters fall through to native type 8. Longer data is printed as an
			// image. Data shorter than two characters makes substring throw
			// StringIndexOutOfBoundsException.
			if (!data.substring(2).equals("")) {
				// The image path passes only the alignment, so the HRI key is dropped from the
				// format first.
				format.remove("HRI-location");
				final Bitmap bitmap = super.renderBarcodeImage(data, height, width);
				if (bitmap == null) {
					return -9999;
				}
				try {
					PrinterChannel.getPrinter(BaseChannel.getPrinterIndex()).printBitmap(format, bitmap);
					return 0;
				} catch (DeviceException e) {
					e.printStackTrace();
					return -9999;
				}
			}
			barcodeType = 8;
			break;
		}
		case 1: {
			barcodeType = 1;
			break;
		}
		case 2: {
			barcodeType = 2;
			break;
		}
		case 3: {
			break;
		}
		case 4: {
			barcodeType = 4;
			break;
		}
		case 5: {
			barcodeType = 5;
			break;
		}
		case 6: {
			barcodeType = 6;
			break;
		}
		case 7: {
			barcodeType = 7;
			break;
		}
		default: {
			barcodeType = 0;
			break;
		}
		}
		try {
			PrinterChannel.getPrinter(BaseChannel.getPrinterIndex()).printBarcode(format, barcodeType, data);
			return 0;
		} catch (DeviceException e) {
			e.printStackTrace();
			return -9999;
		}
	}

	public int printImage(final String text, final int height, final int bold, final Alignment alignment) {
		final Format format = new Format();
		format.setParameter("align", this.alignmentName(alignment));
		final Bitmap bitmap = super.renderTextImage(text, height, bold);
		if (bitmap == null) {
			return -9999;
		}
		try {
			PrinterChannel.getPrinter(BaseChannel.getPrinterIndex()).printBitmap(format, bitmap);
			PrinterChannel.getPrinter(BaseChannel.getPrinterIndex()).sendESCCommand(PrinterCommands.PAPER_FEED);
			return 0;
		} catch (DeviceException e) {
			e.printStackTrace();
			return -9999;
		}
	}

	public int printBitmap(final Bitmap bitmap, final Alignment alignment) {
		final Format format = new Format();
		format.setParameter("align", this.alignmentName(alignment));
		try {
			PrinterChannel.getPrinter(BaseChannel.getPrinterIndex()).printBitmap(format, bitmap);
			return 0;
		} catch (DeviceException e) {
			e.printStackTrace();
			return -9999;
		}
	}

	public int printFile(final String pathname, final Alignment alignment) {
		final Format format = new Format();
		format.setParameter("align", this.alignmentName(alignment));
		final File file = new File(Environment.getExternalStorageDirectory(), pathname);
		if (!file.isFile()) {
			return -9999;
		}
		final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		try {
			PrinterChannel.getPrinter(BaseChannel.getPrinterIndex()).printBitmap(format, bitmap);
			return 0;
		} catch (DeviceException e) {
			e.printStackTrace();
			return -9999;
		}
	}

	public int queryStatus(final int queryId) {
		int result = -126;
		if (queryId == 3) {
			int queryStatus;
			try {
				queryStatus = PrinterChannel.getPrinter(BaseChannel.getPrinterIndex()).queryStatus();
			} catch (DeviceException e) {
				e.printStackTrace();
				return -9999;
			}
			// Device status 0 gives 7, 1 gives 5, and any other value is returned as is. Query ids
			// other than 3 keep the initial -126.
			switch ( (queryStatus == 0) ? 0 : ((queryStatus == 1) ? 1 : 2) ) {
			case 0: {
				result = 7;
				break;
			}
			case 1: {
				result = 5;
				break;
			}
			case 2: {
				result = queryStatus;
				break;
			}
			}
		}
		return result;
	}

	/**
	 * Only center and right map to their own names. Every other value, including left, gives left.
	 */
	public String alignmentName(final Alignment alignment) {
		switch (alignment) {
		case POS_IMP_CENTRO: {
			return "center";
		}
		case POS_IMP_DIREITA: {
			return "right";
		}
		default: {
			return "left";
		}
		}
	}
}
