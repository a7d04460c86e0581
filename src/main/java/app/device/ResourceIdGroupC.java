/*
 * Holds a single public int constant for other code to reference.
 */
package app.device;

public abstract class ResourceIdGroupC {
    public static final int id1 = 2131623936;
}
