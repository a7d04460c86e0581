/*
 * Talks to a USB pinpad over bulk endpoints. The constructor picks the device, from an intent
 * extra or else a scan of known vendor and product IDs, asks the user for access when needed and
 * blocks until the answer comes or 180 seconds pass. start then opens the connection, sends setup
 * control requests and selects the endpoints; write, readAck, readSyn and flush do nothing or fail
 * until it has set connected. write sends a frame and empties the receive buffer, and readSyn,
 * readAck and readResponse then share that buffer, so bytes one read leaves are seen by the next.
 */
package app.pinpad;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.Arrays;
import java.util.Iterator;

final class UsbPinPadDriver extends AbstractDriver {

    /**
     * Vendor request type with host-to-device direction, used for every control transfer in start
     * and flush.
     */
    private final int requestType;
    private UsbManager usbManager;
    private UsbDevice device;

    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    /**
     * Single receive buffer shared by the read methods; valid bytes are kept at the front, from
     * index 0 up to bufferLength, so a read that consumes bytes shifts the rest to index 0.
     */
    private final byte buffer[];
    private int bufferLength;

    /**
     * lock and permissionPending form the handshake between the constructor's wait and
     * permissionReceiver; connected becomes true only at the end of a successful start and is
     * cleared by detach or finish.
     */
    private final Object lock;
    private boolean permissionPending, connected;

    /**
     * Runs on the permission broadcast whether access was allowed or denied: it only ends the
     * constructor's wait, then unregisters itself, so it handles one answer.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.pinpad.USB_PERMISSION".equals(action)) {
                synchronized (lock) {
                    // Clearing the flag under the lock lets the constructor skip the wait when the
                    // answer arrives before it reaches lock.wait.
                    permissionPending = false;
                    lock.notify();
                }
                context.unregisterReceiver(this);
            }
        }
    };


    /**
     * Registered by start and unregistered by finish. After a detach, write, readAck, readSyn and
     * flush see connected false and stop using the connection, and the settings get status 7.
     */
    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            PinPadLog.log("PPUSB", "Evento receiver: " + action);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                connected = false;

