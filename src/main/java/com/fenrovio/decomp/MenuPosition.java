/*
 * Reads and writes the menu anchor setting, stored quoted under key menu_anchor in the "vr"
 * section of ConfigSettings; reading falls back to "head" for absent or unknown values, and saving
 * rejects names outside ANCHORS.
 */
package com.fenrovio.decomp;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

final class MenuPosition {
	static final String[] ANCHORS = {"head", "world", "follow"};

	private MenuPosition() {
	}

	static String read(final File root) {
		// Quotes are stripped so the stored "\"world\"" matches "world".
		final String value = ConfigSettings.read(root, "vr", "menu_anchor", "\"head\"").replace("\"", "").trim();
		for (final String anchor : ANCHORS) {
			if (anchor.equals(value)) return anchor;
		}
		return "head";
	}

	static void save(final File root, final String anchor) throws IOException {
		if (!Arrays.asList(ANCHORS).contains(anchor)) throw new IOException("Unknown menu position: " + anchor);
		ConfigSettings.write(root, "vr", Collections.singletonMap("menu_anchor", "\"" + anchor + "\""));
	}
}
