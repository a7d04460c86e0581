/*
 * Holds the printer port state in statics and sends output to the port chosen by connectType: USB
 * goes through the UsbPrinter the singleton builds, and SPI goes through SpiPort; send passes
 * nothing to other port types. getInstance must run before getUsbPort, getDevice or send, because
 * usbPort is only set in the constructor. Bitmaps take another path, queued as print transactions
 * on TransManager.
 */
package port;

import android.content.Context;
import android.graphics.Bitmap;

import app.trans.TransManager;
import bean.PrintBean;
import callback.PrintCallback;
import spi.SpiPort;
import usb.printer.UsbPrinter;

/**
 * 打印设备：当前端口类型（SPI、蓝牙、USB、串口）和 USB 打印机端口。
 */
public class Device {
    public enum PortType {
        SPI(0), BLUETOOTH(1), USB(2), SERIAL(3);

        private final int value;

        PortType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** 打印头宽度（点） */
    private static final int MAX_WIDTH = 384;
    /** 位图打印指令类型 */
    public static final int CMD_BITMAP = 26;

    /**
     * Defaults to USB (2); BaseChannel's disconnect also reads it to decide whether to close the
     * USB port.
     */
    public static int connectType = PortType.USB.getValue();
    public static int deviceIndex = 0;
    /** 1：把写入 USB 的数据记录到文件 */
    public static int fileLogMode = 0;
    public static boolean transPrint;
    public static boolean commitTransPrint;
    private static int bluetoothMode;

    private static Device instance;
    private static UsbPrinter usbPort;

    private Device(Context context) {
        usbPort = new UsbPrinter(context);
    }

    public static synchronized Device getInstance(Context context) {
        if (instance == null) {
            // The first caller's context builds the USB printer; contexts passed on later calls
            // are ignored.
            instance = new Device(context);
        }
        return instance;
    }

    public static int getMaxWidth() {
        return MAX_WIDTH;
    }

    public static UsbPrinter getUsbPort() {
        return usbPort;
    }

    /** 当前端口类型的打印端口：SPI 端口，否则 USB 打印机 */
    public static TransPort getDevice(int index) {
        // Any type other than SPI, Bluetooth and serial included, returns the USB printer port.
        return connectType == PortType.SPI.getValue() ? SpiPort.getInstance() : usbPort;
    }

    public static int getBluetoothMode() {
        return bluetoothMode;
    }

    /** 重新查找并连接 USB 打印机 */
    public void reset() {
        usbPort.initPrinter();
    }

    public void setPortType(PortType type) {
        connectType = type.getValue();
    }

    /** 发送到当前端口类型 */
    public void send(byte[] data) {
        if (connectType == PortType.USB.getValue()) {
            usbPort.writeData(data, data.length);
        } else if (connectType == PortType.SPI.getValue()) {
            SpiPort.getInstance().send(data);
        }
    }

    /** 位图作为打印事务发送 */
    public void drawBitmap(Bitmap bitmap) {
        PrintBean bean = new PrintBean();
        bean.setCmdType(CMD_BITMAP);
        bean.setBitmap(bitmap);
        // The bean is queued first, then handleTrans runs with no callback and imageOnly true to
        // work through the queue.
        TransManager.getInstance().pendingTrans.offer(bean);
        TransManager.getInstance().handleTrans(null, true);
    }

    /** 继续队列中的打印事务 */
    public void continueTransPrint(PrintCallback callback, boolean imageOnly) {
        TransManager.getInstance().handleTrans(callback, imageOnly);
    }

    public int getPortStatus(PortType type) {
        if (type == PortType.USB) {
            return usbPort.getPrintStatus();
        }
        // Bluetooth and serial have no status source here and return -1.
        return type == PortType.SPI ? SpiPort.getStatus() : -1;
    }
}
