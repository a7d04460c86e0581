package printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import com.altania.e1.Comunicacao.BaseChannel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import image.BitmapConverter;
import params.TransferParams;
import types.Alignment;

/**
 * The device API that app.printer.PrinterApi fronts, over one BaseChannel link. Socket and
 * Bluetooth printers get ESC/POS bytes through the link. The built-in printers print through the
 * model's printer object: the CloudPOS printer (link 5) through CloudPrinter, the USB/SPI printer
 * (link 7) through CashBoxPrinter on smart terminals and BitmapPrinter on the others; their text
 * goes through the printer's TextEncoder, images and barcodes through its methods, status through
 * its queries, and the other commands as ESC/POS bytes through the link.
 */
public class ConexaoDLL {
    private static final int LINK_CLOUDPOS = 5;
    private static final int LINK_USB_SPI = 7;
    private static final int ESC = 27;
    private static final int GS = 29;

    private final BaseChannel channel = new BaseChannel();
    private final Map<Integer, Integer> config = new HashMap<>();
    private BasePrinter printer;
    private int lastError = 0;

    /** A link is open. */
    public static boolean isConnected() {
        return BaseChannel.getState() != 0;
    }

    /** The device model is not one DeviceModels knows. */
    public boolean isUnavailable() {
        return DeviceModels.classify(Build.MODEL).equals("INVALID");
    }

    /**
     * Opens the link of the given type to path (host, or port name of the built-in printer) and
     * value (the socket port); flags is the printer id handed to BitmapPrinter.
     */
    public int connectDevice(Context context, int type, String path, String value, int flags) {
        int port = value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
        int result = channel.open(context, type, path, port);
        if (result != 0) {
            return error(result);
        }
        if (type == LINK_CLOUDPOS) {
            printer = new CloudPrinter(channel, this);
        } else if (type == LINK_USB_SPI) {
            printer = DeviceModels.classify(Build.MODEL).equals("SMARTERMINAL")
                    ? new CashBoxPrinter(channel, this) : new BitmapPrinter(flags, channel, this);
        } else {
            printer = null;
        }
        return 0;
    }

    private int error(int code) {
        lastError = code;
        return code;
    }

    /** A write count or 0 becomes 0; an error is kept as the last error. */
    private int result(int code) {
        return code < 0 ? error(code) : 0;
    }

    private int send(byte[] command) {
        return result(channel.write(command));
    }

    private int send(int... command) {
        byte[] bytes = new byte[command.length];
        for (int i = 0; i < command.length; i++) {
            bytes[i] = (byte) command[i];
        }
        return send(bytes);
    }

