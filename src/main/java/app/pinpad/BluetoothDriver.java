/*
 * Bluetooth transport for a pinpad. It picks a bonded device by configured address, name prefix or
 * known name patterns, and connects over RFCOMM with a channel-1 fallback. Every I/O method first
 * calls ensureConnected, which connects lazily, and an ACL disconnect broadcast clears connected
 * so the next call reconnects. readResponse and readSyn keep unconsumed input in buffer and
 * bufferLength, and write, readAck and flush reset that state. Reads poll available() instead of
 * blocking, so each timeout is measured by wall clock between polls.
 */
package app.pinpad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth transport using an RFCOMM socket. On a write error, MOBIPIN devices
 * are reconnected and the data is sent once more.
 * Detects Bluetooth disconnect broadcasts.
 */
final class BluetoothDriver extends AbstractDriver {
    /**
     * Lets connectDevice treat the plain socket and the channel-1 fallback alike. getSocket
     * exposes the first socket so the fallback can be built from its remote device.
     */
    public interface Connection {
        public void close() throws IOException;

        public InputStream openInputStream() throws IOException;

        public OutputStream openOutputStream() throws IOException;

        public String remoteAddress();

        public String remoteName();

        public BluetoothSocket getSocket();

        public void connect() throws IOException;
    }

    private final BluetoothAdapter adapter;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in connectDevice.
     */
    private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private BluetoothDriver.Connection connection;

    /**
     * Set only in connectDevice after both streams open. It is cleared by disconnect and by the
     * disconnect receiver, and ensureConnected reconnects whenever it is false.
     */
    private boolean connected;

    private DataInputStream input = null;
    private DataOutputStream output = null;
    /**
     * Receive buffer shared by readResponse, readSyn and flush. Bytes from 0 up to bufferLength
     * are input not yet consumed.
     */
    private final byte[] buffer;
    private int bufferLength;
    /**
     * True when the chosen device's name starts with MOBIPIN. Only then does write reconnect and
     * resend after an error.
     */
    private boolean mobipin;
    /**
     * Chosen device. deviceKey and the disconnect receiver both depend on it, so saved values and
     * disconnect events are per device.
     */
    BluetoothDevice device;

    /**
     * Receiver que dispara para eventos no caso de desconexao do Bluetooth
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            PinPadLog.debug("PPBT", "Evento Driver " + action);
            // Only an ACL disconnect of the selected device marks this connection lost; the next
            // ensureConnected() reconnects.
            if ((BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action))
                    && device != null && device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {

                connected = false;
                // Status 7 is reported only for the selected device's disconnect.
                BluetoothDriver.this.settings.notifyStatus(7);
            }
        }
    };

    public BluetoothDriver(Context context, PinPadSettings settings, BluetoothAdapter adapter) {
        super(context, settings);
        this.adapter = adapter;
        connected = false;
        mobipin = false;
        // 4096 plus 64 bytes. readResponse fails once this fills without holding a complete frame.
        final int bufferSizeForRx = 4096 + 64;
        buffer = new byte[bufferSizeForRx];
        bufferLength = 0;
        device = null;
    }

    @Override
    protected String deviceKey() {
        // The key joins address and name with a semicolon, for example address X and name PAX give
        // "X;PAX". It is null before any device is chosen, which turns saved values off.
        return (device != null) ? device.getAddress() + ";" + device.getName() : null;
    }

    /**
     * Always tears down the previous connection first, then uses the given device or, when null,
     * searches bonded devices again. It throws unless both streams opened, and on success it
     * registers the disconnect receiver.
     */
    private void connectDevice(BluetoothDevice btDevice) throws Exception {
        boolean error = false;
        disconnect();
        this.device = btDevice;
        if (device == null) {
            device = findPinpadDevice();
        }
        if (device != null) {
            PinPadLog.debug("PPBT", "Tentando [" + device.getName() + "]");
            // Names starting with INGENICO or CIELO get a one-second pause before the connect
            // attempt.
            if (BluetoothDriver.startsWithAny(device, new String[]{"INGENICO", "CIELO"})) {
                SystemClock.sleep(1000L);
            }
            mobipin = BluetoothDriver.startsWithAny(device, new String[]{"MOBIPIN"});
            connection = new BluetoothDriver.SocketConnection(device.createRfcommSocketToServiceRecord(sppUuid));
            try {
                connection.connect();
            } catch (Exception e) { // Se o Rfcomm normal falhar, tentar o fallback
                try {
                    // The fallback is built from the first socket's remote device. If building or
                    // connecting it fails, connection is closed and becomes null, and the method
                    // throws below.
                    connection = new BluetoothDriver.FallbackConnection(connection.getSocket());
                    Thread.sleep(500);
                    connection.connect();
                } catch (Exception e2) {
                    PinPadLog.logError("PPBT", e2);
                    try {
                        connection.close();
                    } catch (Exception e3) {
                    }
                    connection = null;
                }
            }
            try {
                if (connection != null) {
                    input = new DataInputStream(connection.openInputStream());
                    output = new DataOutputStream(connection.openOutputStream());
                    PinPadLog.debug("PPBT", "Encontrado " + connection.remoteName() + " [" + connection.remoteAddress() + "]");
                    connected = true;
                    // One receiver is registered for two actions. A single unregisterReceiver call
                    // in disconnect removes both registrations.
                    context.registerReceiver(disconnectReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                    context.registerReceiver(disconnectReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
                }
            } catch (Exception e) {
                PinPadLog.logError("PPBT", e);
                error = true;
            }
        }
        // connected also stays false when no device was found, so that path throws the same
        // exception.
        if (!connected) {
            error = true;
        }
        if (error) {
            throw new Exception("Nao encontrado pinpad BT compativel");
        }
    }

    /**
     * Safe to call repeatedly, because each resource is closed only if present and then nulled.
     * connected is cleared even when a close fails.
     */
    private void disconnect() {
        try {
            context.unregisterReceiver(disconnectReceiver);
        } catch (Exception e) {
        } // Bloco try-catch separado: a receiver pode ainda nao ter sido registrada
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
                connection = null;
            }
        } catch (Exception e) {
            PinPadLog.logError("PPBT", e);
        }
        connected = false;
    }

