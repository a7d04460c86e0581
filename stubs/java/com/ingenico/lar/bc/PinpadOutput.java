/*
 * Stand-in for the Ingenico pin pad library's output: the command, its ABECS result code and its
 * result text.
 */
package com.ingenico.lar.bc;

public class PinpadOutput {
    private final String command;
    private final int resultCode;
    private final String result;

    public PinpadOutput(String command, int resultCode, String result) {
        this.command = command;
        this.resultCode = resultCode;
        this.result = result;
    }

    public String getCommand() {
        return command;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResult() {
        return result;
    }
}
