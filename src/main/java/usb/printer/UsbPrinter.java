/*
 * Drives a USB printer through Android's UsbManager: it picks an attached device from a fixed
 * product/vendor list, obtains permission, claims an interface and records its bulk in and out
 * endpoints. A receiver registered in the constructor handles permission results, attach events
 * (debounced through the static handler, which re-runs initPrinter) and detach of the selected
 * device. Writes go out as chunked bulk transfers, serialised with reads through the busy flag in
 * acquireBusy and setIdle. A ReadThread started by setConnected polls the in endpoint and turns
 * reply bytes into printStatus or hands them to the oldest TransCallback.
 */
package usb.printer;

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
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import command.StatusCommandBuilder;
import status.PrinterStatus;
import status.PrinterStatusFactory;
import logging.FileLogger;
import port.Device;
import port.TransCallback;
import util.ByteLogger;
import util.ByteUtils;
import util.SystemInfo;

public class UsbPrinter extends BasePrinter {
    /**
     * Static, so one switch covers every instance; when true, writeData logs each outgoing buffer
     * as hex in 1024-character pieces.
     */
    public static volatile boolean dumpEnabled;
    /**
     * Created only by the first instance; MessageHandler is an inner class, so its messages act on
     * that first UsbPrinter even if later instances exist.
     */
    public static MessageHandler handler = null;
    public final int defaultTimeout = 1000;
    public UsbManager usbManager;
    public UsbDevice selectedDevice = null;
    public UsbDeviceConnection connection = null;
    public UsbInterface usbInterface = null;
    public UsbEndpoint inEndpoint = null;  // 输入端点: 设备--->PC
    public UsbEndpoint outEndpoint = null; // 输出端点: PC--->设备
    /**
     * Written only through setConnected; ReadThread's loop keeps running while it is true.
     */
    public boolean connected;
    /**
     * Stays -1 until ReadThread sees a recognised reply byte, then holds 0, 8 or 22 as mapped in
     * ReadThread.run.
     */
    public int printStatus = -1;   //当前打印状态
    /**
     * Guarded by this object's monitor in acquireBusy and setIdle; true while a write or
     * readBulkData holds the connection.
     */
    public boolean busy;
    public Context context;
    public ReadThread readThread;
    public String permissionAction = "permission";
    /**
     * Callbacks are consumed one per matching reply, oldest first, by ReadThread.
     */
    public List transCallbacks;
    public PrinterStatus printerStatus;
    public byte[] ioBuffer = new byte[4096];
    public int transferTimeout = 50000;

    public UsbPrinter(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // 创建Message 设备初始化
        if (handler == null) {
            // The implicit Handler() constructor binds to the calling thread's Looper, so the
            // first UsbPrinter must be built on a thread that has one, such as the main thread, or
            // Handler throws.
            handler = new MessageHandler(context);
        }
        // 注册 Usb Receiver广播
        try {
            filter = new IntentFilter();
            // Matches the action of the Intent built in requestPermission, so granted or denied
            // results come back to usbReceiver.
            filter.addAction("com.android.usb.USB_PERMISSION");
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Android 13 and later require an export flag; a non-exported receiver still gets
            // system attach/detach broadcasts and the app's own permission PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Registered on the application context so the receiver is bound to the app rather
                // than to the context passed in.
                context.getApplicationContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(usbReceiver, filter);
            }
        } catch (Exception e) {
            // A failed registration is only printed; initPrinter still works when called directly,
            // but no attach, detach or permission events arrive.
            e.printStackTrace();
        }

