/*
 * Holds two public int constants; being abstract, it is never instantiated.
 */
package app.device;

public abstract class ResourceIdGroupB {
    public static final int id1 = 2131427431;
    public static final int id2 = 2131427432;
}
