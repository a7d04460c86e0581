/*
 * Stand-in for the CloudPOS SDK's terminal: hands out its devices by name. Only the built-in
 * printer ("cloudpos.device.printer") is here; it is one device per terminal.
 */
package com.cloudpos;

import android.content.Context;

import com.cloudpos.printer.PrinterDevice;

public class POSTerminal {
    private static POSTerminal instance;
    private final PrinterDevice printer = new PrinterDevice();

    public static synchronized POSTerminal getInstance(Context context) {
        if (instance == null) {
            instance = new POSTerminal();
        }
        return instance;
    }

    public Object getDevice(String name) {
        return "cloudpos.device.printer".equals(name) ? printer : null;
    }
}
