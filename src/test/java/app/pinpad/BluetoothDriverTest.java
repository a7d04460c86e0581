/*
 * Tests BluetoothDriver against Robolectric's Bluetooth shadows. Before each test, Bluetooth
 * permissions are granted, the adapter is enabled and three devices are bonded in a fixed order.
 * The tests cover choosing the pin pad among bonded devices, writes and framed reads with ACK, SYN
 * and timeout results, disconnect broadcasts and reconnecting, a start that fails when the adapter
 * stays off, and a saved value per device. Every status the driver reports through notifyStatus is
 * collected in statuses for the asserts.
 */
package app.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDriverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> statuses = new ArrayList<>();
    private BluetoothAdapter adapter;

    @Before
    public void bond() {
        // Both permissions are granted up front so that the adapter and device calls are not
        // refused for missing permissions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A LinkedHashSet keeps the bonded devices in insertion order: Headset, MOB65 X, then PAX
        // D180.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device("00:00:00:00:00:01", "Headset"));
        bonded.add(device("00:00:00:00:00:02", "MOB65 X"));
        bonded.add(device("00:00:00:00:00:03", "PAX D180"));
        shadowOf(adapter).setBondedDevices(bonded);
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private BluetoothDriver driver(String address, String prefix, int type) {
        // The settings subclass records each reported status in statuses instead of handling it.
        return new BluetoothDriver(app, new PinPadSettings(address, prefix, type) {
            @Override
            public void notifyStatus(int status) {
                statuses.add(status);
            }
        }, adapter);
    }

    /** The next RFCOMM socket, to the pin pad (Robolectric's socket has no remote device). */
    private static ShadowBluetoothSocket pinPadSocket() throws IOException {
        ShadowBluetoothDevice.reset();
        BluetoothDevice pinPad = device("00:00:00:00:00:03", "PAX D180");
        BluetoothSocket socket = pinPad.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The device field is set by reflection so that code asking this socket for its remote
        // device gets the PAX D180.
        ReflectionHelpers.setField(socket, "mDevice", pinPad);
        return shadowOf(socket);
    }

    @Test
    public void bondedPinPadChosenByAddressPrefixOrType() {
        // The expectations, in order: an address match wins even when the prefix names another
        // device; an empty address falls back to the prefix; with neither, type 2 picks PAX D180
        // and type 5 picks MOB65 X; and the lowercase prefix "mob" with type 1 still picks MOB65
        // X.
        assertEquals("Headset", driver("00:00:00:00:00:01", "PAX", 2).findPinpadDevice().getName());
        assertEquals("MOB65 X", driver("", "MOB", 2).findPinpadDevice().getName());
        assertEquals("PAX D180", driver(null, null, 2).findPinpadDevice().getName());
        assertEquals("MOB65 X", driver(null, null, 5).findPinpadDevice().getName());
        assertEquals("MOB65 X", driver(null, "mob", 1).findPinpadDevice().getName());
    }

    @Test
    public void framesAcksAndTimeouts() throws Exception {
        BluetoothDriver driver = driver(null, null, 2);
        // Bytes written to the feeder become the socket's input, that is, what the pin pad sends
        // to the driver.
        OutputStream pinPad = pinPadSocket().getInputStreamFeeder();
        assertTrue(driver.start());
        // write is expected to return the number of bytes sent, 3 here.
        assertEquals(3, driver.write(new byte[] {22, 'O', 'P'}));

        // The leading 1 and 2 come before the 6, yet readAck is expected to return 6. The 22 that
        // follows is left in place for the later readSyn.
        pinPad.write(new byte[] {1, 2, 6, 22, 'O', 'P'});
        pinPad.flush();
        assertEquals((byte) 6, driver.readAck(500).value);
        // The rest of the reply arrives about 50 ms later from another thread, so readResponse
        // must wait for these bytes within its 1000 ms limit.
        Thread later = new Thread(() -> {
            try {
                Thread.sleep(50);
                pinPad.write(new byte[] {'N', '0', '0', '0', 23, 0x77, 0x5E, 5});
                pinPad.flush();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        later.start();
        assertTrue(driver.readSyn(500).found);
        // The expected response runs from the SYN through the two bytes after 23; the final 5 is
        // not part of it.
        assertArrayEquals(new byte[] {22, 'O', 'P', 'N', '0', '0', '0', 23, 0x77, 0x5E},
                (byte[]) driver.readResponse(1000).value);
        later.join();
        // Once the response has been read, neither a SYN nor an ACK turns up within 50 ms, so both
        // reads report failed.
        assertTrue(driver.readSyn(50).failed);
        assertTrue(driver.readAck(50).failed);
    }

    @Test
    public void disconnectBroadcastThenReconnectOnNextCall() throws Exception {
        // The pin pad is chosen by its address; type 0 plays no part in the choice.
        BluetoothDriver driver = driver("00:00:00:00:00:03", null, 0);
        pinPadSocket();
        assertTrue(driver.start());
        // A disconnect for another device's address must report nothing.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:01", "Headset")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), statuses);
        // A disconnect for the pin pad's address must report status 7 exactly once.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:03", "PAX D180")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(7), statuses);

        // A fresh socket is prepared after the disconnect. The next write must reconnect by
        // itself, and both of its bytes must reach this socket's output.
        ShadowBluetoothSocket reconnected = pinPadSocket();
        assertEquals(2, driver.write(new byte[] {24, 24}));
        assertEquals(2, reconnected.getOutputStreamSink().read(new byte[2]));
        driver.finish();
    }

    /** An adapter that refuses to be turned on. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowRefusingAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowRefusingAdapter.class)
    public void adapterThatStaysOffFailsTheStart() throws Exception {
        shadowOf(adapter).setEnabled(false);
        boolean[] started = {true};
        // start runs on a daemon thread, and join waits up to 20 seconds, so a hanging start fails
        // the test instead of blocking the run. started[0] begins as true, so the test passes only
        // when start actually returns false.
        Thread start = new Thread(() -> started[0] = driver(null, null, 2).start());
        start.setDaemon(true);
        start.start();
        start.join(20000);
        assertFalse(start.isAlive() || started[0]);
        // The failed start must report exactly one status, 1.
        assertEquals(List.of(1), statuses);
    }

    @Test
    public void savedValuePerDevice() {
        BluetoothDriver pax = driver(null, null, 2);
        // Nothing is saved yet, so the saved value is null.
        assertNull(pax.getSavedValue());
        // A device is chosen before saving, because the stored key is that device's address and
        // name joined by a semicolon.
        pax.findPinpadDevice();
        pax.saveValue("chave");
        assertEquals("chave", pax.getSavedValue());
        SharedPreferences storage = app.getSharedPreferences("pinpad", 0);
        assertEquals("chave", storage.getString("00:00:00:00:00:03;PAX D180", null));
        BluetoothDriver mob = driver(null, null, 5);
        mob.findPinpadDevice();
        // The MOB65 X driver uses its own key, so it must not see the value saved for the PAX
        // D180.
        assertNull(mob.getSavedValue());
        // A value written straight into the "pinpad" preferences under the MOB65 X key is expected
        // back from getSavedValue once AbstractDriver.initStorage has run again.
        storage.edit().putString("00:00:00:00:00:02;MOB65 X", "salvo").commit();
        AbstractDriver.initStorage(app);
        assertEquals("salvo", mob.getSavedValue());
    }
}
