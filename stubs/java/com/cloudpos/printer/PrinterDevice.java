/*
 * Stand-in for the CloudPOS SDK's built-in printer, a device. It keeps what it is sent (ESC
 * bytes, and a line for each bitmap and barcode printed) and answers queries and status from its
 * own state. A closed device refuses every call, as the real one does; open twice is refused too.
 */
package com.cloudpos.printer;

import android.graphics.Bitmap;

import com.cloudpos.DeviceException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PrinterDevice {
    /** queryStatus: 1 paper present, 0 out of paper. */
    public static final int STATUS_PAPER_EXIST = 1;

    private boolean open;
    private int paperStatus = STATUS_PAPER_EXIST;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final List<String> printed = new ArrayList<>();

    private void checkOpen() throws DeviceException {
        if (!open) {
            throw new DeviceException("printer is not open");
        }
    }

    public void open() throws DeviceException {
        if (open) {
            throw new DeviceException("printer is already open");
        }
        open = true;
    }

    public void close() throws DeviceException {
        checkOpen();
        open = false;
    }

    public int sendESCCommand(byte[] command) throws DeviceException {
        checkOpen();
        sent.writeBytes(command);
        return command.length;
    }

    /** DLE EOT n answers the real-time status byte: 0x12 with paper, 0x72 without. */
    public byte[] queryESC(byte[] command, int maxLength, int timeout) throws DeviceException {
        sendESCCommand(command);
        if (command.length == 3 && command[0] == 0x10 && command[1] == 0x04) {
            return new byte[] {(byte) (paperStatus == STATUS_PAPER_EXIST ? 0x12 : 0x72)};
        }
        return new byte[0];
    }

    public void printBitmap(Format format, Bitmap bitmap) throws DeviceException {
        checkOpen();
        printed.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + format);
    }

    public void printBarcode(Format format, int type, String data) throws DeviceException {
        checkOpen();
        printed.add("barcode " + type + " " + data + " " + format);
    }

    public int queryStatus() throws DeviceException {
        checkOpen();
        return paperStatus;
    }

    /** The paper the device holds (what its sensor reports). */
    public void setPaperStatus(int status) {
        paperStatus = status;
    }

    /** What the device was sent and printed, for the one who looks at it. */
    public byte[] getSent() {
        return sent.toByteArray();
    }

    public List<String> getPrinted() {
        return printed;
    }
}
