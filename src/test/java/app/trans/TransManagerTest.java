package app.trans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import bean.PrintBean;
import bean.PrintTrans;
import callback.PrintCallback;
import port.Device;
import support.Await;
import support.Usb;
import support.Usb.ShadowBulkConnection;
import usb.printer.UsbPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBulkConnection.class)
public class TransManagerTest {
    private TransManager manager;
    private UsbPrinter port;

    @Before
    public void connect() {
        ShadowBulkConnection.clear();
        Device.getInstance(RuntimeEnvironment.getApplication()).setPortType(Device.PortType.USB);
        port = Device.getUsbPort();
        shadowOf(port.usbManager).addOrUpdateUsbDevice(Usb.device(1305, 8213, 1, 64), true);
        port.initPrinter();
        manager = new TransManager();
    }

    @After
    public void close() {
        port.closeConnection();
    }

    private static PrintBean bean(String text) {
        PrintBean bean = new PrintBean();
        bean.setData(text.getBytes());
        return bean;
    }

    private static String sent() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        ShadowBulkConnection.outgoing.forEach(all::writeBytes);
        ShadowBulkConnection.outgoing.clear();
        return Arrays.toString(all.toByteArray());
    }

    private static String bytes(String text) {
        byte[] data = text.getBytes();
        byte[] framed = new byte[data.length + 6];
        framed[0] = 0x1D;
        framed[2] = 0x21;
        System.arraycopy(data, 0, framed, 3, data.length);
        framed[data.length + 3] = 0x1D;
        framed[data.length + 4] = 0x72;
        framed[data.length + 5] = 0x01;
        return Arrays.toString(framed);
    }

    @Test
    public void sendsOneTransactionAndTheNextOnStatus48() throws Exception {
        PrintTrans first = new PrintTrans();
        first.setPrintBeans(new LinkedList<>(List.of(bean("\u001D\u0000!AB"))));
        TransManager.transList.add(first);
        PrintCallback callback = new PrintCallback() {
        };
        manager.pendingTrans.offer(bean("CD"));
        manager.handleTrans(callback, false);
        assertEquals(bytes("AB"), sent());
        assertEquals(2, TransManager.transList.size());

        ShadowBulkConnection.incoming.add(new byte[] {29, 114, 48});
        assertTrue(Await.until(() -> !ShadowBulkConnection.outgoing.isEmpty()));
        assertEquals(bytes("CD"), sent());

        manager.pendingTrans.offer(bean("EF"));
        manager.handleTrans(null, false);
        manager.pendingTrans.offer(bean("GH"));
        manager.handleTrans(null, false);
        assertEquals(bytes("EF"), sent());
        ShadowBulkConnection.incoming.add(new byte[] {29, 114, 49});
        assertTrue(Await.until(() -> TransManager.transList.size() == 3));
        assertEquals(2, ((PrintTrans) TransManager.transList.get(0)).getPrintBeans().size());
        assertSame(callback, ((PrintTrans) TransManager.transList.get(0)).getCallback());
        manager.handleTrans(null, false);
        assertEquals(bytes("CD"), sent());
    }

    @Test
    public void bitmapBecomesPositionAndRaster() {
        Bitmap bitmap = Bitmap.createBitmap(200, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        bitmap.setPixel(0, 1, Color.WHITE);
        for (int align = 1; align <= 2; align++) {
            PrintBean bean = new PrintBean();
            bean.setCmdType(26);
            bean.setBitmap(bitmap);
            bean.setAlign(align);
            manager.pendingTrans.offer(bean);
            manager.handleTrans(null, true);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            ShadowBulkConnection.outgoing.forEach(all::writeBytes);
            ShadowBulkConnection.outgoing.clear();
            byte[] out = all.toByteArray();
            int left = align == 1 ? 92 : 184;
            assertArrayEquals(new byte[] {0x1D, 0x00, 0x21, 0x1D, 0x4C, (byte) left, 0, 0x1D, 0x76, 0x30, 0, 25, 0, 2, 0},
                    Arrays.copyOf(out, 15));
            assertEquals((byte) 0xFF, out[15]);
            assertEquals((byte) 0x7F, out[15 + 25]);
            assertEquals(15 + 50 + 3, out.length);
            TransManager.transList.clear();
        }
    }
}
