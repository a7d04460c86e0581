/*
 * Queries a USB printer's real-time status by sending DLE EOT 1 and then waiting up to one second,
 * in 10 ms steps, for getPrintStatus to return something other than -1. It returns -1 if the write
 * fails or if no new value arrives before the timeout.
 */
package status;

import usb.printer.UsbPrinter;

/**
 * 实时状态查询：发送 DLE EOT 1，等待读线程根据应答更新打印状态（0 正常、8、22）。
 */
public class PrinterStatus {
    private static final byte[] QUERY = {0x10, 0x04, 0x01};
    private static final long TIMEOUT_MS = 1000;

    public int query(UsbPrinter printer) {
        // The reset comes before the write so that an older status is not mistaken for the reply.
        printer.printStatus = -1;
        if (printer.writeBuffer(QUERY, QUERY.length) < 0) {
            return -1;
        }
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (printer.getPrintStatus() == -1 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the current status, possibly still -1, is then
            // returned.
            Thread.currentThread().interrupt();
        }
        return printer.getPrintStatus();
    }
}
