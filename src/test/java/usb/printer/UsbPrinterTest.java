/*
 * Exercises UsbPrinter over the shadow USB connection. It covers attaching devices through
 * broadcasts, opening only accepted ones, and reading print status on the reader thread. It also
 * covers answering status queries, writing in model-sized chunks, and handling detach and
 * permission answers. Broadcasts are delivered by idling the main looper, while status updates
 * come from the reader thread and are awaited with Await.
 */
package usb.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.List;

import support.Await;
import support.Usb;
import support.Usb.ShadowBulkConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBulkConnection.class)
public class UsbPrinterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UsbPrinter printer;

    @Before
    public void setUp() {
        // The shadow's queues and UsbPrinter.handler are static, so both are reset here; otherwise
        // replies, writes or a handler from an earlier test would carry over.
        ShadowBulkConnection.clear();
        UsbPrinter.handler = null;
        printer = new UsbPrinter(app);
    }

    @After
    public void close() {
        printer.closeConnection();
    }

    private UsbDevice attach(int vendorId, int productId, boolean permission) {
        UsbDevice device = Usb.device(vendorId, productId, 1, 64);
        // The device is registered with the shadow UsbManager, with or without permission, before
        // the attach broadcast is sent. Idling a second of main-looper time then runs the receiver
        // and any work it posts with a delay.
        shadowOf(printer.usbManager).addOrUpdateUsbDevice(device, permission);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return device;
    }

    private List<Integer> chunks() {
        return ShadowBulkConnection.outgoing.stream().map(b -> b.length).toList();
    }

    @Test
    public void attachedPrinterIsConnectedAndKeepsPrintStatus() throws Exception {
        UsbDevice other = attach(0x1111, 0x2222, true);
        // A vendor and product pair the printer does not accept is ignored, so nothing opens.
        assertFalse(printer.isOpen());
        UsbDevice device = attach(1305, 8211, true);
        assertTrue(printer.isOpen());
        // Opening writes this three-byte command before anything else, so it is the first OUT
        // transfer.
        assertArrayEquals(new byte[] {0x1D, 0x61, 0x07}, ShadowBulkConnection.outgoing.get(0));

        ShadowBulkConnection.incoming.add(new byte[] {18});
        // The reader thread turns each single-byte reply into a print status: 18 gives 0, 114
        // gives 8, and 22 stays 22. Await gives the thread up to two seconds each time.
        assertTrue(Await.until(() -> printer.getPrintStatus() == 0));
        ShadowBulkConnection.incoming.add(new byte[] {114});
        assertTrue(Await.until(() -> printer.getPrintStatus() == 8));
        ShadowBulkConnection.incoming.add(new byte[] {22});
        assertTrue(Await.until(() -> printer.getPrintStatus() == 22));

        // The reply is queued only after the query, the second OUT transfer, has gone out, so
        // queryStatus is already waiting when {16, 18} arrives and yields 0.
        new Thread(() -> {
            try {
                Await.until(() -> ShadowBulkConnection.outgoing.size() == 2);
            } catch (InterruptedException e) {
                return;
            }
            ShadowBulkConnection.incoming.add(new byte[] {16, 18});
        }).start();
        assertEquals(0, printer.queryStatus());
        assertArrayEquals(new byte[] {0x10, 0x04, 0x01}, ShadowBulkConnection.outgoing.get(1));

        // The reader is captured before detaching, so the test can check that this thread, not a
        // later one, stops.
        Thread reader = printer.readThread;
        // Detaching another device must leave this printer open; only detaching its own device
        // closes it.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(printer.isOpen());
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(printer.isOpen());
        reader.join(2000);
        assertFalse(reader.isAlive());
        // After the connection closes, reads and writes answer -1.
        assertEquals(-1, printer.readBulkData(new byte[2], 2, 10));
        assertEquals(-1, printer.writeBuffer(new byte[1], 1));
    }

    @Test
    public void writesGoOutInChunksByModel() throws Exception {
        attach(1155, 30016, true);
        // Clearing outgoing drops the opening command, so only the chunks of this write remain.
        ShadowBulkConnection.outgoing.clear();
        // With the default model, 10000 bytes go out as 4096, 4096 and the remaining 1808.
        assertEquals(10000, printer.writeSafely(new byte[10000], 10000));
        assertEquals(List.of(4096, 4096, 1808), chunks());

        // Model D3-510 uses 6144-byte chunks: 14000 = 6144 + 6144 + 1712.
        ShadowBuild.setModel("D3-510");
        ShadowBulkConnection.outgoing.clear();
        assertEquals(14000, printer.writeBuffer(new byte[14000], 14000));
        assertEquals(List.of(6144, 6144, 1712), chunks());

        ShadowBuild.setModel("S2");
        // With every OUT transfer failing, writeSafely reports -1 rather than a partial count.
        ShadowBulkConnection.failOutAfter = 0;
        assertEquals(-1, printer.writeSafely(new byte[10], 10));
    }

    @Test
    public void permissionDeniedLeavesItUnconnected() throws Exception {
        // Without permission, attaching does not open the device, and a denied answer keeps it
        // closed.
        UsbDevice device = attach(10473, 653, false);
        assertFalse(printer.isOpen());
        Intent answer = new Intent("com.android.usb.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device);
        app.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(printer.isOpen());

        // Permission is granted in the shadow manager before the granted answer is sent, so
        // opening can succeed.
        shadowOf(printer.usbManager).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(printer.isOpen());
        // No reply has been queued yet, so the print status is still -1.
        assertEquals(-1, printer.getPrintStatus());
        Thread first = printer.readThread;
        // The same intent still carries granted true, so the answer is repeated. A new reader
        // thread replaces the first one, which ends.
        app.sendBroadcast(answer);
        shadowOf(Looper.getMainLooper()).idle();
        first.join(2000);
        assertFalse(first.isAlive());
        assertTrue(printer.readThread.isAlive());
    }
}
