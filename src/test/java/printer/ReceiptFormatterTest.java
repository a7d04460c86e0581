/*
 * Checks ReceiptFormatter's text output without a channel: amounts, item lines and headers under
 * several layout flags. It then opens an spi channel to check that writeWithLength places the byte
 * count in front of the text.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.altania.e1.Comunicacao.BaseChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import model.ReceiptItem;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFormatterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The line tests use the item number '1', the codes '123' and '7891234567890', and the
     * amounts, where '10.5' comes out as '10,50'.
     */
    private final ReceiptItem rice = new ReceiptItem("1", "123", "7891234567890", "ARROZ", "2.000", "UN", "10.5", "21.00");

    private static String spaces(int count) {
        return " ".repeat(count);
    }

    @Test
    public void amountsItemLinesAndHeaders() {
        ReceiptFormatter formatter = new ReceiptFormatter(null);
        // Amounts use a dot between thousands and a comma before the decimals, and null gives an
        // empty string.
        assertEquals("1.234.567,89", formatter.formatAmount("1234567.89"));
        assertEquals("21,00", formatter.formatAmount("21.00"));
        assertEquals("", formatter.formatAmount(null));

        String figures = "2,000 UN    10,50     21,00";
        // In every flag combination the figures start at column 29, so the padding after ARROZ
        // shrinks as columns are added. Worked widths: 8 + 5 + 16 with the short code, 14 + 5 + 10
        // with the long code (flag 2), and 4 columns fewer once flag 256 adds the item number.
        assertEquals("123     ARROZ" + spaces(16) + figures, new String(formatter.formatItemLine(0, rice)));
        assertEquals("7891234567890 ARROZ" + spaces(10) + figures, new String(formatter.formatItemLine(2, rice)));
        assertEquals("1   123     ARROZ" + spaces(12) + figures, new String(formatter.formatItemLine(256, rice)));
        assertEquals("1   7891234567890 ARROZ" + spaces(6) + figures, new String(formatter.formatItemLine(258, rice)));
        // Flag 4 moves the figures to a line of their own, indented 29 spaces so they start at the
        // same column.
        assertEquals("123     ARROZ\n" + spaces(29) + figures, new String(formatter.formatItemLine(4, rice)));

        assertEquals("Codigo  Descricao                      Qtde UN  Vl Unit  Vl Total", new String(formatter.formatHeader(0)));
        assertEquals("Codigo        Descricao                Qtde UN  Vl Unit  Vl Total", new String(formatter.formatHeader(2)));
        // Flags combine as bits: 258 is 256 plus 2, which gives both the 'N' column and the wider
        // code column.
        assertEquals("N   Codigo  Descricao                  Qtde UN  Vl Unit  Vl Total", new String(formatter.formatHeader(256)));
        assertEquals("N   Codigo        Descricao            Qtde UN  Vl Unit  Vl Total", new String(formatter.formatHeader(258)));
    }

    @Test
    public void receiptIsWrittenAfterItsLength() throws Exception {
        File spi = folder.newFile("spidev");
        System.setProperty("spi.printer.path", spi.getPath());
        BaseChannel channel = new BaseChannel();
        channel.open(RuntimeEnvironment.getApplication(), 7, "spi", 0);
        try {
            // The return value is the text length, 3. The file gets a three-byte prefix, then the
            // count 3, then the text.
            assertEquals(3, new ReceiptFormatter(channel).writeWithLength("abc"));
            assertArrayEquals(new byte[] {29, 107, 73, 3, 'a', 'b', 'c'}, Files.readAllBytes(spi.toPath()));
        } finally {
            channel.disconnect();
            System.clearProperty("spi.printer.path");
        }
    }
}
