/*
 * Turns queued print commands into one byte stream per transaction and writes it to the printer
 * over SPI or USB. handleTrans wraps the pending beans, after a leading start command, into a
 * PrintTrans at the tail of transList. sendTransData2Printer then drains the head's beans into
 * commandBuffer, converting bitmaps to raster bytes preceded by a position command, appends a
 * trailing command, and writes the buffer. A callback registered for each send reads the reply and
 * either drops the transaction and continues, or puts a copy back at the head.
 */
package app.trans;

import android.graphics.Bitmap;
import android.util.Log;

import bean.PrintBean;
import bean.PrintTrans;
import callback.PrintCallback;
import config.PrinterConfig;
import image.BitmapConverter;
import port.Device;
import port.TransCallback;
import spi.SpiPort;
import status.StatusListener;
import status.StatusManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

/**
 * Queues print transactions in transList and sends only the head. The next send starts from the
 * device callback on status 48 or from the next handleTrans, and each device result acts on the
 * transaction that its callback was added for.
 */
public class TransManager {

    public static TransManager instance;

    public boolean enabled = false;

    public String logTag = TransManager.class.getSimpleName();
    public PrintTrans sendingTrans; // 正在发送的事务副本（失败时重新加入队列）
    /**
     * Accumulates the bytes of one send, starting at capacity 4096 and growing by 1024; it is
     * cleared after each write so the next transaction starts empty.
     */
    public Vector commandBuffer = null;
    public boolean sendFlag; // 发送标志：打印机返回 0x30 时置为 true
    public Queue printBeanQueue; // 当前事务打印指令的副本
    public Object lock = new Object();
    public static List transList; // 主事务队列

    public static List cacheTransList;
    public PrintTrans currentTrans; // 当前处理的事务（主队列头部元素）
    /**
     * Set as the transaction id of the start bean built by createPaperTrans.
     */
    public final int noTransId = -1;
    /**
     * handleTrans moves every bean here into one new transaction and clears the queue.
     */
    public Queue pendingTrans; // 临时指令队列（未封装为事务）

    public TransManager() {
        transList = new ArrayList();
        cacheTransList = new ArrayList();
        pendingTrans = new LinkedList();
        commandBuffer = new Vector(4096, 1024);
    }

    /**
     * The class-level lock makes the first creation happen once even when threads race; later
     * calls return the same instance.
     */
    public static TransManager getInstance() {
        synchronized (TransManager.class) {
            if (instance == null) {
                instance = new TransManager();
            }
        }
        return instance;
    }

    /**
     * Used by the failure path so the retried copy goes ahead of later transactions; contains
     * compares with PrintTrans.equals.
     */
    private void addCacheTrans(PrintTrans trans) {
        Log.d(logTag, "addCacheTrans: mTransList  obj is not null " + (null != trans) + " ,has obj = " + transList.contains(trans));
        // 空事务不添加，重复事务不添加
        if (trans == null || transList.contains(trans)) {
            return;
        }
        transList.add(0, trans); // 插入队列头部
    }

    private void addArrayToCommand(byte[] bytes) {
        if (bytes == null) {
            Log.d(logTag, "addArrayToCommand: array is null");
            return;
        }
        for (int i = 0; i < bytes.length; i++) {
            commandBuffer.add(bytes[i]);
        }
    }

    private byte[] toBytes(int... values) {
        byte[] buffer = new byte[values.length];
        for (int i = 0; i < values.length; i++) buffer[i] = (byte) values[i];
        return buffer;
    }

    private void checkByteRange(int value) {
        if ((value < 0) || (value > 255)) {
            throw new IllegalArgumentException("Parameter invalid " + value);
        }
    }

    private int getCacheSize() {
        return transList.size();
    }

    private boolean isCacheEmpty() {
        return transList.isEmpty();
    }

