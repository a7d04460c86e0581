/*
 * Stand-in for the Ingenico pin pad library's callbacks (the library and its Bluetooth pin pad
 * can't be had here). The project passes an empty implementation.
 */
package com.ingenico.lar.bc;

public interface PinpadCallbacks {
}