    private int text(String text) {
        return result(printer != null ? printer.printText(text) : channel.write(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    public int setConfig(int type, int value, int version) {
        config.put(type, value);
        return 0;
    }

    /** The printer's ready status (query 3), or the status byte of a socket printer. */
    public int getStatus() {
        return queryStatus(printer != null ? 3 : 1);
    }

    /** The model printer's query, or DLE EOT flag answered by a socket printer. */
    public int queryStatus(int flag) {
        if (printer instanceof BitmapPrinter) {
            return ((BitmapPrinter) printer).checkPrinterStatus(flag);
        } else if (printer instanceof CashBoxPrinter) {
            return ((CashBoxPrinter) printer).queryStatus(flag);
        } else if (printer instanceof CloudPrinter) {
            return ((CloudPrinter) printer).queryStatus(flag);
        }
        byte[] query = {16, 4, (byte) flag};
        int result = send(query);
        if (result == 0) {
            result = result(channel.read(query));
        }
        return result == 0 ? BaseChannel.getResponse()[0] & 0xFF : result;
    }

    public int sendCommand(int command, boolean readReply) {
        int result = send(command);
        return result == 0 && readReply ? result(channel.read(new byte[] {(byte) command})) : result;
    }

    /** 1: page mode (ESC L); otherwise standard mode (ESC S). */
    public int setMode(int mode) {
        return send(ESC, mode == 1 ? 'L' : 'S');
    }

    /** Sends param.length bytes of data from offset; with readReply, copies the reply into out and returns its length. */
    public int transfer(byte[] data, int offset, byte[] out, TransferParams param) {
        byte[] sent = Arrays.copyOfRange(data, offset, offset + param.length);
        int result = result(channel.write(sent));
        if (result != 0 || !param.readReply) {
            return result;
        }
        result = result(channel.read(sent));
        if (result != 0) {
            return result;
        }
        byte[] reply = BaseChannel.getResponse();
        int length = Math.min(reply.length, out.length);
        System.arraycopy(reply, 0, out, 0, length);
        return length;
    }

    public int getLastError() {
        return lastError;
    }

    public String getLibraryVersion() {
        return new PrinterConfig().getVersion();
    }

    /** Left margin (GS L), font (ESC M), character size (GS !), the text and a line feed. */
    public int printText(int left, String text, int fontSize, int width, int height) {
        int size = (Math.max(0, Math.min(7, width - 1)) << 4) | Math.max(0, Math.min(7, height - 1));
        int result = send(GS, 'L', left & 0xFF, left >> 8, ESC, 'M', fontSize, GS, '!', size);
        return result != 0 ? result : printLine(text);
    }

    public int printLine(String text) {
        return text(text + "\n");
    }

    /** Alignment (ESC a), font "A" or "B" (ESC M), the first length characters and a line feed. */
    public int printTextWithFont(String text, int length, String font, int align) {
        int result = send(ESC, 'a', align, ESC, 'M', "B".equalsIgnoreCase(font) ? 1 : 0);
        return result != 0 ? result : printLine(text.substring(0, Math.min(length, text.length())));
    }

    /** Font "A" or "B" (ESC M); style bit 0 bold (ESC E), bit 1 underline (ESC -). */
    public int setFont(String name, int style) {
        return send(ESC, 'M', "B".equalsIgnoreCase(name) ? 1 : 0, ESC, 'E', style & 1, ESC, '-', (style >> 1) & 1);
    }

    /** CODE128 (data begins with its code set, e.g. "{B"), bar width length, height in dots, HRI below. */
    public int printBarcode(String data, int length, int height) {
        if (printer instanceof BitmapPrinter) {
            return result(((BitmapPrinter) printer).printCode(8, data, height, length, 2));
        } else if (printer instanceof CashBoxPrinter) {
            return result(((CashBoxPrinter) printer).printCodeAligned(8, data, height, length, 2, Alignment.POS_IMP_ESQUERDA));
        } else if (printer instanceof CloudPrinter) {
            return result(((CloudPrinter) printer).printBarcode(8, data, height, length, 2, Alignment.POS_IMP_ESQUERDA));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {GS, 'h', (byte) height, GS, 'w', (byte) length, GS, 'H', 2, GS, 'k', 73, (byte) data.length()});
        out.writeBytes(data.getBytes(StandardCharsets.ISO_8859_1));
        return send(out.toByteArray());
    }

    /**
     * QR code (GS ( k): model 2, module size, error correction level 0-3 (L, M, Q, H), the content
     * (at most max characters) and print.
     */
    public int printQrCode(String content, int size, int max, int level) {
        byte[] data = content.substring(0, Math.min(max, content.length())).getBytes(StandardCharsets.ISO_8859_1);
        int stored = data.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {GS, '(', 'k', 4, 0, 49, 65, 50, 0});
        out.writeBytes(new byte[] {GS, '(', 'k', 3, 0, 49, 67, (byte) size});
        out.writeBytes(new byte[] {GS, '(', 'k', 3, 0, 49, 69, (byte) (48 + level)});
        out.writeBytes(new byte[] {GS, '(', 'k', (byte) stored, (byte) (stored >> 8), 49, 80, 48});
        out.writeBytes(data);
        out.writeBytes(new byte[] {GS, '(', 'k', 3, 0, 49, 81, 48});
        return send(out.toByteArray());
    }

    public int printBitmap(Bitmap bitmap) {
        if (printer instanceof BitmapPrinter) {
            return result(((BitmapPrinter) printer).printBitmap(bitmap));
        } else if (printer instanceof CashBoxPrinter) {
            return result(((CashBoxPrinter) printer).printBitmapAligned(bitmap, Alignment.POS_IMP_ESQUERDA));
        } else if (printer instanceof CloudPrinter) {
            return result(((CloudPrinter) printer).printBitmap(bitmap, Alignment.POS_IMP_ESQUERDA));
        }
        return send(BitmapConverter.toRasterBytes(BitmapConverter.toPixels(bitmap), bitmap.getWidth(), bitmap.getHeight()));
    }

    public int cut() {
        return send(GS, 'V', 0);
    }

    /** A horizontal line from dot x to dot y, type dots thick, printed as an image. */
    public int drawLine(int x, int y, int type) {
        Bitmap line = Bitmap.createBitmap(y, type, Bitmap.Config.ARGB_8888);
        line.eraseColor(Color.WHITE);
        for (int row = 0; row < type; row++) {
            for (int dot = x; dot < y; dot++) {
                line.setPixel(dot, row, Color.BLACK);
            }
        }
        return printBitmap(line);
    }

    /** ESC d n: feeds n lines. */
    public int feedPaper(int line) {
        return send(ESC, 'd', line);
    }
}
