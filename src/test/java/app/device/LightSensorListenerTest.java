/*
 * Drives LightSensorListener through Robolectric's shadow sensor manager. Before each test a fake
 * light sensor is added. Lux readings are then pushed to the registered listeners, and every value
 * handed to the screen callback is collected in a list. One test checks that dark and bright
 * readings switch the screen and that stopping unregisters the listener. The other checks that a
 * disabled setting registers nothing.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LightSensorListenerTest {
    private final List<Boolean> screen = new ArrayList<>();
    private ShadowSensorManager sensors;
    private Sensor light;

    @Before
    public void addLightSensor() {
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // Each test starts with exactly one light sensor known to the shadow manager.
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors.addSensor(light);
    }

    private void lux(float value) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {value}).build());
        // Idling the main looper runs any work posted there before the asserts read the collected
        // values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void darkTurnsScreenOnAndBrightOff() {
        LightSensorListener listener = new LightSensorListener(RuntimeEnvironment.getApplication(), screen::add, () -> true);
        listener.startListening();
        // The readings of 45, 200 and 450 lux are expected to give exactly true, then false. The
        // third, still-bright reading adds no further value.
        lux(45f);
        lux(200f);
        lux(450f);
        assertEquals(List.of(true, false), screen);
        listener.stopListening();
        // After stopListening the shadow manager must no longer hold this listener.
        assertFalse(sensors.hasListener(listener));
    }

    @Test
    public void settingOffRegistersNothing() {
        // With the third argument returning false, startListening is expected to register no
        // listener at all.
        LightSensorListener listener = new LightSensorListener(RuntimeEnvironment.getApplication(), screen::add, () -> false);
        listener.startListening();
        assertTrue(sensors.getListeners().isEmpty());
    }
}
