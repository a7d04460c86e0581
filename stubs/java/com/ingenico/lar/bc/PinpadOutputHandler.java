/*
 * Stand-in for the Ingenico pin pad library's output handler: receives a command's output.
 */
package com.ingenico.lar.bc;

public interface PinpadOutputHandler {
    void onPinpadOutput(PinpadOutput output);
}
