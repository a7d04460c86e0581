package printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.altania.e1.Comunicacao.BaseChannel;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.MultiFormatWriter;

import java.util.Arrays;

/**
 * Base of the model printers: the printer id, the link it prints through, how its text reaches
 * the printer (its TextEncoder), and barcodes and text rendered as images.
 */
public class BasePrinter {
	/** How a printer writes text: returns the write result. */
	public interface TextEncoder {
		int encode(String text);
	}

	/**
	 * Barcode types as ESC/POS numbers them (GS k m): 0 UPC-A, 1 UPC-E, 2 EAN-13, 3 EAN-8, 4 CODE39,
	 * 5 ITF, 6 CODABAR, 7 CODE93; 8 CODE128 is drawn by renderBarcodeImage.
	 */
	private static final BarcodeFormat[] BARCODE_TYPES = { BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
			BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODE_39, BarcodeFormat.ITF,
			BarcodeFormat.CODABAR, BarcodeFormat.CODE_93 };

	protected final int id;
	protected final BaseChannel channel;
	private TextEncoder textEncoder;

	public BasePrinter() {
		this(0, null, null);
	}

	public BasePrinter(int id, BaseChannel channel, ConexaoDLL dll) {
		this.id = id;
		this.channel = channel;
	}

	public void setTextEncoder(TextEncoder encoder) {
		this.textEncoder = encoder;
	}

	public int printText(String text) {
		return textEncoder.encode(text);
	}

	/**
	 * Sends the first length bytes. A positive write count becomes 0, and zero or negative results
	 * pass through.
	 */
	public int sendBytes(byte[] bytes, int length) {
		int result = channel.write(Arrays.copyOf(bytes, length));
		result = result > 0 ? 0 : result;
		return result;
	}

	public String getSdkVersion() {
		return new PrinterConfig().getVersion();
	}

	/**
	 * The barcode of the given type; null for an unknown type or data the type can't encode.
	 * CODE128 data starts with its code set, as renderBarcodeImage takes it.
	 */
	public Bitmap renderBarcode(int code, String data, int height, int width) {
		if (code == 8) {
			return renderBarcodeImage(data, height, width);
		}
		if (code < 0 || code >= BARCODE_TYPES.length) {
			return null;
		}
		try {
			return toBitmap(new MultiFormatWriter().encode(data, BARCODE_TYPES[code], width, height));
		} catch (WriterException | IllegalArgumentException e) {
			return null;
		}
	}

	/** CODE128 of the data after its two-character code set prefix ("{A", "{B", "{C"). */
	public Bitmap renderBarcodeImage(String data, int height, int width) {
		try {
			return toBitmap(new Code128Writer().encode(data.substring(2), BarcodeFormat.CODE_128, width, height));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The text in black on white, height pixels tall; null for empty text. */
	public Bitmap renderTextImage(String text, int height, int bold) {
		if (text == null || text.isEmpty() || height <= 0) {
			return null;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(height);
		paint.setTypeface(bold != 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		new Canvas(bitmap).drawText(text, 0, height - paint.descent(), paint);
		return bitmap;
	}

	private static Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
