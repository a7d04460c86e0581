/*
 * Ports take one TransCallback per send; Device.getDevice returns such a port.
 */
package port;

/**
 * 发送打印事务的端口：每次发送后登记一个回调，由端口按发送结果应答
 */
public interface TransPort {
    void addTransCallback(TransCallback cb);
}
