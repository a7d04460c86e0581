package com.altania.e1.Comunicacao;

import android.app.Activity;
import android.content.Context;

import cashbox.CashBoxTerminal;
import port.Device;

/**
 * One printer link at a time, shared by every instance: the kind of the open link (0 none, 3
 * network socket, 5 CloudPOS printer, 6 Bluetooth printer, 7 USB/SPI printer, 10 TCP to the
 * service), the socket and printer slots, and the last response read.
 */
public class BaseChannel {
    private static int linkType = 0;
    private static int tcpIndex = 0;
    private static int netIndex = 0;
    private static int printerIndex = 0;
    private static String host;
    private static int port;
    private static byte[] response;
    private static BluetoothConnector bluetooth = new BluetoothConnector();
    private static UsbSpiConnector usbSpi = new UsbSpiConnector();
    private static final CashBoxTerminal cashBoxTerminal = new CashBoxTerminal();

    /** The kind of the open link; nonzero while one is open. */
    public static int getState() {
        return linkType;
    }

    static void setLinkType(int type) {
        linkType = type;
    }

    static int getTcpIndex() {
        return tcpIndex;
    }

    static void setTcpIndex(int index) {
        tcpIndex = index;
    }

    static int getNetIndex() {
        return netIndex;
    }

    static void setNetIndex(int index) {
        netIndex = index;
    }

    public static int getPrinterIndex() {
        return printerIndex;
    }

    static void setPrinterIndex(int index) {
        printerIndex = index;
    }

    static void setHost(String address) {
        host = address;
    }

    static void setPort(int number) {
        port = number;
    }

    static void setResponse(byte[] data) {
        response = data;
    }

    public static byte[] getResponse() {
        return response;
    }

    /** The USB/SPI built-in printer's connector, whose Device prints. */
    public UsbSpiConnector getTerminal() {
        return usbSpi;
    }

    /** The terminal whose printer service prints for the cash box printer. */
    public CashBoxTerminal getCashBoxTerminal() {
        return cashBoxTerminal;
    }

    /**
     * Opens a link of the given kind: address and parameter are the host and port of the
     * sockets, or the port name ("usb", "spi") of the built-in printer. Bluetooth needs an
     * Activity as context.
     */
    public int open(Context context, int kind, String address, int parameter) {
        switch (kind) {
            case 3:
                return NetChannel.connect(address, parameter);
            case 5:
                return PrinterChannel.connect(context);
            case 6:
                return bluetooth.connect((Activity) context);
            case 7:
                return usbSpi.open(context, address);
            case 10:
                return TcpChannel.connect(address, parameter);
            default:
                return UnsupportedChannel.connect(address, String.valueOf(parameter), kind);
        }
    }

    /** Writes to the open link; -4 when none is open. */
    public int write(byte[] data) {
        switch (linkType) {
            case 0:
                return -4;
            case 3:
                return NetChannel.send(data);
            case 5:
                return PrinterChannel.send(data);
            case 6:
                return bluetooth.write(data);
            case 7:
                return usbSpi.write(data);
            case 10:
                return TcpChannel.send(data);
            default:
                return UnsupportedChannel.send(data);
        }
    }

    /** Reads the reply into the response (the CloudPOS printer is queried with the given bytes). */
    public int read(byte[] query) {
        switch (linkType) {
            case 0:
                return -4;
            case 3:
                return NetChannel.receive();
            case 5:
                return PrinterChannel.query(query);
            case 10:
                return TcpChannel.receive();
            default:
                return UnsupportedChannel.query();
        }
    }

    /** Closes the open link; afterwards no link is open. */
    public int disconnect() {
        int result;
        switch (linkType) {
            case 0:
                return -4;
            case 3:
                result = NetChannel.close();
                break;
            case 5:
                result = PrinterChannel.close();
                break;
            case 6:
                if (bluetooth.getLink() != null) {
                    bluetooth.getLink().disconnect();
                }
                bluetooth = new BluetoothConnector();
                result = 0;
                break;
            case 7:
                if (Device.connectType == Device.PortType.USB.getValue()) {
                    Device.getUsbPort().closeConnection();
                }
                usbSpi = new UsbSpiConnector();
                result = 0;
                break;
            case 10:
                result = TcpChannel.close();
                break;
            default:
                result = UnsupportedChannel.close();
        }
        linkType = 0;
        return result;
    }
}
