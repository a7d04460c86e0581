/*
 * A hook the caller implements to switch the screen on or off.
 */
package control;

// 屏幕开关控制，由调用方提供
public interface ScreenController {
    void setScreenOn(boolean screenOn);
}
