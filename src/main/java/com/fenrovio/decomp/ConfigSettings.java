package com.fenrovio.decomp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The game's settings file, config.toml in the game root: "key = value" lines under "[section]"
 * lines. Writing changes only the lines of the keys it sets.
 */
final class ConfigSettings {
	static final String FILE = "config.toml";

	private ConfigSettings() {
	}

	static String read(final File root, final String section, final String key, final String fallback) {
		final List<String> lines;
		try {
			lines = Files.readAllLines(new File(root, FILE).toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return fallback;
		}
		String current = null;
		for (final String line : lines) {
			final String name = section(line);
			if (name != null) {
				current = name;
			} else if (section.equals(current) && key.equals(key(line))) {
				return line.substring(line.indexOf('=') + 1).trim();
			}
		}
		return fallback;
	}

	static void write(final File root, final String section, final Map<String, String> values) throws IOException {
		final File file = new File(root, FILE);
		final List<String> lines = file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
				: new ArrayList<>();
		final Set<String> missing = new LinkedHashSet<>(values.keySet());
		String current = null;
		// Where the section's missing keys go: after its last line that isn't blank.
		int end = -1;
		for (int index = 0; index < lines.size(); index++) {
			final String line = lines.get(index);
			final String name = section(line);
			if (name != null) {
				current = name;
			} else if (section.equals(current) && missing.remove(key(line))) {
				lines.set(index, key(line) + " = " + values.get(key(line)));
			}
			if (section.equals(current) && !line.trim().isEmpty()) end = index + 1;
		}
		if (end < 0) {
			lines.add("[" + section + "]");
			end = lines.size();
		}
		for (final String key : missing) {
			lines.add(end++, key + " = " + values.get(key));
		}
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
	}

	/**
	 * The name of the section that a "[name]" line opens, or null for any other line.
	 */
	private static String section(final String line) {
		final String trimmed = line.trim();
		return trimmed.startsWith("[") && trimmed.endsWith("]") ? trimmed.substring(1, trimmed.length() - 1).trim()
				: null;
	}

	/**
	 * The key of a "key = value" line, or null for a line without '=' or a comment.
	 */
	private static String key(final String line) {
		final int at = line.indexOf('=');
		return at < 0 || line.trim().startsWith("#") ? null : line.substring(0, at).trim();
	}
}
