/*
 * Drives a Bluetooth pin-pad driver, built on a Robolectric activity and a shadow device, through
 * whole command exchanges. The helper frame encodes a command, and exchange and exchangeRunOn
 * write it and read back what the driver answers. Every exchange uses the same order: write, then
 * readAck, then readSyn, then readResponse. The tests cover open, run-on polling, abort and NAK
 * handling, bad frames, and several command replies.
 */
package app.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPinPadDriverTest {
    /**
     * A new driver is built before every test by makeDriver, so tests share no exchange state.
     */
    private Driver driver;

    @Before
    public void makeDriver() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        driver = new BluetoothPinPadDriver(activity, ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC"), new PinPadConfig());
    }

    /** A command frame: SYN, the command, each argument after its 3-digit length, ETB, CRC. */
    static byte[] frame(String command, String... args) {
        // Each argument gets a zero-padded 3-digit length prefix, so frame("GCR", "0099") builds
        // the message "GCR0040099".
        StringBuilder message = new StringBuilder(command);
        for (String arg : args) {
            message.append(String.format("%03d", arg.length())).append(arg);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // SYN (22) opens the frame but stays outside the CRC, which covers only the message text.
        out.write(22);
        out.writeBytes(message.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(23);
        short crc = PinPadLog.crc16(message.toString().getBytes(StandardCharsets.ISO_8859_1), 0, message.length(), true);
        // The CRC goes out high byte first; ByteArrayOutputStream.write keeps only the low 8 bits
        // of the int, so these two writes emit exactly two bytes.
        out.write(crc >> 8);
        out.write(crc);
        return out.toByteArray();
    }

    /** The reply's message between SYN and ETB. */
    private String reply() {
        // readResponse hands back the whole frame including SYN, so the slice below removes 1
        // leading byte and 3 trailing ones (ETB and two CRC bytes); the 10-byte OPN reply becomes
        // "OPN000".
        assertTrue(driver.readSyn(1000).found);
        byte[] frame = (byte[]) driver.readResponse(1000).value;
        return new String(frame, 1, frame.length - 4, StandardCharsets.ISO_8859_1);
    }

    private String exchange(String command, String... args) {
        // write must report the full frame length as accepted. The frame is built twice, which
        // gives the same bytes both times.
        assertEquals(frame(command, args).length, driver.write(frame(command, args)));
        // Byte 6 (ACK) has to come before the framed reply.
        assertEquals((byte) 6, driver.readAck(1000).value);
        return reply();
    }

    @Test
    public void openAnswersAckSynAndFramedReply() {
        driver.write(frame("OPN"));
        assertEquals((byte) 6, driver.readAck(1000).value);
        assertTrue(driver.readSyn(1000).found);
        // The reply to OPN is message "OPN000" framed by SYN, ETB and CRC bytes 0x77 0x5E.
        assertArrayEquals(new byte[] {22, 'O', 'P', 'N', '0', '0', '0', 23, 0x77, 0x5E},
                (byte[]) driver.readResponse(1000).value);
        // After flush, readAck comes back failed, so no further byte is waiting to be read.
        driver.flush();
        assertTrue(driver.readAck(1000).failed);
        assertEquals(Driver.SecurityLevel.ABECS_SUPPORT_0_NONE, driver.getSecurityConfig().level);
    }

    @Test
    public void runOnCommandIsPolledUntilItsReply() {
        driver.write(frame("GCR", "0099"));
        assertEquals((byte) 6, driver.readAck(1000).value);
        // The GCR reply is status 000, then the length 004, then the argument "0099"; only after
        // it does GKY get its own reply.
        assertEquals("GCR0000040099", reply());
        assertEquals("GKY000", exchangeRunOn("GKY"));
    }

    /**
     * Unlike exchange, this helper checks neither the byte count written nor the ACK value; it
     * only reads past the ACK to the reply.
     */
    private String exchangeRunOn(String command, String... args) {
        driver.write(frame(command, args));
        driver.readAck(1000);
        return reply();
    }

    @Test
    public void abortNakShortAndUnknownFrames() {
        assertEquals("DSP000", exchange("DSP", "OLA"));
        // A lone NAK byte (21) counts as one byte written and makes the previous reply "DSP000"
        // readable again.
        assertEquals(1, driver.write(new byte[] {21}));
        assertEquals("DSP000", reply());
        // A lone CAN byte (24) is answered with 4 in place of an ACK.
        assertEquals(1, driver.write(new byte[] {24}));
        assertEquals((byte) 4, driver.readAck(1000).value);
        // This frame has only one CRC byte after ETB, and write throws an Error for it.
        assertThrows(Error.class, () -> driver.write(new byte[] {22, 'O', 'P', 'N', 23, 0}));
        // An unknown command and a GOC with a single argument both get status 016 and no data.
        assertEquals("XYZ016", exchange("XYZ"));
        assertEquals("GOC016", exchange("GOC", "only one"));
    }

    @Test
    public void checkEventInputRules() {
        // A 4-character CKE argument gets a 4-character field back ("1000" stays "1000", "1111"
        // becomes "0011"); a 2-character argument gets status 011.
        assertEquals("CKE0000041000", exchangeRunOn("CKE", "1000"));
        assertEquals("CKE0000040011", exchangeRunOn("CKE", "1111"));
        assertEquals("CKE011", exchange("CKE", "10"));
    }

    @Test
    public void networkInfoFallsBackToLocalAnswer() {
        String reply = exchange("GIN", "01");
        // The data are three left-justified fields of 20, 13 and 7 characters plus "00", which is
        // 42 characters and matches the length "042".
        assertEquals("GIN000042" + String.format("%-20s%-13s%-7s00", "AMERICAN EXPRESS", "BC-STANDIN-01", "1.06a03"), reply);
        assertTrue(exchange("GIN", "00").startsWith("GIN000100INGENICO"));
        assertFalse(exchange("GIN", "03").isEmpty());
    }

    @Test
    public void timeStampOfLoadedTables() {
        // The GTS reply for "01" has length 010 and carries the last 10 characters of the
        // 12-character TLI argument.
        assertEquals("TLI000", exchange("TLI", "011612202601"));
        assertEquals("TLE000", exchange("TLE"));
        assertEquals("GTS0000101612202601", exchange("GTS", "01"));
    }
}
