/*
 * A hook the caller implements to report whether the light sensor is enabled.
 */
package control;

// 屏幕设置，由调用方提供
public interface ScreenSettings {
    boolean isLightSensorEnabled();
}
