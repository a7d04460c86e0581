/*
 * Tests three printer classes over a BaseChannel: BitmapPrinter and CashBoxPrinter on the spi
 * link, whose bytes land in a temporary file, and CloudPrinter against a printer device that
 * records what it prints. The tests check status codes derived from the USB print status, the
 * paper status or service readiness. They also check the bytes or records of bitmaps, text and
 * barcodes, the alignment codes, and the answers once the device is closed. closeLink disconnects
 * the shared channel and clears the path property after each test, so the next test opens fresh.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.altania.e1.Comunicacao.BaseChannel;
import com.cloudpos.DeviceException;
import com.cloudpos.POSTerminal;
import com.cloudpos.printer.PrinterDevice;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cashbox.PrinterService;
import port.Device;
import types.Alignment;
import usb.printer.UsbPrinter;

@RunWith(RobolectricTestRunner.class)
public class ModelPrintersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BaseChannel channel = new BaseChannel();

    @After
    public void closeLink() {
        channel.disconnect();
        System.clearProperty("spi.printer.path");
    }

    /**
     * The spi.printer.path property points the spi link at a new empty file, so after each call
     * the file holds every byte written so far. open must answer 0 or the test stops here.
     */
    private File openSpi() throws Exception {
        File spi = folder.newFile("spidev");
        System.setProperty("spi.printer.path", spi.getPath());
        assertEquals(0, channel.open(RuntimeEnvironment.getApplication(), 7, "spi", 0));
        return spi;
    }

    @Test
    public void bitmapPrinterStatusRulesAndBitmapThroughDevice() throws Exception {
        File spi = openSpi();
        assertEquals(-401, new BitmapPrinter(17, channel, null).checkPrinterStatus(3));
        assertEquals(-401, new BitmapPrinter(18, channel, null).checkPrinterStatus(2));
        assertEquals(-126, new BitmapPrinter(15, channel, null).checkPrinterStatus(2));
        BitmapPrinter printer = new BitmapPrinter(1, channel, null);
        assertEquals(-126, printer.checkPrinterStatus(4));
        UsbPrinter usb = Device.getUsbPort();
        // Each pair is a print status planted on the shared USB port and the code that query type
        // 3 must then report: 0 gives 5, 8 gives 6 and 22 gives 7.
        int[][] portToStatus = {{0, 5}, {8, 6}, {22, 7}};
        for (int[] rule : portToStatus) {
            usb.printStatus = rule[0];
            assertEquals(rule[1], printer.checkPrinterStatus(3));
        }
        // Query type 2 reads the same field differently: with 22 still set it reports 4, and a
        // status of 3 passes straight through as 3.
        assertEquals(4, printer.checkPrinterStatus(2));
        usb.printStatus = 3;
        assertEquals(3, printer.checkPrinterStatus(2));

        Bitmap bitmap = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);
        assertEquals(0, printer.printBitmap(bitmap));
        byte[] sent = Files.readAllBytes(spi.toPath());
        assertArrayEquals(new byte[] {29, 0, 33, 29, 76, 0, 0, 29, 118, 48, 0, 2, 0, 1, 0, 0, 0, 29, 114, 1}, sent);
        // With width 120 and height 40, the raster is 15 bytes a row (120 / 8), just as the
        // 16-pixel bitmap gave 2. The length check below adds the 15-byte header, 15 * 40 raster
        // bytes and two 3-byte tails, and the last tail is checked on its own.
        assertEquals(0, printer.printCode(8, "{B12", 40, 120, 2));
        byte[] withFeed = Files.readAllBytes(spi.toPath());
        assertArrayEquals(new byte[] {29, 0, 33, 29, 76, 0, 0, 29, 118, 48, 0, 15, 0, 40, 0},
                Arrays.copyOfRange(withFeed, sent.length, sent.length + 15));
        assertEquals(sent.length + 15 + 15 * 40 + 3 + 3, withFeed.length);
        assertArrayEquals(new byte[] {27, 100, 3}, Arrays.copyOfRange(withFeed, withFeed.length - 3, withFeed.length));
        // Type 2 with non-numeric data gives -9999 instead of printing.
        assertEquals(-9999, printer.printCode(2, "not a number", 40, 120, 2));
    }

    @Test
    public void cashBoxPrinterTextDrawerAlignmentAndQueries() throws Exception {
        File spi = openSpi();
        CashBoxPrinter printer = new CashBoxPrinter(channel, null);
        // encodeText returns the character count, 3. The file holds a three-byte prefix followed
        // by one byte per character, so ç and ã each become a single byte.
        assertEquals(3, printer.encodeText("açã"));
        assertArrayEquals(new byte[] {27, 116, 3, 'a', (byte) 0x87, (byte) 0x84}, Files.readAllBytes(spi.toPath()));
        assertEquals(0, printer.openDrawer(1, 1, 1));
        assertEquals(2, printer.queryStatus(1));
        // The alignment codes are not in left-centre-right order: centre is 0, left is 1 and right
        // is 2.
        assertEquals("0", printer.alignmentCode(Alignment.POS_IMP_CENTRO));
        assertEquals("2", printer.alignmentCode(Alignment.POS_IMP_DIREITA));
        assertEquals("1", printer.alignmentCode(Alignment.POS_IMP_ESQUERDA));

        // This service belongs to the cash-box terminal the channel opened. It records the bitmaps
        // and attributes it receives, so the last entry is the one just printed.
        PrinterService service = channel.getCashBoxTerminal().getPrinterService();
        assertEquals(0, printer.printBitmapAligned(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Alignment.POS_IMP_DIREITA));
        // Right alignment reaches the service as attribute value 2, the same number alignmentCode
        // gives.
        assertEquals(Map.of("key_attributes_align", 2), service.getBitmapAttributes().get(service.getBitmapAttributes().size() - 1));
        assertEquals(0, printer.printCodeAligned(8, "{B789", 40, 1, 2, Alignment.POS_IMP_CENTRO));
        Bitmap code = service.getBitmaps().get(service.getBitmaps().size() - 1);
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // The code is drawn as a bitmap, and ZXing's Code 128 reader decodes it as '789', so the
        // '{B' prefix is not part of the encoded text.
        assertEquals("789", new Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());
        assertEquals(5, printer.queryStatus(3));
        service.setReady(false);
        // With the service not ready, query type 3 changes from 5 to 7, and query type 2 gives
        // -126.
        assertEquals(7, printer.queryStatus(3));
        assertEquals(-126, printer.queryStatus(2));
    }

    @Test
    public void cloudPrinterBarcodesImagesAndPaperStatus() throws DeviceException {
        // Opening with 5 and no link name lets CloudPrinter reach the device fetched on the next
        // line.
        assertEquals(0, channel.open(RuntimeEnvironment.getApplication(), 5, null, 0));
        PrinterDevice device = (PrinterDevice) POSTerminal.getInstance(null).getDevice("cloudpos.device.printer");
        CloudPrinter printer = new CloudPrinter(channel, null);
        // Earlier calls may already have printed on this device, so only entries after index
        // 'before' are compared.
        int before = device.getPrinted().size();
        assertEquals(0, printer.printBarcode(42, "123", 50, 2, 3, Alignment.POS_IMP_CENTRO));
        assertEquals(0, printer.printBarcode(4, "ABC", 50, 2, 1, Alignment.POS_IMP_ESQUERDA));
        assertEquals(0, printer.printBarcode(8, "{B", 50, 2, 9, Alignment.POS_IMP_DIREITA));
        assertEquals(0, printer.printBarcode(8, "{B123", 50, 120, 2, Alignment.POS_IMP_ESQUERDA));
        List<String> printed = device.getPrinted().subList(before, device.getPrinted().size());
        // Type 42 is printed as type 0. The fifth argument sets where the readable text goes: 3 is
        // up-down, 1 is up and 9 is none.
        assertEquals("barcode 0 123 {HRI-location=up-down, align=center}", printed.get(0));
        assertEquals("barcode 4 ABC {HRI-location=up, align=left}", printed.get(1));
        assertEquals("barcode 8 {B {HRI-location=none, align=right}", printed.get(2));
        // Width 120 makes the barcode come out as a 120x50 bitmap, whereas width 2 in the calls
        // above kept native barcodes.
        assertTrue(printed.get(3), printed.get(3).matches("bitmap 120x50 \\{align=left}"));

        assertEquals(5, printer.queryStatus(3));
        device.setPaperStatus(0);
        // Paper status 0 changes the type-3 answer from 5 to 7, and paper status 2 passes through
        // as 2; query type 1 gives -126.
        assertEquals(7, printer.queryStatus(3));
        device.setPaperStatus(2);
        assertEquals(2, printer.queryStatus(3));
        assertEquals(-126, printer.queryStatus(1));
        device.setPaperStatus(1);
        // Paper status is set back to 1 before closing, so the -9999 answers below come from the
        // closed device and not from the paper.
        device.close();
        assertEquals(-9999, printer.queryStatus(3));
        assertEquals(-9999, printer.printImage("x", 20, 0, Alignment.POS_IMP_ESQUERDA));
    }
}
