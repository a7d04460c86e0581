/*
 * Runs UsbPinPadDriver against Robolectric's UsbManager, with ShadowBulkConnection queues standing
 * in for bulk transfers. Devices are added to the shadow manager before the driver is built, so
 * the constructor and start see them. Outgoing chunks and status notices are recorded, and
 * incoming chunks are queued for the reads. The tests cover chunked writes, frame reassembly,
 * detach, and failure to find a device.
 */
package app.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import support.Usb;
import support.Usb.ShadowBulkConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBulkConnection.class)
public class UsbPinPadDriverTest {
    /**
     * Collects each status the driver reports through notifyStatus of the settings below.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private UsbManager usb;

    @Before
    public void setUp() {
        // The shadow connection's queues are static, so they are cleared before every test.
        ShadowBulkConnection.clear();
        usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    private UsbPinPadDriver driver() throws Exception {
        return new UsbPinPadDriver(app, new PinPadSettings(null, null, 0) {
            @Override
            public void notifyStatus(int status) {
                statuses.add(status);
            }
        });
    }

    @Test
    public void knownPinPadIsOpenedAndExchangesFrames() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(Usb.device(0x1111, 0x0001, 1, 64), true);
        // Only the second device is opened; its ids 0x079b and 0x0028 show up in decimal as 1947
        // and 40 in deviceKey below.
        shadowOf(usb).addOrUpdateUsbDevice(Usb.device(0x079b, 0x0028, 2, 64), true);
        UsbPinPadDriver driver = driver();
        assertTrue(driver.start());

        byte[] command = new byte[64];
        assertEquals(64, driver.write(command));
        // A 64-byte write goes out as a 63-byte transfer followed by a 1-byte one.
        assertEquals(List.of(63, 1), ShadowBulkConnection.outgoing.stream().map(b -> b.length).toList());

        // The reply comes in two bulk chunks. readAck skips the leading 9 and returns the ACK, and
        // readResponse joins the frame across the chunk boundary.
        ShadowBulkConnection.incoming.add(new byte[] {9, 6, 22, 'O', 'P'});
        ShadowBulkConnection.incoming.add(new byte[] {'N', '0', '0', '0', 23, 0x77, 0x5E});
        assertEquals((byte) 6, driver.readAck(100).value);
        assertTrue(driver.readSyn(100).found);
        assertArrayEquals(new byte[] {22, 'O', 'P', 'N', '0', '0', '0', 23, 0x77, 0x5E},
                (byte[]) driver.readResponse(100).value);
        // Once the queue is empty, readResponse reports failure.
        assertTrue(driver.readResponse(100).failed);
        ShadowBulkConnection.incoming.add(new byte[] {22, 'A', 23, 1, 22, 22, 'B', 23, 2, 3});
        // A frame ends two bytes after ETB, so in the chunk {22,'A',23,1,22,22,'B',23,2,3} the
        // first 22 after ETB is a CRC byte. The second frame starts at the next 22.
        assertArrayEquals(new byte[] {22, 'A', 23, 1, 22}, (byte[]) driver.readResponse(100).value);
        assertArrayEquals(new byte[] {22, 'B', 23, 2, 3}, (byte[]) driver.readResponse(100).value);
        assertEquals("/dev/bus/usb/079b/0028;1947;40", driver.deviceKey());

        // The detach broadcast is delivered only when the main looper idles, and it produces
        // status 7 exactly once.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(7), statuses);
        // Once detached, write returns -1 and readSyn fails.
        assertEquals(-1, driver.write(command));
        assertTrue(driver.readSyn(100).failed);
        driver.finish();
    }

    @Test
    public void noKnownPinPadOrInterfaceFails() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(Usb.device(0x0B00, 0x0070, 2, 64), true);
        // With only this device attached, the constructor throws.
        assertThrows(Exception.class, this::driver);
        shadowOf(usb).addOrUpdateUsbDevice(Usb.device(0x11CA, 0x0219, 1, 64), true);
        // Once the 0x11CA/0x0219 device is added, construction succeeds but start returns false.
        assertTrue(!driver().start());
    }
}
