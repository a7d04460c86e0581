/*
 * Driver implementation whose constructor logs an error and throws RuntimeException, so no usable
 * instance results. isAvailable returns false, and the remaining members return fixed values or do
 * nothing.
 */
package app.pinpad;

import android.app.Activity;
import android.util.Log;

/**
 * Placeholder driver for APOS: construction always fails.
 */
class UnsupportedAposDriver implements Driver {
    public UnsupportedAposDriver(Activity activity, PinPadConfig config, boolean isNewCtx) {
        Log.e("PinPadDriverLibApos", "Not implemented.");
        throw new RuntimeException("PinPadDriverLibApos not implemented.");
    }
    public static boolean isAvailable(){
        return false;
    }
    public String getName() {
        return null;
    }

    public void setName(String name) {}

    /**
     * Unlike the Bluetooth driver, this one passes true as the second SecurityConfig argument.
     */
    public SecurityConfig getSecurityConfig() { return new SecurityConfig(SecurityLevel.ABECS_SUPPORT_0_NONE, true); }

    public int write(byte[] data) {
        return 0;
    }

    public PinPadResponse readResponse(int timeout) {
        return new PinPadResponse();
    }

    public PinPadResponse readAck(int timeout) {
        return new PinPadResponse();
    }

    public void flush() {

    }

    public PinPadResponse readSyn(int timeout) {
        return new PinPadResponse();
    }

    public void finish() {

    }

    public boolean start() {
        return false;
    }
}