        /*
         * 添加支持多个回调
         */
        transCallbacks = Collections.synchronizedList(new ArrayList<TransCallback>());
    }


    public IntentFilter filter;

    public static MessageHandler getHandler() {
        return handler;
    }

    /**
     * USB拔插广播
     */
    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("UsbPrinter", "mUsbReceiver action= " + action);

            if ("com.android.usb.USB_PERMISSION".equals(action)) {
                // Locks the anonymous receiver, not the UsbPrinter, so this block does not contend
                // with acquireBusy or setIdle.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    Log.d("UsbPrinter", "onReceive: usbDevice = " + (usbDevice == null ? "is null" : (usbDevice.getProductId() + " -- " + usbDevice.getVendorId()))
                            + ", hasPermission= " + hasPermission);
                    if (hasPermission && usbDevice != null) {
                        selectedDevice = usbDevice;
                        // Permission was just granted, so this call only re-checks hasPermission
                        // and returns true without a new dialog.
                        boolean pms = requestPermission(selectedDevice);
                        if (pms) {
                            // Created before connecting; queryStatus returns -1 while
                            // printerStatus is null.
                            printerStatus = new PrinterStatusFactory().create(selectedDevice.getProductId(), selectedDevice.getVendorId());
                            connectPrinter();
                            // If connectPrinter left any endpoint null, writeBuffer rejects this
                            // command with -1.
                            sendStatusCommand();
                        }
                    } else {
                        Log.d(getClass().getName(), "permission denied for accessory ");

                    }
                }
            }
            // 检测到 USB设备插入，初始化打印机 并开启Read线程
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Removing the pending message first debounces attach events: several within one
                // second lead to a single initPrinter, 1000 ms after the last.
                handler.removeMessages(102);
                handler.sendEmptyMessageDelayed(102, 1000);
            }
            // 移除 USB 设备，关闭连接 和 Read线程
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)
                    && selectedDevice != null && selectedDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                // Only the detach of the device currently selected closes the connection; other
                // devices are ignored.
                closeConnection();
            }
        }
    };

    /**
     * Takes the first match in the HashMap's iteration order, which is unspecified, so with
     * several matching devices the choice is not fixed; with none, selectedDevice is left as it
     * was.
     */
    private void findPrinter() {
        HashMap<String, UsbDevice> deviceCollect = usbManager.getDeviceList();
        if (deviceCollect.isEmpty()) {
            Log.i("UsbPrinter", "  deviceCollect is empty " + deviceCollect.isEmpty());
            return;
        }
        for (UsbDevice usbDevice : deviceCollect.values()) {
            // && binds tighter than ||, so each line is one product/vendor pair that must match
            // together.
            if (8211 == usbDevice.getProductId() && 1305 == usbDevice.getVendorId()
                    || 8213 == usbDevice.getProductId() && 1305 == usbDevice.getVendorId()
                    || 30016 == usbDevice.getProductId() && 1155 == usbDevice.getVendorId()
                    || 653  == usbDevice.getProductId() && 10473 == usbDevice.getVendorId()
                    || 4749  == usbDevice.getProductId() && 14569 == usbDevice.getVendorId()
            ) {
                selectedDevice = usbDevice;
                Log.d("UsbPrinter", "selectedDevice " + selectedDevice.getProductId() + ", vid=" + selectedDevice.getVendorId());
                return;
            }
        }
    }

    /**
     * 初始化 查看打印机权限(请求授权)，获取 UsbDevice
     */
    public void initPrinter() {
        // Releases any old interface, clears selectedDevice and stops the reader, so findPrinter
        // starts from a clean state.
        closeConnection();
        findPrinter();
        Log.d("UsbPrinter", "initPrinter selectedDevice is " +( selectedDevice == null ? "null" : selectedDevice.getProductId() +"--"+selectedDevice.getVendorId()));

        if (selectedDevice != null) {
            // Without permission this shows the system dialog and returns false; connecting then
            // happens later in usbReceiver's permission branch.
            boolean pms = requestPermission(selectedDevice); // 请求设备权限
            if (pms) {
                printerStatus = new PrinterStatusFactory().create(selectedDevice.getProductId(), selectedDevice.getVendorId());
                // The status command is not sent here; MessageHandler sends it after case 102
                // calls initPrinter.
                connectPrinter();
            }
        }
    }

    /**
     * Enables both automatic status bytes and sends the command through writeBuffer; the result is
     * ignored.
     */
    private void sendStatusCommand() {
        Log.d("UsbPrinter", "setStatusAutoTwoByte: ");
        StatusCommandBuilder builder = new StatusCommandBuilder();
        builder.init();
        builder.enableFirstStatusByte(true);
        builder.enableSecondStatusByte(true);
        byte[] bytes = builder.build();
        writeBuffer(bytes, bytes.length);
    }

    /**
     * 连接打印机，获取 连接对象 connection，输入端点 inEndpoint，输出端点 outEndpoint
     */
    private void connectPrinter() {

        if (this.selectedDevice == null) {
            Log.e("UsbPrinter", "selectedDevice is null");
            return;
        }

        int interfaceCount = this.selectedDevice.getInterfaceCount();
        if (interfaceCount == 0) {
            Log.e("UsbPrinter", "Cannot find printer");
            return;
        }
        UsbInterface face = null;
        // Stops at the first printer-class interface; if none matches, face is left as the last
        // interface checked and that one is claimed.
        for (int index = 0; index < interfaceCount; index++) {
            face = this.selectedDevice.getInterface(index);
            // 打印机类接口
            if (face.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                break;
            }
        }

        if (face != null) {
            this.usbInterface = face;
            // openDevice returns null when permission is missing or the device cannot be opened,
            // which skips the endpoint search.
            this.connection = this.usbManager.openDevice(this.selectedDevice);

            // Passing true to claimInterface detaches any kernel driver bound to the interface.
            if (this.connection != null && connection.claimInterface(this.usbInterface, true)) {
                for (int i = 0; i < this.usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint ep = this.usbInterface.getEndpoint(i);
                    // Only bulk endpoints are kept, and a later endpoint with the same direction
                    // replaces an earlier one.
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            this.outEndpoint = ep;
                        } else {
                            this.inEndpoint = ep;
                        }
                    }
                }
            }
        }
        Log.d("UsbPrinter", "connectUsbPrinter: connection= " + (connection != null)
                + "\n endPointIn= " + (inEndpoint != null)
                + "\n endPointOut= " + (outEndpoint != null));

        // Only the connection and the in endpoint are required to start reading; writeBuffer
        // additionally checks outEndpoint.
        if (this.connection != null && this.inEndpoint != null) {
            setConnected(true);
        }

    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        // Any running reader is interrupted and dropped first. ReadThread's loop ends when it is
        // interrupted or when connected turns false.
        if (readThread != null) {
            // The old thread sees the interrupt flag at its next loop check, after its current
            // read of at most 500 ms returns.
            readThread.interrupt();
            readThread = null;
        }
        // 如果连接上了 开启 Read 线程
        if (connected && readThread == null) {
            // A fresh Thread is created each time because a finished Thread cannot be started
            // again.
            readThread = new ReadThread();
            readThread.start();
        }
    }

    @Override
    public void closeConnection() {
        Log.d("UsbPrinter", "closeNative: ");
        if (this.usbInterface != null && this.connection != null) {
            // The interface is released before the connection is closed, and both fields are
            // nulled so isOpen reports false.
            this.connection.releaseInterface(this.usbInterface);
            this.connection.close();
            this.usbInterface = null;
            this.connection = null;
        }
        if (this.selectedDevice != null) {
            // With selectedDevice null, later detach events are ignored and initPrinter must
            // search again.
            this.selectedDevice = null;
        }
        // Stops the ReadThread, whose loop runs while connected.
        if (this.connected) {
            setConnected(false);
        }
    }

    @Override
    public boolean isOpen() {
        // Checks only the connection, not the endpoints.
        return this.connection != null;
    }

    /**
     * 请求设备权限，返回 授权结果
     * 如果 usbManager 请求授权 注册 usbReceiver 广播用于接收Intent权限申请的信号
     *
     * @param usbDevice 目标设备
     * @return 授权结果
     */
    public boolean requestPermission(UsbDevice usbDevice) {
        Log.d("UsbPrinter", "requestPermission: devices is null " + (usbDevice == null));
        if (usbDevice == null) return false;
        Log.d("UsbPrinter", "requestPermission: " + usbManager.hasPermission(usbDevice) + ", PID= " + usbDevice.getProductId() + ", vid= " + usbDevice.getVendorId());

        // UsbManager.requestPermission is asynchronous: the answer arrives later as the broadcast
        // handled in usbReceiver.
        if (!usbManager.hasPermission(usbDevice)) {
            PendingIntent mPermissionIntent;
            Intent permissionIntent = new Intent("com.android.usb.USB_PERMISSION");
            // Setting the package makes the Intent explicit, so only this app's receiver gets it.
            permissionIntent.setPackage(context.getPackageName());
            // Android 12 and later require a mutability flag on every PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mPermissionIntent = PendingIntent.getBroadcast(
                        context, 0, permissionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
            } else {
                mPermissionIntent = PendingIntent.getBroadcast(
                        context, 0, permissionIntent, 0);
            }
            usbManager.requestPermission(usbDevice, mPermissionIntent);
        }
        // Reports the current state, which is false while the permission dialog is still open.
        return usbManager.hasPermission(usbDevice);
    }

    @Override
    public int writeBuffer(byte[] b, int len) {
        // Logging happens before any check, so rejected writes are recorded too.
        if (Device.fileLogMode == 1) {
            FileLogger.fileWriter(FileLogger.logDir, "USB_print_" + SystemInfo.getDate() + ".txt",
                    SystemInfo.getTime() + "--->: " + ByteUtils.toHex(b) + "\n");
        }
        Log.d("UsbPrinter", "writePort > connection == null || endPointIn == null || endPointOut == null===> \n "
                + (connection == null)
                + (inEndpoint == null)
                + (outEndpoint == null)
                + "    " + Build.MODEL);

        if (connection == null || inEndpoint == null || outEndpoint == null) return -1;
        // Only b.length is checked; len decides how many bytes are sent, and an empty array
        // returns -1.
        if (b.length <= 0) {
            Log.d("UsbPrinter", "writeBuffer: -1");
            return -1;
        }
        Log.d("UsbPrinter", "writeBuffer: Build.MODEL= " + Build.MODEL);
        // One specific device model gets 6 KB chunks with a 3000 ms timeout; every other model
        // uses writeUsbPort.
        if (Build.MODEL.equals("D3-510")) {
            return writeInChunks(b, len, 3000);
        } else {
            return writeUsbPort(b, len);
        }
    }

    @Override
    public synchronized int writeSafely(byte[] b, int len) {
        if (this.connection == null) return -1;
        int successLen = this.writeBuffer(b, len);
        return successLen < 0 ? -1 : successLen;
    }

    @Override
    public void addTransCallback(TransCallback cb) {
        // Appended at the end, so ReadThread serves callbacks in the order they were added.
        this.transCallbacks.add(cb);
        Log.d("UsbPrinter", "setTransCallback: " + transCallbacks.size());
    }

    @Override
    public void writeData(byte[] b, int len) {
        if (dumpEnabled) {
            ByteLogger.logInChunks(ByteUtils.toHexString(b), 1024);
        }
        Log.d("UsbPrinter", "writePort > 0 写入USB 口 的字节数 size===> " + len);
        // The number of bytes written is discarded.
        writeBuffer(b, len);
    }

    /**
     * 向设备写入命令
     *
     * @param b   二进制指令
     * @param len 数据大小
     * @return 写入的大小
     */
    public int writeUsbPort(byte[] b, int len) {
        int written = 0;
        // Waits for any other transfer; setIdle below releases it after the catch, so an exception
        // does not leave busy set.
        acquireBusy();
        Log.d("UsbPrinter", "writeUsbPort: transPrint= " + Device.transPrint +
                ", commitTransPrint= " + Device.commitTransPrint);
        try {
            int CONST_USB_BUFFER = 4096;
            int total_length = len;
            int actual_length;
            byte temp[] = new byte[CONST_USB_BUFFER];
            int offset = 0;
            // Two minutes per chunk, so a stalled printer can hold the busy flag that long for
            // each chunk.
            int timeout = 2 * 60 * 1000;

            while (offset < total_length) {
                // Example: len 10000 gives chunks of 4096, 4096 and 1808 bytes.
                int length = CONST_USB_BUFFER + offset > total_length ? total_length - offset : CONST_USB_BUFFER;
                // bulkTransfer without an offset sends from index 0, so each chunk is copied to
                // the start of temp.
                System.arraycopy(b, offset, temp, 0, length);
                actual_length = this.connection.bulkTransfer(this.outEndpoint, temp, length, timeout);
                Log.d("UsbPrinter", "writeUsbPort > actual_length===> " + actual_length);
                // A failure returns -1 even when earlier chunks were sent.
                if (actual_length < 0) {
                    written = -1;
                    break;
                }
                written += actual_length;
                // Advancing by the bytes actually sent means a short transfer resends the rest of
                // that chunk next time round.
                offset += actual_length;
            }

        } catch (Exception e) {
            // An exception such as len exceeding b.length ends the loop, and the bytes counted so
            // far are returned.
            e.printStackTrace();
        }
        setIdle();
        return written;
    }

    public void flushInput() {
        if (this.isOpen()) {
            // Reads 20-byte blocks with a 1 ms timeout until one returns fewer than 20 (including
            // -1 when nothing is pending), discarding stale input; it does not take the busy flag.
            byte[] buf = new byte[20];
            int rs = 0;
            do {
                rs = this.connection.bulkTransfer(this.inEndpoint, buf, buf.length, 1);
            } while (rs == 20);
        }
    }

    @Override
    public int getPrintStatus() {
        return printStatus;
    }

    @Override
    public int queryStatus() {
        Log.d("UsbPrinter", "获取打印状态    usbPrinter    (stater != null)  " + (printerStatus != null));
        // -1 means no status helper exists yet, that is, no device has been connected through a
        // path that creates one.
        if (printerStatus == null) return -1;

        // Devices whose model starts with the given prefix wait 200 ms before the query.
        if (SystemInfo.getModel().startsWith("S1")) { // 型号以 S1 开头时延时200ms
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Passes this printer to the helper created for the device's product and vendor ids.
        int status = printerStatus.query(this);
        Log.d("UsbPrinter", "usbPrinter" + status + ", Model= " + SystemInfo.getModel());
        return status;
    }



    public int readBulkData(byte[] readBuffer, int length, int timeout) {
        if (this.inEndpoint == null || this.connection == null) {
            return -1;
        }
        // Holding busy keeps this read from interleaving with writeUsbPort or writeInChunks.
        this.acquireBusy();
        // The offset form reads into readBuffer from index 0; the result may be shorter than
        // length, or -1 on timeout or failure.
        int resultLen = this.connection.bulkTransfer(this.inEndpoint, readBuffer, 0, length, timeout);
        if (resultLen == length) {
            Log.i("UsbPrinter", "usb 读取成功 大小为" + resultLen);
        }
        this.setIdle();
        return resultLen;
    }

    public int readData(byte[] buffer) {
        if (this.connected && this.connection != null) {
            // No busy flag here; the 500 ms timeout lets ReadThread wake at least every half
            // second to check connected and its interrupt flag.
            return this.connection.bulkTransfer(inEndpoint, buffer, buffer.length, 500);
        } else {
            return -1;
        }
    }


    /**
     * 请求使用权，等待 busy 释放
     */
    public synchronized void acquireBusy() {
        // The loop re-checks busy after every wakeup; interrupts are swallowed, so an interrupted
        // caller keeps waiting. A thread must call setIdle before calling this again, or it waits
        // on itself.
        while (busy) {
            try {
                wait();
            } catch (Exception e) {
            }
        }
        busy = true;
    }

    /**
     * 释放使用权
     */
    public synchronized void setIdle() {
        busy = false;
        // notifyAll wakes every waiter, but only one gets past the busy check before the flag is
        // set again.
        notifyAll();
    }


    /**
     * 读线程，读取打印机返回的数据并更新打印状态
     */
    public class ReadThread extends Thread {

        public int chunkSize = 1024;
        /**
         * Reused for every read, so bytes beyond readCount still hold data from earlier replies.
         */
        public byte[] readBuffer = new byte[chunkSize];

        public long errorCount = 0;
        public int readCount;

        public BlockingDeque<byte[]> queue = new LinkedBlockingDeque(100);

        @Override
        public void run() {
            super.run();
            Log.d("UsbPrinter", "run: ReadThread isConnected " + connected);
            while (connected && !isInterrupted()) {
                try {
                    // 保持下方 IOException 处理可以编译
                    if (false) {
                        throw new IOException();
                    }
                    this.readCount = readData(this.readBuffer);
                    // Zero or negative means no data within the timeout, so the loop simply polls
                    // again.
                    if (readCount <= 0) {
                        errorCount = 0;
                        continue;
                    }

                    Log.d("UsbPrinter", "run: ReadThread = " + Arrays.toString(readBuffer));
                    // Replies with this two-byte prefix go to a callback with the third byte as
                    // the result, and printStatus is left unchanged.
                    if (readBuffer[0] == 29 && readBuffer[1] == 114) {
                        if (transCallbacks != null) {
                            Log.d("UsbPrinter", "Trans Callback.size= " + transCallbacks.size());
                            if (transCallbacks.size() > 0) {
                                // The oldest callback is fired and then removed, so each receives
                                // exactly one result.
                                TransCallback cb = (TransCallback) transCallbacks.get(0);
                                Log.d("UsbPrinter", "Trans Callback= " + (cb != null));
                                if (cb != null) {
                                    cb.onResult(readBuffer[2]);
                                    transCallbacks.remove(cb);
                                }
                            }
                        }
                    } else {

                        // First-byte mapping: 18 gives 0, 22 or 86 give 22, 114 gives 8; any other
                        // value leaves printStatus as it was.
                        if (readBuffer[0] == 18) {
                            printStatus = 0;
                        } else if (readBuffer[0] == 22) {
                            printStatus = 22;
                        } else if (readBuffer[0] == 86) {
                            printStatus = 22;
                        } else if (readBuffer[0] == 114) {
                            printStatus = 8;
                        }

                        // A leading 16 is decided by the second byte: 18 gives 0 and 22 gives 22.
                        // With Device.transPrint set and a second byte of 18, the reader sleeps
                        // one second and continues the print on this thread, so no reads happen
                        // meanwhile.
                        if (readBuffer[0] == 16) {
                            if (Device.transPrint && readBuffer[1] == 18) {
                                SystemClock.sleep(1000);
                                Device.getInstance(UsbPrinter.this.context).continueTransPrint(null,true);
                            }
                            if (readBuffer[1] == 18) {
                                printStatus = 0;
                            } else if (readBuffer[1] == 22) {
                                printStatus = 22;
                            }
                        }
                    }
                    errorCount = 0;
                } catch (IOException ex) {
                    // Two failures in a row each pause 100 ms and retry; the third calls
                    // setConnected(false), which interrupts this thread and ends the loop.
                    Log.e("UsbPrinter", "read data error, IOException " + ex.getMessage());
                    errorCount++;
                    if (errorCount < 3) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    setConnected(false);
                }
            }
            Log.e("UsbPrinter", "Connection was lost, stop ReadThread!");
        }
    }

    /**
     * 消息处理类
     */
    public class MessageHandler extends Handler {
        public final WeakReference<Context> contextRef;

        public MessageHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("UsbPrinter", "handleMessage: what= " + msg.what);
            // Case 101 uses selectedDevice directly, so it needs a device already selected and
            // permitted; case 102 runs the full search through initPrinter.
            switch (msg.what) {
                case 101:
                    printerStatus = new PrinterStatusFactory().create(selectedDevice.getProductId(), selectedDevice.getVendorId());
                    connectPrinter();
                    break;
                case 102:
                    initPrinter();
                    break;
                default:
                    // Unknown messages return early and send no status command.
                    return;
            }
            // Sent after either case; if connecting failed, writeBuffer returns -1.
            sendStatusCommand();
        }
    }

    public int writeInChunks(byte[] data, int dataSize, int timeout) {
        int sent = 0;
        byte[] partBuffer = null;
        acquireBusy();
        // 连续失败已等待的时长，成功传输后清零
        int waitedTime = 0;
        while (sent < dataSize) {
            int currentSize = dataSize - sent;

            // Below 6 KB a buffer of exactly the remainder is made; otherwise one 6 KB buffer is
            // reused. Example: 14000 bytes go as 6144, 6144 and 1712.
            if (currentSize < 6 * 1024) {
                partBuffer = new byte[currentSize];
            } else {

                if (partBuffer == null)
                    partBuffer = new byte[6 * 1024];

                currentSize = 6 * 1024;
            }
            System.arraycopy(data, sent, partBuffer, 0, currentSize);
            // The whole partBuffer is sent, which is why the final short chunk needs its own
            // buffer of exact size.
            int ret = this.connection.bulkTransfer(outEndpoint, partBuffer, partBuffer.length, timeout);
            Log.d("UsbPrinter", "write size" + ret);

            // The same chunk is retried. waitedTime grows by 1000 per failure while the sleep is
            // 100 ms, so with timeout 3000 the third failure in a row (1000, 2000, 3000) returns
            // -1.
            if (ret == -1) {
                Log.d("UsbPrinter", "传输失败");
                try {
                    Thread.sleep(100);
                    waitedTime += 1000;
                    if (waitedTime >= timeout) {
                        setIdle();
                        return -1;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            sent += ret;
            // Any successful transfer resets the failure count, so only consecutive failures end
            // the write.
            waitedTime = 0;
        }
        if (sent == dataSize) {
            Log.d("UsbPrinter", "已经全部传输完成 " + sent);
        } else {
            Log.d("UsbPrinter", "usb 数据传输缺失 已经传输" + sent + " 传输总数" + dataSize);
        }
        // Releases busy on the normal path; the early -1 return above releases it itself.
        setIdle();
        return sent;
    }
}
