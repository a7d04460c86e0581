/*
 * Covers BaseChannel's link types through open, write, read and disconnect: TCP to a loopback
 * server, the cloud POS printer, Bluetooth, an SPI device file, and USB. Link state and the last
 * response are static, which is why a shared channel is disconnected after every test. The return
 * codes are checked for each case: -4 with no link, -172 for a second open, -173 for a failed
 * connection, -81 when a read gets nothing, and -9999 for an unknown type or an unsupported read.
 */
package com.altania.e1.Comunicacao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.cloudpos.POSTerminal;
import com.cloudpos.printer.PrinterDevice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import port.Device;
import support.Await;
import support.Usb;
import support.Usb.ShadowBulkConnection;

@RunWith(RobolectricTestRunner.class)
public class BaseChannelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BaseChannel channel = new BaseChannel();

    @After
    public void closeLink() {
        channel.disconnect();
    }

    @Test
    public void tcpToServiceSendsAndReadsSplitReply() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            assertEquals(-4, channel.write(new byte[] {1}));
            assertEquals(0, channel.open(null, 10, "127.0.0.1", server.getLocalPort()));
            // While a link is open, a second open returns -172, even with a different type.
            assertEquals(-172, channel.open(null, 3, "127.0.0.1", server.getLocalPort()));
            try (Socket peer = server.accept()) {
                assertEquals(3, channel.write("abc".getBytes()));
                byte[] got = new byte[3];
                peer.getInputStream().read(got);
                assertArrayEquals("abc".getBytes(), got);

                OutputStream reply = peer.getOutputStream();
                // The reply arrives in two pieces 30 ms apart. read returns 0 only once both are
                // joined into "Impressor:|0".
                reply.write("Impressor:|".getBytes());
                reply.flush();
                new Thread(() -> {
                    try {
                        Thread.sleep(30);
                        reply.write("0".getBytes());
                        reply.flush();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }).start();
                assertEquals(0, channel.read(null));
                assertEquals("Impressor:|0", new String(BaseChannel.getResponse()));
                // With nothing more sent, a second read returns -81.
                assertEquals(-81, channel.read(null));
            }
            assertEquals(0, channel.disconnect());
            // Disconnecting twice returns -4 the second time.
            assertEquals(-4, channel.disconnect());
        }
    }

    /** Live threads of executors. */
    private static long workers() {
        // Counts threads with the "pool-" prefix that the default Executors thread factory gives
        // its threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void networkSocketAfterClose() throws Exception {
        long workers = workers();
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            assertEquals(0, channel.open(null, 3, "127.0.0.1", server.getLocalPort()));
            try (Socket peer = server.accept()) {
                assertEquals(2, channel.write(new byte[] {0x10, 0x04}));
                peer.getOutputStream().write(new byte[] {0x12});
                assertEquals(0, channel.read(null));
                assertArrayEquals(new byte[] {0x12}, BaseChannel.getResponse());
                // After the read, the number of executor threads falls back to the count taken
                // before the test.
                assertTrue(Await.until(() -> workers() == workers));
            }
            assertEquals(0, channel.disconnect());
            // A refused connection gives -173 and leaves the state at 0. An unknown type such as
            // 42 gives -9999.
            assertEquals(-173, channel.open(null, 10, "127.0.0.1", 1));
            assertEquals(0, BaseChannel.getState());
            assertEquals(-9999, channel.open(null, 42, "127.0.0.1", 1));
        }
    }

    @Test
    public void cloudPosPrinter() throws Exception {
        PrinterDevice device = (PrinterDevice) POSTerminal.getInstance(null).getDevice("cloudpos.device.printer");
        // The device records everything sent to it across tests, so only bytes after this count
        // are checked.
        int before = device.getSent().length;
        device.open();
        // With the device already opened above, the first open returns -173 and a second open
        // succeeds, with state 5.
        assertEquals(-173, channel.open(RuntimeEnvironment.getApplication(), 5, null, 0));
        assertEquals(0, channel.open(RuntimeEnvironment.getApplication(), 5, null, 0));
        assertEquals(5, BaseChannel.getState());
        assertEquals(3, channel.write(new byte[] {27, 64, 10}));
        // read sends its query bytes to the device and stores the reply 0x12 as the response.
        assertEquals(0, channel.read(new byte[] {0x10, 0x04, 0x04}));
        assertArrayEquals(new byte[] {0x12}, BaseChannel.getResponse());
        assertEquals(0, channel.disconnect());
        assertEquals(-4, channel.write(new byte[] {1}));
        assertArrayEquals(new byte[] {27, 64, 10, 0x10, 0x04, 0x04}, Arrays.copyOfRange(device.getSent(), before, before + 6));
        // Exactly six bytes reached the device: the three written and the three sent by read.
        assertEquals(before + 6, device.getSent().length);
    }

    @Test
    public void bluetoothPrinter() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Of the two bonded devices, only the second has the imaging major class, and the bytes
        // reach that one.
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01");
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:00:00:00:00:02");
        shadowOf(printer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        shadowOf(adapter).setBondedDevices(Set.of(headset, printer));

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals(0, channel.open(activity, 6, null, 0));
        assertEquals(4, channel.write("ABCD".getBytes()));
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        byte[] got = new byte[4];
        assertEquals(4, sink.read(got));
        assertArrayEquals("ABCD".getBytes(), got);

        // The ACL-disconnected broadcast for the printer takes effect once the main looper idles.
        // After that, write returns -4.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-4, channel.write("ABCD".getBytes()));
    }

    @Test
    public void spiPrinterThroughDevice() throws Exception {
        File spi = folder.newFile("spidev");
        // The SPI device path comes from this system property, so a temporary file takes the
        // written bytes. The property is cleared at the end.
        System.setProperty("spi.printer.path", spi.getPath());
        // Type 7 with host " SPI " (padded) picks the SPI file. The same type with "usb" opens the
        // USB port in the last test.
        assertEquals(0, channel.open(RuntimeEnvironment.getApplication(), 7, " SPI ", 0));
        assertEquals(7, BaseChannel.getState());
        assertEquals(3, channel.write(new byte[] {27, 64, 10}));
        assertArrayEquals(new byte[] {27, 64, 10}, Files.readAllBytes(spi.toPath()));
        // SPI supports no read and returns -9999.
        assertEquals(-9999, channel.read(null));
        System.clearProperty("spi.printer.path");
    }

    @Test
    @Config(shadows = ShadowBulkConnection.class)
    public void usbPrinterClosedWithTheLink() {
        // The Device instance has to exist before getUsbPort is used to attach the shadow printer.
        Device.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(Device.getUsbPort().usbManager).addOrUpdateUsbDevice(Usb.device(1305, 8213, 1, 64), true);
        assertEquals(0, channel.open(RuntimeEnvironment.getApplication(), 7, "usb", 0));
        assertTrue(Device.getUsbPort().isOpen());
        // Disconnecting the channel also closes the USB port it opened.
        assertEquals(0, channel.disconnect());
        assertFalse(Device.getUsbPort().isOpen());
    }
}