                settings.notifyStatus(7);
            }
        }
    };
    /**
     * Interface holding the bulk endpoints: 1 by default, 0 only for the 0x1234/0x0101 device
     * matched below.
     */
    private int interfaceNumber;

    UsbPinPadDriver(Context context, PinPadSettings settings) throws Exception {
        super(context, settings);

        requestType = UsbConstants.USB_TYPE_VENDOR;
        connected = false;
        permissionPending = false;
        interfaceNumber = 1;
        lock = new Object();

        // Fixed capacity for one read cycle; readResponse fails once the buffer is full with no
        // complete frame.
        buffer = new byte[4160];
        bufferLength = 0;

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        Intent intent = new Intent(context.getApplicationContext(), context.getClass());
        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) {
            // Takes the first attached device that matches; the loop condition stops as soon as
            // device is set. Example: vendor 0x0B00 with product 0x0054 lies in 0x0052..0x0057 and
            // is taken with interface 1, while product 0x0060 of that vendor is skipped.
            Iterator<UsbDevice> itr = usbManager.getDeviceList().values().iterator();
            while (device == null && itr.hasNext()) {
                UsbDevice ud = itr.next();

                int vendorId = ud.getVendorId();
                int productId = ud.getProductId();
                PinPadLog.log("PPUSB", String.format("Vendor:%x; ProductId:%x", vendorId, productId));

                if (vendorId == 0x079b && productId == 0x0028) {
                    interfaceNumber = 1;
                    device = ud;
                    break;
                } else if (vendorId == 0x0B00) {
                    if (productId == 0x0061 || productId == 0x0062 || productId == 0x0066 ||
                            (productId >= 0x0052 && productId <= 0x0057)) {
                        interfaceNumber = 1;
                        device = ud;
                    }
                } else if (vendorId == 0x1753) {
                    interfaceNumber = 1;
                    device = ud;
                } else if (vendorId == 0x1234 && productId == 0x0101) {
                    interfaceNumber = 0;
                    device = ud;
                    break;
                } else if (vendorId == 0x11CA) {
                    if (productId == 0x0207 || productId == 0x0219 || productId == 0xAAAA) {
                        interfaceNumber = 1;
                        device = ud;
                    }
                }
            }
        }

        // With no candidate the exception leaves the constructor before any receiver is
        // registered.
        if (device == null) {
            throw new Exception("Nao encontrado pinpad USB compativel");
        }

        // The receiver is registered and permissionPending set before requestPermission, so a fast
        // answer is not lost. FLAG_IMMUTABLE is added from API 23 on; Android 12 and later reject
        // a PendingIntent without a mutability flag.
        if (!usbManager.hasPermission(device)) {
            int flags = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent permissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent("com.android.pinpad.USB_PERMISSION"), flags);
            context.registerReceiver(permissionReceiver, new IntentFilter("com.android.pinpad.USB_PERMISSION"));
            permissionPending = true;
            usbManager.requestPermission(device, permissionIntent);

            // The wait ends on notify or after 180000 ms. The grant is not checked here, so a
            // denied or unanswered request appears as a failure in start; an InterruptedException
            // propagates to the caller.
            synchronized (lock) {
                if (permissionPending) {
                    PinPadLog.log("PPUSB", "Consultando permissao USB do usuario");
                    lock.wait(180000);
                }
            }
        }
    }

    @Override
    public int write(byte[] buf) {
        if (!connected) {
            return -1;
        }

        // When the frame length is an exact multiple of the OUT packet size, the first transfer
        // sends one byte less, so the last byte goes in a second, short transfer. Example: with
        // 64-byte packets a 128-byte frame goes as 127 then 1; a 100-byte frame goes in one
        // transfer.
        int chunk = buf.length;
        if ((chunk % outEndpoint.getMaxPacketSize()) == 0) {
            // evita que a primeira transferencia seja multipla do tamanho do pacote
            chunk--;
        }

        int written = 0;
        int sent = connection.bulkTransfer(outEndpoint, buf, written, chunk, 0);
        // Each later transfer sends all unsent bytes from offset written. Any transfer returning
        // zero or less ends the loop and makes the result -1, even after partial progress.
        while (sent > 0) {
            written += sent;

            chunk = (buf.length - written);
            PinPadLog.log("PPUSB", "Escreveu " + written + "/" + buf.length);
            if (written >= buf.length) {
                break;
            }

            sent = connection.bulkTransfer(outEndpoint, buf, written, chunk, 0);
        }

        if (sent <= 0) {
            PinPadLog.log("PPUSB", "Erro na escrita: " + sent);
            written = -1;
        }

        // Unread input is discarded, so the reply to this frame starts from an empty buffer.
        bufferLength = 0;

        return written;
    }

    /**
     * Can run before start or twice: unregistering a receiver that is not registered throws, which
     * is swallowed, and the connection is null-checked. The interface is released before the
     * connection closes.
     */
    @Override
    public void finish() {
        PinPadLog.log("PPUSB", "Finalizando");
        try {
            context.unregisterReceiver(detachReceiver);
        } catch (Exception e) {
            // ignore
        }
        outEndpoint = inEndpoint = null;
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        connected = false;
    }


    /**
     * Returns one frame from the first 22 byte (SYN in ASCII) through the next 23 byte plus the
     * two bytes after it. It reads more input into the buffer's free tail until such a frame is
     * present, the buffer is full, or a read times out or fails. A negative timeout becomes 10000
     * ms and applies to each bulk read.
     */
    @Override
    public PinPadResponse readResponse(int timeout) {
        PinPadLog.log("PPUSB", "Lendo");
        PinPadResponse out = new PinPadResponse();
        out.failed = false;
        out.found = false;
        out.value = null;
        if (timeout < 0) {
            PinPadLog.log("PPUSB", "Erro interno: timeout obrigatorio, assumindo 10000.");
            timeout = 10000;
        }

        int len;
        int end;
        int start;

        while (true) {
            // Both search limits sit below bufferLength, so a frame is taken only once the two
            // bytes after its end marker have arrived.
            start = PinPadLog.indexOf(buffer, 0, bufferLength - 3, 22);
            end = PinPadLog.indexOf(buffer, start + 1, bufferLength - 2, 23);

            if (start >= 0 && end > start) {
                // quadro completo encontrado no buffer
                out.found = true;
                // Example: buffered bytes 22 'A' 'B' 23 x y give start 0 and end 3, and the copy
                // covers indexes 0 to 5, six bytes.
                out.value = Arrays.copyOfRange(buffer, start, end + 3);
                // After the frame, bytes are kept only from the next 22 byte on; bytes before it,
                // or all trailing bytes when none is found, are dropped.
                start = PinPadLog.indexOf(buffer, end + 3, bufferLength, 22);

                if (start >= 0) {
                    System.arraycopy(buffer, start, buffer, 0, bufferLength - start);
                    bufferLength -= start;
                } else {
                    bufferLength = 0;
                }
                break;

            } else if (buffer.length <= bufferLength) {
                // nao encontramos, mas nao ha mais espaco, bail
                out.failed = true;
                break;
            } else if (buffer.length > 16384) {
                throw new UnsupportedOperationException("mUsbCon.bulkTransfer nao aceita buffers acima de 16k - fazer particionamento");
            }

            // Appends at bufferLength into the remaining space, so a partial frame builds up
            // across reads.
            len = connection.bulkTransfer(inEndpoint, buffer, bufferLength, buffer.length - bufferLength, timeout);
            if (len > 0) {
                PinPadLog.log("PPUSB", "Leu " + len);
                bufferLength += len;
            } else {
                // timeout ou erro
                out.failed = true;
                PinPadLog.log("PPUSB", "Erro na leitura ou timeout nao esperado: " + len);
                break;
            }
        }

        return out;
    }

    /**
     * Reads up to one IN packet into the start of the buffer, replacing what was there, and
     * returns the first 4, 6 or 21 byte (EOT, ACK or NAK in ASCII) as a Byte. Packets without one
     * are skipped, so only a hit or a failed read ends the loop. A negative timeout becomes 2000
     * ms.
     */
    @Override
    public PinPadResponse readAck(int timeout) {
        PinPadLog.log("PPUSB", "Lendo ACK/NAK/EOT");
        PinPadResponse out = new PinPadResponse();
        out.failed = false;
        out.found = false;
        out.value = null;

        if (!connected) {
            out.failed = true;
            return out;
        }

        if (timeout < 0) {
            PinPadLog.log("PPUSB", "Erro interno: timeout obrigatorio, assumindo 2000.");
            timeout = 2000;
        }

        while (true) {
            int len = connection.bulkTransfer(inEndpoint, buffer, inEndpoint.getMaxPacketSize(), timeout);
            if (len > 0) {
                byte v;
                for (int i = 0; i < len; ++i) {
                    v = buffer[i];
                    if (v == 4 || v == 6 || v == 21) {
                        out.failed = false;
                        out.found = true;
                        out.value = v;
                        // Bytes after the control byte become the buffer contents for a later
                        // read. Example: a 5-byte packet with the hit at index 1 leaves
                        // bufferLength 3, with bytes 2 to 4 moved to 0 to 2.
                        if ((bufferLength = (len - i - 1)) > 0) {
                            System.arraycopy(buffer, i + 1, buffer, 0, bufferLength);
                        }
                        return out;
                    }
                }
            } else {
                // timeout ou erro
                out.failed = true;
                // A result of 0 is logged as a timeout and a negative one as a read error; both
                // report failure.
                PinPadLog.log("PPUSB", len == 0 ? "Timeout ACK/NAK/EOT" : ("Erro na leitura: " + len));
                return out;
            }
        }
    }

    /**
     * Sends two vendor control requests, drains the IN endpoint with 100 ms reads until one
     * returns nothing, then empties the buffer so later reads start from fresh input.
     */
    @Override
    public void flush() {
        if (!connected) {
            return;
        }
        connection.controlTransfer(requestType, 0, 0x0001, 0, null, 0, 0);
        connection.controlTransfer(requestType, 0, 0x0002, 0, null, 0, 0);

        int len = inEndpoint.getMaxPacketSize();
        byte buf[] = new byte[len];

        while (connection.bulkTransfer(inEndpoint, buf, len, 100) > 0) ;
        bufferLength = 0;
    }

    /**
     * Leaves the buffer starting at a 22 byte so readResponse can parse the frame that follows. A
     * timeout of -1 means polling: each read waits 250 ms, and a read returning nothing ends the
     * call with failed and found both false.
     */
    @Override
    public PinPadResponse readSyn(int timeout) {
        PinPadLog.log("PPUSB", "Lendo SYN");
        PinPadResponse out = new PinPadResponse();
        out.failed = false;
        out.found = false;
        out.value = null;
        if (!connected) {
            out.failed = true;
            return out;
        }

        while (true) {
            // Buffered bytes are checked before reading. Example: bufferLength 5 with 22 at index
            // 2 moves three bytes to the front and leaves bufferLength 3.
            int index = PinPadLog.indexOf(buffer, 0, bufferLength, 22);

            if (index >= 0) {
                if (index > 0) {
                    System.arraycopy(buffer, index, buffer, 0, bufferLength - index);
                    bufferLength -= index;
                }
                out.failed = false;
                out.found = true;
                out.value = (byte) 22;
                break;
            }

            // A new read fills the buffer from index 0, replacing its contents; the old contents
            // held no 22 byte.
            int len = connection.bulkTransfer(inEndpoint, buffer, buffer.length, timeout == -1 ? 250 : timeout);
            if (len > 0) {
                bufferLength = len;
            } else {
                // timeout ou erro
                if (timeout != -1) {
                    out.failed = true;
                    PinPadLog.log("PPUSB", "Erro na leitura ou timeout: " + len);
                }
                break;
            }
        }

        return out;
    }

    /**
     * Joins device name, vendor ID and product ID with semicolons, the IDs in decimal; vendor
     * 0x079b with product 0x0028 ends the key in ;1947;40.
     */
    @Override
    protected String deviceKey() {
        if (device != null) {
            return device.getDeviceName() + ";" + device.getVendorId() + ";" + device.getProductId();
        }
        return null;
    }

    /**
     * Registers the detach receiver first; it stays registered even if opening fails, until
     * finish. Returns true only when the connection is open, both bulk endpoints exist and
     * connected is set; on any failure it logs, closes the connection and returns false.
     */
    @Override
    public boolean start() {
        PinPadLog.log("PPUSB", "Abrindo disp");
        context.registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

        try {
            connection = usbManager.openDevice(device);
            if (connection == null) {
                throw new Exception("USBDriver: Erro abrindo conexao com pinpad");
            }

            // The configured interface index is checked before any interface is claimed.
            if (interfaceNumber >= device.getInterfaceCount()) { throw new Exception("USBDriver: Numero de Interface invalido" + interfaceNumber + "/" + device.getInterfaceCount()); }
            PinPadLog.log("PPUSB", "Abrindo if " + 0);

            // Interface 0 is claimed first, with force detaching any kernel driver, and the setup
            // requests below go out while it is held; unless the configured interface is 0, it is
            // swapped for that one afterwards.
            usbInterface = device.getInterface(0);
            if (!connection.claimInterface(usbInterface, true)) {
                throw new Exception("USBDriver: Erro na solicitacao de Interface " + 0);
            }

            // Return values of these setup requests are ignored; opening goes on whatever the
            // device answers.
            connection.controlTransfer(requestType, 0, 0x0000, 0, null, 0, 0);
            connection.controlTransfer(requestType, 0, 0x0002, 0, null, 0, 0);
            connection.controlTransfer(requestType, 0x02, 0x0000, 0, null, 0, 0);
            connection.controlTransfer(requestType, 0x03, 0x8003, 0, null, 0, 0 );

            if (interfaceNumber != 0) {
                connection.releaseInterface(usbInterface);

                PinPadLog.log("PPUSB", "Abrindo if " + interfaceNumber);
                usbInterface = device.getInterface(interfaceNumber);
                if (!connection.claimInterface(usbInterface, true)) {
                    throw new Exception("USBDriver: Erro na solicitacao de Interface " + interfaceNumber);
                }
            }

            // Only bulk endpoints are taken; with more than one per direction, the last one listed
            // wins.
            for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);

                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }

            if (inEndpoint == null || outEndpoint == null) {
                throw new Exception("USBDriver: Endpoints invalidos para interface " + interfaceNumber);
            }

            PinPadLog.log("PPUSB", "Conectado");
            connected = true;
        } catch (Exception e) {
            PinPadLog.logError("PPUSB", e);
            if (connection != null) {
                connection.close();
            }
            connection = null;
        }

        return connection != null;
    }
}
