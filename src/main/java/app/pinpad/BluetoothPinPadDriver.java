/*
 * Pinpad command driver whose commands go to an IngenicoPinpad built from the given activity,
 * Bluetooth device and config, reporting ABECS_SUPPORT_0_NONE security.
 */
package app.pinpad;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

final class BluetoothPinPadDriver extends PinPadCommandDriver {

    @Override
    public SecurityConfig getSecurityConfig() {
        return new SecurityConfig(SecurityLevel.ABECS_SUPPORT_0_NONE, false);
    }

    public BluetoothPinPadDriver(Activity activity, BluetoothDevice device, PinPadConfig config) {
        setProtocol(new IngenicoPinpad(activity, device, config));
    }
}
