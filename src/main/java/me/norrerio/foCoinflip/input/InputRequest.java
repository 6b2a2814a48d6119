/*
 * Immutable description of one input prompt: labels and bounds as strings, a chat format, and
 * callbacks for submit and cancel.
 */
package me.norrerio.foCoinflip.input;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public record InputRequest(
		String dialogName,
		String setting,
		String currentValue,
		String minimumValue,
		String maximumValue,
		String chatFormat,
		Consumer<String> onSubmit,
		Runnable onCancel
) {
	public Map<String, String> replacements() {
		// LinkedHashMap keeps the order setting, current, min, max, and null fields are stored as
		// given.
		Map<String, String> replacements = new LinkedHashMap<>();
		replacements.put("setting", setting);
		replacements.put("current", currentValue);
		replacements.put("min", minimumValue);
		replacements.put("max", maximumValue);
		return replacements;
	}
}