    /**
     * Sends only the head of transList and leaves it queued until the callback reports. An empty
     * list does nothing, and a head with no beans is removed without sending and without a
     * follow-up send.
     */
    private void sendTransData2Printer() {
        byte[] commandBytes = null;
        int transListSize = -1;

        if (!isCacheEmpty()) {
            transListSize = getCacheSize();
            Log.d(logTag, "sendTransData2Printer ======事务队列长度=== " + transListSize);
            currentTrans = getTrans(0);
            if ((currentTrans != null) && currentTrans.getPrintBeans() != null && currentTrans.getPrintBeans().size() > 0) {
                // The copy gets the same callback and a new queue holding the same bean objects,
                // so it survives the draining below and can be requeued.
                sendingTrans = new PrintTrans();
                sendingTrans.setCallback(currentTrans.getCallback());
                printBeanQueue = new LinkedList();
                Iterator iterator = currentTrans.getPrintBeans().iterator();
                while (iterator.hasNext()) {
                    printBeanQueue.offer(iterator.next());
                }

                if (printBeanQueue != null && printBeanQueue.size() > 0) {
                    sendingTrans.setPrintBeans(printBeanQueue);
                }
                Log.d(logTag, "sendTransData2Printer: getPrintBeans size" + currentTrans.getPrintBeans().size());

                // Drains the head's beans in order through peek and remove, so after this loop the
                // original transaction's bean queue is empty.
                while (true) {
                    PrintBean node = (PrintBean) currentTrans.getPrintBeans().peek();
                    if (node == null) {
                        break;
                    }

                    int transNodeCmdType = node.getCmdType();
                    // Two command types carry bitmaps: CMD_BITMAP carries one and type 39 a list.
                    // Every other type contributes its raw data bytes.
                    if ((transNodeCmdType == Device.CMD_BITMAP) || (transNodeCmdType == 39)) {
                        List<Bitmap> bitmaps;

                        if (node.getCmdType() == Device.CMD_BITMAP) {
                            bitmaps = Collections.singletonList(node.getBitmap());
                        } else {
                            bitmaps = node.getBitmaps();
                        }
                        int align = node.getAlign();
                        for (int k = 0; k < bitmaps.size(); k++) {
                            Bitmap bitmap = bitmaps.get(k);

                            int width = bitmap.getWidth();
                            int maxWidth = Device.getMaxWidth();
                            // Rounds maxWidth down to a multiple of 8, e.g. 380 becomes 376. The
                            // height keeps the aspect ratio: 768x200 at width 384 gives
                            // 384*200/768 = 100. Only bitmaps wider than maxWidth are scaled.
                            int scaledWidth = maxWidth / 8 * 8;
                            int scaledHeight = scaledWidth * bitmap.getHeight() / bitmap.getWidth();
                            if (width > maxWidth) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                            }
                            // align 1 offsets by half the leftover width, 2 by the whole leftover,
                            // and 0, -1 or any other value starts at 0; e.g. maxWidth 384 and a
                            // 200-wide bitmap give 92 or 184.
                            if (align != 0 && align != -1) {
                                if (1 == align) {
                                    commandBytes = buildPositionCommand((Device.getMaxWidth() - bitmap.getWidth()) / 2);
                                } else if (2 == align) {
                                    commandBytes = buildPositionCommand(Device.getMaxWidth() - bitmap.getWidth());
                                } else {
                                    commandBytes = buildPositionCommand(0);
                                }
                            } else {
                                commandBytes = buildPositionCommand(0);
                            }
                            // buildPositionCommand returns null for some connection types, and
                            // then nothing is added here, so the raster bytes follow directly.
                            addArrayToCommand(commandBytes);
                            addArrayToCommand(BitmapConverter.toRasterBytes(BitmapConverter.toPixels(bitmap), bitmap.getWidth(), bitmap.getHeight()));
                        }
                    } else {
                        commandBytes = node.getData();
                        for (int k = 0; k < commandBytes.length; k++) {
                            commandBuffer.add(commandBytes[k]);
                        }
                    }
                    currentTrans.getPrintBeans().remove(node);
                }

                // Every send ends with this fixed three-byte sequence after all beans.
                commandBytes = new byte[]{0x1D, 0x72, 0x01};
                for (int k = 0; k < commandBytes.length; k++) {
                    commandBuffer.add(commandBytes[k]);
                }

                byte[] allCommands = toByteArray(commandBuffer);
                Log.d(logTag, "sendTransData2Printer: tranCommands= " + commandBuffer.size()
                        + ", connectType= " + Device.connectType + ", allCommands= " + allCommands.length);
                // Any connect type other than SPI or USB writes nothing, though the callback below
                // is still registered.
                if (Device.connectType == Device.PortType.SPI.getValue()) {
                    SpiPort.getInstance().send(allCommands);
                } else if (Device.connectType == Device.PortType.BLUETOOTH.getValue()) {
                    // 蓝牙连接不在此发送
                } else if (Device.connectType == Device.PortType.USB.getValue()) {
                    Device.getUsbPort().writeData(allCommands, allCommands.length);
                }
                commandBuffer.clear();
                Log.d(logTag, "sendTransData2Printer: tranCommands size= " + commandBuffer.size());
                // One callback is queued per send, and each reply takes the oldest. Each result
                // either sends the next head or requeues this send's copy.
                final PrintTrans sent = currentTrans;
                final PrintTrans copy = sendingTrans;
                Device.getDevice(Device.deviceIndex).addTransCallback(new TransCallback() {
                    @Override
                    public void onResult(int status) {
                        Log.d(logTag, "sendTransData2Printer callback: result= " + status + ", flag= " + sendFlag
                                + ", status= " + SpiPort.getStatus());
                        currentTrans.getCallback();
                        // 返回 0x30：移除事务并继续发送下一个
                        if (status == 48) {
                            if (!sendFlag) {
                                sendFlag = true;
                            }
                            if (copy != null) {
                                copy.setCallback(null);
                                copy.setPrintBeans(null);
                            }
                            // The recursive call sends the next head, so a run of successes sends
                            // the queue one transaction per reply.
                            removeTrans(sent);
                            sendTransData2Printer();
                        } else {
                            // On any other status, the sent transaction leaves the list and its
                            // copy, still holding its beans, goes back to the head; no resend
                            // starts here, so the next send waits for handleTrans.
                            removeTrans(sent);
                            addCacheTrans(copy);
                            if ((copy != null) && (copy.getPrintBeans() != null)) {
                                Log.d(logTag, "callback: " + copy.getPrintBeans().size());
                            }
                            StatusManager.getInstance().report(new StatusListener() {
                            });
                        }
                    }
                });
            } else {
                removeTrans(currentTrans);
            }
        } else {
            Log.d(logTag, "sendTransData2Printer else 事务队列长度===" + getCacheSize());
        }
    }

    private void startTransThread() {
        Log.d(logTag, "startTransThread: ");
        sendTransData2Printer(); // 立即触发发送
    }

    /**
     * Packs every pending bean into one transaction with the caller's callback, appends it to
     * transList, then tries to send the head. With nothing pending, it only triggers a send of
     * what is already queued.
     */
    public void handleTrans(PrintCallback callback, boolean isImageOnly) {
        Log.d(logTag, "handleTrans: " + pendingTrans.size());
        this.sendFlag = isImageOnly;
        LinkedList printBeans = new LinkedList();

        // 有待处理指令时先加入起始指令
        if (pendingTrans.size() > 0) {
            printBeans.offer(createPaperTrans());
        }

        for (Iterator iterator = pendingTrans.iterator(); iterator.hasNext(); ) {
            printBeans.offer((PrintBean) iterator.next());
        }

        if (printBeans.size() > 0) {
            PrintTrans trans = new PrintTrans();
            trans.setPrintBeans(printBeans);
            trans.setCallback(callback);
            // Appended at the tail, whereas a failed copy is inserted at the head, so retries run
            // first.
            transList.add(trans);
            pendingTrans.clear();
        }
        startTransThread();
    }

    private PrintBean createPaperTrans() {
        PrintBean t = new PrintBean();
        t.setData(new byte[]{0x1D, 0x00, 0x21});
        t.setTransId(noTransId);
        t.setBitmap(null);
        return t;
    }

    // 生成左边距指令（GS L）
    public byte[] buildPositionCommand(int left) {
        byte[] command = null;
        // Splits left into two bytes sent low then high; e.g. 300 gives high 1 and low 44, so the
        // bytes are 1D 4C 2C 01. A negative left, or one above 65535, throws
        // IllegalArgumentException.
        int high = left >> 8;
        int low = left & 0xff;
        checkByteRange(high);
        checkByteRange(low);

        // The four-byte command is built for serial, for SPI, and for USB only when the USB port
        // exists, is connected and PrinterConfig.usbAlignEnabled is set; Bluetooth and every other
        // case return null.
        if (Device.PortType.USB.getValue() == Device.connectType && Device.getUsbPort() != null
                && Device.getUsbPort().isConnected() && PrinterConfig.usbAlignEnabled) {
            command = toBytes(0x1D, 0x4C, low, high);
        } else if (Device.PortType.SERIAL.getValue() == Device.connectType) {
            command = toBytes(0x1D, 0x4C, low, high);
        } else {
            if (Device.PortType.BLUETOOTH.getValue() == Device.connectType) {
                Device.getBluetoothMode();
            }
            if (Device.PortType.SPI.getValue() == Device.connectType) {
                command = toBytes(0x1D, 0x4C, low, high);
            }
        }
        return command;
    }

    /**
     * Any non-negative position goes to List.get, so an index past the end throws; negative
     * positions return null.
     */
    private PrintTrans getTrans(int position) {
        if (position > -1) {
            return (PrintTrans) transList.get(position);
        }
        return null;
    }

    /**
     * List.remove drops the first element equal to t; an absent t only logs.
     */
    private void removeTrans(PrintTrans t) {
        Log.d(logTag, "removeTrans: " + transList.contains(t));
        if (transList.contains(t)) {
            transList.remove(t);
        }
    }

    /**
     * Unboxes each stored Byte; a null or empty vector yields a zero-length array.
     */
    private byte[] toByteArray(Vector array) {
        if (array != null && array.size() >= 1) {
            int size = array.size();
            byte[] bytes = new byte[size];
            for (int k = 0; k < array.size(); k++) {
                bytes[k] = (byte) array.get(k);
            }
            return bytes;
        } else {
            return new byte[0];
        }
    }

}
