/*
 * Abstract base for printer ports: on top of the TransPort contract it adds closing, open state,
 * buffered and safe writes, a transaction callback and status queries. isConnected is its only
 * implemented method and simply defers to isOpen, so subclasses define being connected through
 * isOpen.
 */
package usb.printer;

import port.TransCallback;
import port.TransPort;

/**
 * 打印机端口的基类：连接、写入、事务回调和状态。
 */
public abstract class BasePrinter implements TransPort {
    public abstract void closeConnection();

    public abstract boolean isOpen();

    public abstract int writeBuffer(byte[] b, int len);

    public abstract int writeSafely(byte[] b, int len);

    public abstract void addTransCallback(TransCallback cb);

    public abstract void writeData(byte[] b, int len);

    public abstract int getPrintStatus();

    public abstract int queryStatus();

    public boolean isConnected() {
        return isOpen();
    }
}