    /**
     * Verifica se o nome do device comeca com "PAX", "CIELO", "INGENICO",
     * "ICMP", "MOBIPIN", "MP", "PP", "MOBILE" ou "MREDE", ou se contem "ME30S".
     */
    static boolean isSupportedPinpad(BluetoothDevice dev) {
        // Matching ignores case, and the short prefixes MP and PP accept any name beginning with
        // them.
        final String[] pinpadPrefixes = new String[]{"PAX", "CIELO", "INGENICO", "ICMP", "MOBIPIN", "MP", "PP", "MOBILE", "MREDE"};
        final String[] pinpadContains = new String[]{"ME30S"};

        return BluetoothDriver.startsWithAny(dev, pinpadPrefixes) || BluetoothDriver.containsAnyName(dev, pinpadContains);
    }

    /**
     * Consulted only for device types 5 and 1 in findPinpadDevice.
     */
    static boolean isMob65Device(BluetoothDevice dev) {
        return BluetoothDriver.startsWithAny(dev, new String[]{"MOB65"});
    }

    /**
     * Any connection error is logged and reported only through the false result. A failed attempt
     * searches devices again on the next call.
     */
    private boolean ensureConnected() {
        if (!connected) {
            try {
                this.connectDevice(null);
            } catch (Exception e) {
                PinPadLog.logError("PPBT", e);
            }
        }
        return connected;
    }

