/*
 * Stand-in for the CloudPOS SDK (it drives a terminal's built-in printer, a device that can't be
 * had here): the exception its device calls throw.
 */
package com.cloudpos;

public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }
}
