/*
 * Holds three public int constants for other code to reference.
 */
package app.device;

public abstract class ResourceIdGroupD {
    public static final int id1 = 2131689573;
    public static final int id2 = 2131689574;
    public static final int id3 = 2131689575;
}
