/*
 * Test support for USB code under Robolectric. device builds a UsbDevice whose name, vendor and
 * product come from the arguments. ShadowBulkConnection replaces bulk transfers with static queues
 * shared by the test and the code's threads. Tests queue replies in incoming and read what was
 * written from outgoing, and clear must run before each test because the static state outlives it.
 */
package support;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

/** USB devices with bulk endpoints, and a connection whose IN transfers serve queued replies. */
public final class Usb {
    private Usb() {
    }

    /** Interfaces 0..count-1, each with a bulk IN (0x81) and OUT (0x02) endpoint. */
    public static UsbDevice device(int vendorId, int productId, int interfaces, int packetSize) {
        Parcelable[] list = new Parcelable[interfaces];
        for (int i = 0; i < interfaces; i++) {
            // Each interface uses class 255, and both its endpoints get the same packet size; for
            // example, device(1305, 8211, 1, 64) gives one interface with two 64-byte endpoints.
            UsbInterface usbInterface = new UsbInterface(i, 0, "if" + i, 255, 0, 0);
            usbInterface.setEndpoints(new Parcelable[] {
                    new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, packetSize, 0),
                    new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, packetSize, 0)});
            list[i] = usbInterface;
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(list);
        // The device name is a bus path built from the vendor and product in four-digit hex, so
        // each vendor and product pair gets its own name.
        return new UsbDevice.Builder(String.format("/dev/bus/usb/%04x/%04x", vendorId, productId), vendorId, productId, 0, 0, 0, "maker", "product",
                "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** IN transfers take the next queued reply (none: -1); OUT transfers are kept in order. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowBulkConnection extends ShadowUsbDeviceConnection {
        /**
         * The collections are concurrent and static because a printer's reader thread polls
         * incoming while the test thread adds to it, and every connection instance shares the same
         * queues.
         */
        public static final Deque<byte[]> incoming = new ConcurrentLinkedDeque<>();
        public static final List<byte[]> outgoing = new CopyOnWriteArrayList<>();
        /**
         * Once outgoing holds this many transfers, each further OUT transfer fails with -1 and is
         * not recorded. A value of 0 fails every write.
         */
        public static int failOutAfter = Integer.MAX_VALUE;

        public static void clear() {
            incoming.clear();
            outgoing.clear();
            failOutAfter = Integer.MAX_VALUE;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                // poll removes the reply, so each reply is served once. A reply longer than the
                // requested length is cut: {16, 18} read with length 1 returns 1, and the 18 is
                // lost.
                byte[] next = incoming.poll();
                if (next == null) {
                    try {
                        // Sleeping up to 10 ms before returning -1 keeps a polling reader from
                        // spinning, while a timeout below 10 is still honoured.
                        Thread.sleep(Math.min(timeout, 10));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return -1;
                }
                System.arraycopy(next, 0, buffer, offset, Math.min(next.length, length));
                return Math.min(next.length, length);
            }
            if (outgoing.size() >= failOutAfter) {
                return -1;
            }
            // The slice is copied so that a caller reusing its buffer after the call cannot change
            // what was recorded.
            outgoing.add(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The overload without an offset delegates with offset 0, so both paths share the
            // queues and the failure rule.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
