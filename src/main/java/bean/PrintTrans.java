/*
 * Pairs a queue of print commands with the caller's callback as two mutable fields. Because the
 * queue is a raw Queue, its elements are untyped and readers must cast them.
 */
package bean;

import java.util.Queue;

import callback.PrintCallback;

/**
 * 打印事务：按顺序发送的指令队列和调用方回调。
 */
public class PrintTrans {
    private Queue printBeans;
    private PrintCallback callback;

    public Queue getPrintBeans() {
        return printBeans;
    }

    public void setPrintBeans(Queue printBeans) {
        this.printBeans = printBeans;
    }

    public PrintCallback getCallback() {
        return callback;
    }

    public void setCallback(PrintCallback callback) {
        this.callback = callback;
    }
}
