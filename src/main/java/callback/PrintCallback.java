package callback;

/**
 * 打印事务的调用方回调，随事务保存。
 */
public interface PrintCallback {
}