    /**
     * Shared by the prefix and substring checks. An empty names array never matches.
     */
    private static boolean matchesName(BluetoothDevice dev, String[] names, boolean startsWith) {
        for (String name : names) {
            // Both sides are upper-cased, so matching ignores case. A device with no name yet
            // matches nothing.
            if (dev.getName() != null && (startsWith ? dev.getName().toUpperCase().startsWith(name.toUpperCase()) : dev.getName().toUpperCase().contains(name.toUpperCase()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsAnyName(BluetoothDevice dev, String[] names) {
        return BluetoothDriver.matchesName(dev, names, false);
    }

    private static boolean startsWithAny(BluetoothDevice dev, String[] names) {
        return BluetoothDriver.matchesName(dev, names, true);
    }

    /**
     * Delegates every call straight to one socket.
     */
    public static class SocketConnection implements BluetoothDriver.Connection {
        private final BluetoothSocket socket;

        public SocketConnection(BluetoothSocket sock) {
            socket = sock;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return this.socket.getInputStream();
        }

        @Override
        public OutputStream openOutputStream() throws IOException {
            return this.socket.getOutputStream();
        }

        @Override
        public void close() throws IOException {
            this.socket.close();
        }

        @Override
        public String remoteAddress() {
            return this.socket.getRemoteDevice().getAddress();
        }

        @Override
        public String remoteName() {
            return this.socket.getRemoteDevice().getName();
        }

        @Override
        public void connect() throws IOException {
            this.socket.connect();
        }

        @Override
        public BluetoothSocket getSocket() {
            return this.socket;
        }

    }

    /**
     * Wraps any reflection failure while creating the channel-1 socket, so the fallback catch in
     * connectDevice handles it like a connect failure.
     */
    public static class FallbackException extends Exception {
        public FallbackException(Exception e) {
            super(e);
        }
    }

    /**
     * Conexao pelo canal RFCOMM 1, criada via reflexao.
     */
    public static class FallbackConnection extends BluetoothDriver.SocketConnection {
        /**
         * The base socket still serves remoteAddress, remoteName and getSocket; streams and
         * connect use this channel-1 socket, and close closes both.
         */
        private final BluetoothSocket fallbackSocket;

        /**
         * The first socket is kept as the base, so closing this connection also closes that failed
         * socket.
         */
        public FallbackConnection(BluetoothSocket sock) throws BluetoothDriver.FallbackException {
            super(sock);
            try {
                Method fallback = sock.getRemoteDevice().getClass().getMethod("createRfcommSocket", int.class);
                this.fallbackSocket = (BluetoothSocket) fallback.invoke(sock.getRemoteDevice(), 1);
            } catch (Exception e) {
                throw new BluetoothDriver.FallbackException(e);
            }
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return this.fallbackSocket.getInputStream();
        }

        @Override
        public OutputStream openOutputStream() throws IOException {
            return this.fallbackSocket.getOutputStream();
        }

        @Override
        public void close() throws IOException {
            // The finally block ensures the base socket is closed even when closing the channel-1
            // socket throws.
            try {
                this.fallbackSocket.close();
            } finally {
                super.close();
            }
        }

        @Override
        public void connect() throws IOException {
            this.fallbackSocket.connect();
        }

    }

    /**
     * Escreve para o pinpad. Em caso de erro, se for MOBIPIN, reconecta e
     * reenvia uma vez.
     */
    @Override
    public int write(byte[] data) {
        int len = 0;
        if (!ensureConnected()) {
            return -1;
        }
        try {
            output.write(data, 0, data.length);
            output.flush();
            PinPadLog.debug("PPBT", "Escreveu " + data.length);
            len += data.length;
            // Input left from the previous exchange is discarded, so the next read only sees
            // replies to this write.
            bufferLength = 0;
        } catch (Exception e) {
            PinPadLog.logException(e);
            try {
                if (mobipin) {
                    // Passing null makes connectDevice search bonded devices again instead of
                    // reusing device.
                    this.connectDevice(null);
                    if (this.connected) {
                        // Tentar reenviar 1 vez caso a reconexao de certo
                        output.write(data, 0, data.length);
                        output.flush();
                        PinPadLog.debug("PPBT", "Reescreveu " + data.length);
                        len += data.length;
                        bufferLength = 0;
                    } else {
                        // Rethrowing lands in the outer catch, which only logs it, so the method
                        // still returns 0.
                        throw e;
                    }
                } else {
                    throw e;
                }
            } catch (Exception e1) {
                PinPadLog.logException(e1);
            }
        }
        return len;
    }

    @Override
    public void finish() {
        PinPadLog.debug("PPBT", "Finalizando");
        disconnect();
    }

    /**
     * Le do pinpad o primeiro frame completo (SYN ... ETB seguido do CRC).
     * Bloqueia por ate timeout milisegundos e falha se o buffer encher.
     * Retorna objeto indicando se achou ou nao a resposta e se houve falha.
     */
    @Override
    public PinPadResponse readResponse(int timeout) {
        PinPadLog.debug("PPBT", "Lendo");
        PinPadResponse response = new PinPadResponse();
        response.failed = false;
        response.found = false;
        response.value = null;
        long startTime;
        if (!ensureConnected()) {
            response.failed = true;
            return response;
        }
        // A negative timeout becomes 10 s. A zero timeout gives up at the first idle poll after
        // any time has passed.
        if (timeout < 0) {
            PinPadLog.debug("PPBT", "Erro interno: timeout obrigatorio, assumindo 10000.");
            timeout = 10000;
        }
        startTime = System.currentTimeMillis();
        try {
            while (true) {
                // Values 22 and 23 are SYN and ETB. A frame is taken once a SYN and a later ETB
                // are both buffered with the two CRC bytes after ETB. For example, with 10 bytes,
                // SYN at 0 and ETB at 7, the copy is bytes 0 to 9.
                int startPos = PinPadLog.indexOf(buffer, 0, bufferLength - 3, 22);
                int endPos = PinPadLog.indexOf(buffer, startPos + 1, bufferLength - 2, 23);
                if (startPos >= 0 && endPos > startPos) {
                    response.found = true;
                    response.value = Arrays.copyOfRange(buffer, startPos, endPos + 3);
                    // Leftover input is kept only from the next SYN onward. Bytes between the CRC
                    // and that SYN are dropped, and all leftovers are dropped when there is no
                    // SYN.
                    startPos = PinPadLog.indexOf(buffer, endPos + 3, bufferLength, 22);
                    if (startPos >= 0) {
                        System.arraycopy(buffer, startPos, buffer, 0, bufferLength - startPos);
                        bufferLength -= startPos;
                    } else {
                        bufferLength = 0;
                    }
                    break;
                }
                // A full buffer with no complete frame counts as a failure instead of waiting for
                // more data.
                if (buffer.length <= bufferLength) {
                    response.failed = true;
                    break;
                }
                if (input.available() > 0) {
                    // New bytes are appended after the ones already buffered, so a frame can
                    // arrive across several reads.
                    int bytesRead = input.read(buffer, bufferLength, buffer.length - bufferLength);
                    if (bytesRead > 0) {
                        bufferLength += bytesRead;
                    } else {
                        throw new IOException("Invalid state - DataInputStream.read() should not have returned end-of-file after DataInputStream.available() > 0");
                    }
                } else {
                    if (System.currentTimeMillis() - startTime > timeout) {
                        response.failed = true;
                        PinPadLog.debug("PPBT", "Timeout");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            PinPadLog.logException(e);
            response.failed = true;
        }
        return response;
    }

    /**
     * Le byte por byte ate encontrar ACK, NAK ou EOT, ignorando os demais bytes.
     */
    @Override
    public PinPadResponse readAck(int timeout) {
        PinPadLog.debug("PPBT", "Lendo ACK/NAK/EOT");
        PinPadResponse response = new PinPadResponse();
        response.failed = false;
        response.found = false;
        response.value = null;
        long startTime;
        if (!ensureConnected()) {
            response.failed = true;
            return response;
        }
        if (timeout < 0) {
            PinPadLog.debug("PPBT", "Erro interno: timeout obrigatorio, assumindo 2000.");
            timeout = 2000;
        }
        startTime = System.currentTimeMillis();
        try {
            do {
                if (input.available() > 0) {
                    byte c = input.readByte();
                    if (c == 4 || c == 6 || c == 21) {
                        response.found = true;
                        response.value = c;
                        PinPadLog.debug("PPBT", "Leu ACK/NAK/EOT (" + c + ")");
                        // Ignora todo o resto
                        bufferLength = 0;
                        break;
                    }
                }
            } while (System.currentTimeMillis() - startTime <= timeout);
            if (!response.found) {
                response.failed = true;
                PinPadLog.debug("PPBT", "Timeout ACK/NAK/EOT");
            }
        } catch (Exception e) {
            PinPadLog.logError("PPBT", e);
            response.failed = true;
        }
        return response;
    }

    // Descarta qualquer retorno pendente do pinpad
    @Override
    public void flush() {
        if (ensureConnected()) {
            try {
                while (input.available() > 0) {
                    input.read(buffer);
                }
            } catch (Exception e) {
                PinPadLog.logException(e);
            }
            bufferLength = 0;
        }
    }

    /**
     * Procura o SYN, posicionando o buffer nele. Com timeout -1 nao eh
     * bloqueante, ou seja, so considerar realmente posicionado no SYN se
     * response.found for verdadeiro.
     */
    @Override
    public PinPadResponse readSyn(int timeout) {
        PinPadLog.debug("PPBT", "Lendo SYN");
        PinPadResponse response = new PinPadResponse();
        response.failed = false;
        response.found = false;
        response.value = null;
        long startTime;
        if (!ensureConnected()) {
            response.failed = true;
            return response;
        }
        startTime = System.currentTimeMillis();
        try {
            while (true) {
                int startPos = PinPadLog.indexOf(buffer, 0, bufferLength, 22);
                if (startPos >= 0) {
                    if (startPos > 0) {
                        System.arraycopy(buffer, startPos, buffer, 0, bufferLength - startPos);
                        bufferLength -= startPos;
                    }
                    response.failed = false;
                    response.found = true;
                    response.value = (byte) 22;
                    break;
                }
                if (input.available() > 0) {
                    startPos = input.read(buffer);
                    if (startPos > 0) {
                        bufferLength = startPos;
                    } else {
                        throw new IOException("Invalid state - DataInputStream.read() should not have returned end-of-file after DataInputStream.available() > 0");
                    }
                } else {
                    // With -1, one pass returns found false and failed false when nothing is
                    // buffered. Any other negative timeout fails at the first idle poll.
                    if (timeout == -1) {
                        break;
                    }
                    if (System.currentTimeMillis() - startTime > timeout) {
                        response.failed = true;
                        PinPadLog.debug("PPBT", "Timeout SYN");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            PinPadLog.logException(e);
            response.failed = true;
        }
        return response;
    }

    /**
     * Unlike start, this connects to a caller-chosen device and throws when the connection cannot
     * be made.
     */
    public void connect(BluetoothDevice btDevice) throws Exception {
        this.connectDevice(btDevice);
    }

    @Override
    public boolean start() {
        return this.ensureConnected();
    }

    /**
     * Sets and returns device, which is null when the adapter stays off, nothing is bonded, or no
     * bonded device matches. A configured address takes precedence over the name prefix, and the
     * prefix over the device type. The first match in the bonded set's iteration order wins.
     */
    public BluetoothDevice findPinpadDevice() {
        device = null;
        if (!adapter.isEnabled()) {
            // Status 1 is reported before enabling, and status 2 only if the adapter came on.
            this.settings.notifyStatus(1);
            // Waits up to 10 s for the adapter to report enabled; if it stays off, no device is
            // chosen.
            adapter.enable();
            for (int wait = 0; wait < 40 && !adapter.isEnabled(); wait++) {
                SystemClock.sleep(250);
            }
            if (adapter.isEnabled()) {
                this.settings.notifyStatus(2);
            }
        } else {
            // When the adapter is already on, any running discovery is cancelled before choosing a
            // device.
            adapter.cancelDiscovery();
        }
        if (adapter.isEnabled()) {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices.size() > 0) {
                String mac = this.settings.getDeviceAddress();
                String namePrefix = this.settings.getDeviceNamePrefix();
                for (BluetoothDevice dev : bondedDevices) {
                    // An address that does not match any bonded device leaves device null, with no
                    // fallback to name rules.
                    if (mac != null && mac.length() > 0) {
                        if (dev.getAddress().equalsIgnoreCase(mac)) {
                            device = dev;
                        }
                    } else {
                        if (namePrefix != null && namePrefix.length() > 0) {
                            // The prefix ignores case, as every name rule does.
                            if (BluetoothDriver.startsWithAny(dev, new String[]{namePrefix})) {
                                device = dev;
                            }
                        } else {
                            // Type 1 accepts both known pinpad names and MOB65 names, type 2 only
                            // the former, and type 5 only the latter. Any other type matches
                            // nothing.
                            if (this.settings.getDeviceType() == 2 || this.settings.getDeviceType() == 1) {
                                if (BluetoothDriver.isSupportedPinpad(dev)) {
                                    device = dev;
                                }
                            }
                            if (this.settings.getDeviceType() == 5 || this.settings.getDeviceType() == 1) {
                                if (BluetoothDriver.isMob65Device(dev)) {
                                    device = dev;
                                }
                            }
                        }
                    }
                    if (device != null) {
                        PinPadLog.debug("PPBT", "Selecionado: [" + dev.getName() + "]");
                        break;
                    }
                    PinPadLog.debug("PPBT", "Ignorando [" + dev.getName() + "]");
                }
            }
        }
        return device;
    }

}
