/*
 * Builds the three-byte GS a n command that enables the printer's automatic status return. init
 * clears n, and each enable call sets or clears its bit group. build then emits the current n; for
 * example, enabling both groups gives 0x03 | 0x04 = 0x07.
 */
package command;

/**
 * 自动状态返回指令 GS a n：n 的位选择打印机主动返回的状态字节。
 */
public class StatusCommandBuilder {
    /** 第一状态字节：钱箱和联机状态（位 0、1） */
    private static final int FIRST_STATUS_BYTE = 0x03;
    /** 第二状态字节：错误状态（位 2） */
    private static final int SECOND_STATUS_BYTE = 0x04;

    private int flags;

    public void init() {
        flags = 0;
    }

    public void enableFirstStatusByte(boolean enable) {
        set(FIRST_STATUS_BYTE, enable);
    }

    public void enableSecondStatusByte(boolean enable) {
        set(SECOND_STATUS_BYTE, enable);
    }

    private void set(int bits, boolean enable) {
        flags = enable ? flags | bits : flags & ~bits;
    }

    public byte[] build() {
        return new byte[]{0x1D, 0x61, (byte) flags};
    }
}
