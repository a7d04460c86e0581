/*
 * Holds three fixed integer resource identifiers as compile-time constants.
 */
package resources;

public abstract class ResourceIds {
    public static final int colorPrimaryId = 2131755012;
    public static final int dialogTitleId = 2131755388;
    public static final int dialogMessageId = 2131755401;
}
