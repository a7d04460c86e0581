/*
 * Opens a serial-profile RFCOMM socket to a bonded printer, writes bytes to it, and tells a
 * listener when the link drops. Calls go in order: open picks the device and connects, start
 * registers the disconnect receiver, write sends through the socket, and disconnect unregisters
 * the receiver and closes the socket.
 */
package bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * The Bluetooth printer link: an RFCOMM (serial port profile) socket to the bonded printer, watched
 * for a drop of the link, which is reported to the listener.
 */
public class BluetoothSession {
    private static final String TAG = "BluetoothSession";
    /**
     * The standard Serial Port Profile service UUID, used to reach the printer's RFCOMM serial
     * channel.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    public interface SessionListener {
        void onEvent();
    }

    private final Activity activity;
    private final SessionListener listener;
    private BluetoothSocket socket;
    private BluetoothDevice printer;

    private final BroadcastReceiver linkWatcher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A disconnect broadcast without a device extra also counts as a drop; broadcasts
            // about other devices are ignored.
            if (device == null || device.equals(printer)) {
                listener.onEvent();
            }
        }
    };

    public BluetoothSession(Activity activity, SessionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** Connects to the first bonded device of the imaging (printer) class. */
    public boolean open(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        // Takes the first bonded device, in the set's order, whose major class is imaging; devices
        // with no class or another class are skipped.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            BluetoothClass type = device.getBluetoothClass();
            if (type != null && type.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                printer = device;
                break;
            }
        }
        if (printer == null) {
            return false;
        }
        try {
            // Discovery is cancelled first, because an ongoing scan slows down RFCOMM connections.
            adapter.cancelDiscovery();
            socket = printer.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "open: " + e.getMessage());
            // After a failed connect the socket stays null, so a later write only logs the
            // resulting NullPointerException.
            socket = null;
            return false;
        }
    }

    /** Watches the link: a disconnect of the printer calls the listener. */
    public void start() {
        // The receiver is registered on the application context, so it keeps firing until
        // disconnect removes it.
        activity.getApplicationContext().registerReceiver(linkWatcher,
                new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    public void write(byte[] data) {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "write: " + e.getMessage());
        }
    }

    public void disconnect() {
        try {
            // Unregistering throws IllegalArgumentException if start never ran; that exception is
            // swallowed so disconnect works either way.
            activity.getApplicationContext().unregisterReceiver(linkWatcher);
        } catch (IllegalArgumentException e) {
            // not watching
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "disconnect: " + e.getMessage());
            }
            socket = null;
        }
    }
}
