/*
 * Mutable read result: failed and found flags plus an untyped payload.
 */
package app.pinpad;

public class PinPadResponse {
    boolean failed, found;
    Object value;
}
