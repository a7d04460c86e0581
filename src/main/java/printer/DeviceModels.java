/*
 * Classifies a device model string into one of three terminal families by exact, case-sensitive
 * lookup in fixed model lists, returning INVALID when no list contains it.
 */
package printer;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class DeviceModels {
	private static final ArrayList POS_MODELS = new ArrayList<>(Arrays.asList(new String[] { "EP5855" }));
	private static final ArrayList PDV_MODELS = new ArrayList<>(
			Arrays.asList(new String[] { "MiniPDV M8", "MiniPDV M10", "I22T01", "D4-504", "D4-503", "D1" }));
	private static final ArrayList SMART_MODELS = new ArrayList<>(
			Arrays.asList(new String[] { "Swift 1", "M2-203", "M2-Pro" }));

	/**
	 * Lists are checked in order POS, PDV, SMART. A null model matches none and gives INVALID.
	 */
	static String classify(String deviceModel) {
		if (DeviceModels.POS_MODELS.contains(deviceModel))
			return "POSANDROID";
		if (DeviceModels.PDV_MODELS.contains(deviceModel))
			return "PDVANDROID";
		if (DeviceModels.SMART_MODELS.contains(deviceModel))
			return "SMARTERMINAL";
		return "INVALID";
	}
}
