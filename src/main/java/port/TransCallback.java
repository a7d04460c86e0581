/*
 * Receives the printer's status byte once a sent transaction is answered.
 */
package port;

/**
 * 打印事务结果回调：打印机返回的状态字节（0x30 表示完成）
 */
public interface TransCallback {
    void onResult(int status);
}
