/*
 * Logs the product and vendor ids and returns a new PrinterStatus; the ids do not change which
 * query is built.
 */
package status;

import android.util.Log;

/**
 * 按产品/厂商编号创建打印机状态查询。
 */
public class PrinterStatusFactory {
    public PrinterStatus create(int productId, int vendorId) {
        Log.d("PrinterStatusFactory", "create: pid= " + productId + ", vid= " + vendorId);
        return new PrinterStatus();
    }
}
