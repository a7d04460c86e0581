/*
 * Exercises the static PrinterApi facade. The device model is chosen through ShadowBuild and the
 * API is bound to an activity before any call. On model D1, a cloud POS link answers a status
 * transfer, and a TCP link to a loopback ServerSocket carries ESC/POS bytes that are read back and
 * compared exactly. On an unknown model, every device call returns -2023. A fresh BaseChannel is
 * disconnected after each test, which clears the link the facade left open.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.altania.e1.Comunicacao.BaseChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.function.IntSupplier;

import params.TransferParams;

@RunWith(RobolectricTestRunner.class)
public class PrinterApiTest {
    @After
    public void closeLink() {
        // This disconnect acts on the link opened through PrinterApi, so the link state is shared
        // between BaseChannel instances.
        new BaseChannel().disconnect();
    }

    /**
     * Reads one byte at a time until exactly count bytes have arrived, blocking until the peer's
     * bytes are there.
     */
    private static byte[] read(InputStream in, int count) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < count) {
            out.write(in.read());
        }
        return out.toByteArray();
    }

    @Test
    public void transferOnTheCloudPosPrinterQueriesWithTheBytesSent() {
        ShadowBuild.setModel("D1");
        PrinterApi.bindActivity(Robolectric.buildActivity(Activity.class).get());
        // Connect type 5 takes no host or port.
        assertEquals(0, PrinterApi.connectDevice(5, null, null, 0));
        byte[] reply = new byte[1];
        // The reply buffer receives the single status byte 0x12, and transfer returns 1.
        assertEquals(1, PrinterApi.transfer(new byte[] {9, 16, 4, 4}, 1, reply, new TransferParams(3, true)));
        assertEquals(0x12, reply[0]);
    }

    @Test
    public void printsEscPosOverTcpOnAKnownModel() throws Exception {
        ShadowBuild.setModel("D1");
        PrinterApi.bindActivity(Robolectric.buildActivity(Activity.class).get());
        assertEquals(2, PrinterApi.getConnectType());
        // The server listens on an ephemeral loopback port with a backlog of 1, so connectDevice
        // can finish before accept is called.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(0, PrinterApi.connectDevice(10, "127.0.0.1", String.valueOf(server.getLocalPort()), 0));
            try (Socket peer = server.accept()) {
                InputStream in = peer.getInputStream();
                assertEquals(0, PrinterApi.printText(1, "Ola", 0, 2, 1));
                // In ESC/POS, GS ! 0x10 sets double width at normal height, and the text ends with
                // a line feed.
                assertArrayEquals(new byte[] {29, 'L', 1, 0, 27, 'M', 0, 29, '!', 0x10, 'O', 'l', 'a', '\n'}, read(in, 14));
                assertEquals(0, PrinterApi.printBarcode("{B12", 2, 50));
                // The bytes are, in ESC/POS order: GS h 50 (height), GS w 2 (module width), GS H 2
                // (text position), then GS k 73 with a length of 4 and the data "{B12".
                assertArrayEquals(new byte[] {29, 'h', 50, 29, 'w', 2, 29, 'H', 2, 29, 'k', 73, 4, '{', 'B', '1', '2'}, read(in, 17));
                assertEquals(0, PrinterApi.printQrCode("abc", 4, 2, 1));
                // Five GS ( k functions make up 43 bytes: model, module size 4, error level, data
                // store and print.
                assertArrayEquals(new byte[] {29, '(', 'k', 4, 0, 49, 65, 50, 0, 29, '(', 'k', 3, 0, 49, 67, 4,
                        29, '(', 'k', 3, 0, 49, 69, 49, 29, '(', 'k', 5, 0, 49, 80, 48, 'a', 'b',
                        29, '(', 'k', 3, 0, 49, 81, 48}, read(in, 43));
                assertEquals(0, PrinterApi.cut());
                assertEquals(0, PrinterApi.feedPaper(4));
                // Nothing is read between cut and feedPaper, so their bytes arrive together: GS V
                // 0 and then ESC d 4.
                assertArrayEquals(new byte[] {29, 'V', 0, 27, 'd', 4}, read(in, 6));

                assertEquals(0, PrinterApi.drawLine(2, 8, 1));
                // A raster image (GS v 0) one byte wide and one dot high; 0x3F (00111111, leftmost
                // dot in the high bit) marks dots 2 to 7.
                assertArrayEquals(new byte[] {29, 'v', '0', 0, 1, 0, 1, 0, 0x3F}, read(in, 9));

                // The status byte is queued before getStatus, so the read gets it at once. The DLE
                // EOT 1 query it sends is read afterwards.
                peer.getOutputStream().write(0x12);
                assertEquals(0x12, PrinterApi.getStatus());
                assertArrayEquals(new byte[] {16, 4, 1}, read(in, 3));
                peer.getOutputStream().write(0x16);
                byte[] reply = new byte[4];
                // The reply buffer has 4 bytes, but only one is returned and transfer reports 1.
                assertEquals(1, PrinterApi.transfer(new byte[] {9, 16, 4, 2}, 1, reply, new TransferParams(3, true)));
                assertEquals(0x16, reply[0]);
            }
        }
        // A refused connection gives -6, and getLastError then reports the same code.
        assertEquals(-6, PrinterApi.connectDevice(10, "127.0.0.1", "1", 0));
        assertEquals(-6, PrinterApi.getLastError());
        assertEquals("02.21.00", PrinterApi.getLibraryVersion());
        assertEquals("02.21.00", PrinterAccess.getSdkVersion());
    }

    @Test
    public void unknownModelRefusesEveryDeviceCall() {
        ShadowBuild.setModel("Pixel 9");
        // 18 calls, getLastError among them, must all return -2023 on an unknown model.
        // getLibraryVersion still returns the version string.
        List<IntSupplier> calls = List.of(() -> PrinterApi.connectDevice(10, "127.0.0.1", "1", 0),
                () -> PrinterApi.setConfig(1, 1, 1), PrinterApi::getStatus, () -> PrinterApi.queryStatus(1),
                () -> PrinterApi.sendCommand(10), () -> PrinterApi.setMode(1),
                () -> PrinterApi.transfer(new byte[1], 0, new byte[1], new TransferParams(1, false)),
                PrinterApi::getLastError, () -> PrinterApi.printText(0, "a", 0, 1, 1),
                () -> PrinterApi.printBarcode("{B1", 2, 50), () -> PrinterApi.printQrCode("a", 4, 9, 0),
                () -> PrinterApi.printBitmap(null), () -> PrinterApi.printLine("a"),
                () -> PrinterApi.printTextWithFont("a", 1, "A", 0), () -> PrinterApi.setFont("A", 0),
                PrinterApi::cut, () -> PrinterApi.drawLine(0, 1, 1), () -> PrinterApi.feedPaper(1));
        for (IntSupplier call : calls) {
            assertEquals(-2023, call.getAsInt());
        }
        assertEquals("02.21.00", PrinterApi.getLibraryVersion());
    }
}
