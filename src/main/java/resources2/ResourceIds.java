/*
 * Holds three integer resource identifiers as compile-time constants.
 */
package resources2;

public abstract class ResourceIds {

	public static final int logoImage=2130903084;
	public static final int iconBattery=2130903408;
	public static final int layoutReceipt=2130903479;
}
