package status;

/**
 * 打印状态监听：事务失败时上报。
 */
public interface StatusListener {
}
