/*
 * Declares four public int constants and nothing else; the abstract class only holds them.
 */
package app.device;

public abstract class ResourceIdGroupA {
    public static final int id1 = 2131034318;
    public static final int id2 = 2131034319;
    public static final int id3 = 2131034322;
    public static final int id4 = 2131034323;
}
