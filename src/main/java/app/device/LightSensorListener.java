/*
 * Watches the device's default light sensor and asks the ScreenController to turn the screen on in
 * dim light or off in bright light. startListening registers only when the settings enable the
 * sensor and the device has one, and stopListening undoes the registration. Each screen change is
 * posted to a Handler rather than applied inside the sensor callback.
 */
package app.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import control.ScreenController;
import control.ScreenSettings;

// 光线传感器监听器：根据环境光强切换开关状态
public final class LightSensorListener implements SensorEventListener {
    private Context context;
    private ScreenController screenController;
    private ScreenSettings settings;
    private Handler handler;
    private Sensor lightSensor; // 光线传感器对象

    public LightSensorListener(Context context, ScreenController screenController,
                               ScreenSettings settings) {
        this.context = context;
        this.screenController = screenController;
        this.settings = settings;
        // The no-argument Handler binds to the constructing thread's Looper, so the listener must
        // be built on a thread that has one, and screen changes run there.
        this.handler = new Handler();
    }

    private void applyScreenState(boolean screenOn) {
        screenController.setScreenOn(screenOn);
    }

    private void postScreenState(final boolean screenOn) {
        handler.post(() -> applyScreenState(screenOn));
    }

    // 开始监听环境光
    public void startListening() {
        if (settings.isLightSensorEnabled()) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // Devices without a light sensor return null and are left unregistered.
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

            if (lightSensor != null) { // 传感器可用
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL); // 注册监听：回调 onSensorChanged()
            }
        }
    }

    // 停止监听环境光
    public void stopListening() {
        // lightSensor doubles as the registration flag: it is non-null only after a successful
        // registration, so stopping twice or before starting does nothing.
        if (lightSensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this); // 注销监听器
            this.lightSensor = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // 光强变化回调：判断是否切换状态
    @Override
    public void onSensorChanged(SensorEvent event) {
        float illuminance = event.values[0]; // 获取当前环境光强（单位：勒克斯 lx）

        if (screenController != null) {
            // Readings strictly between 45 and 450 lux post nothing, so the screen keeps its last
            // state; e.g. 200 lux after 30 lux leaves it on, and only reaching 450 turns it off.
            if (illuminance <= 45.0F) { // 光线暗（≤45lx）→ 开启
                postScreenState(true);
            } else if (illuminance >= 450.0F) { // 光线强（≥450lx）→ 关闭
                postScreenState(false);
            }
        }
    }
}
