/*
 * Checks ConfigSettings against files written in a temporary game root. read must find a key only
 * within the named section. write must change or add only its own keys, leaving comments, blank
 * lines and other sections as they were.
 */
package com.fenrovio.decomp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigSettingsTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private String file() throws Exception {
		return new String(Files.readAllBytes(new File(this.folder.getRoot(), "config.toml").toPath()),
				StandardCharsets.UTF_8);
	}

	@Test
	public void readFindsTheKeyOfItsSectionOnly() throws Exception {
		final File root = this.folder.getRoot();
		// With no file yet, the fallback comes back.
		assertEquals("none", ConfigSettings.read(root, "vr", "menu_anchor", "none"));
		// The key also appears before any section, under [game] and in a comment. Only the line in
		// "[ vr ]", whose name is trimmed, counts, and its value keeps its quotes.
		Files.write(new File(root, "config.toml").toPath(),
				"menu_anchor = top\n[game]\nmenu_anchor = game\n[ vr ]\n# menu_anchor = old\n  menu_anchor =  \"world\" \n"
						.getBytes(StandardCharsets.UTF_8));
		assertEquals("\"world\"", ConfigSettings.read(root, "vr", "menu_anchor", "none"));
		assertEquals("none", ConfigSettings.read(root, "vr", "scale", "none"));
		assertEquals("none", ConfigSettings.read(root, "audio", "menu_anchor", "none"));
	}

	@Test
	public void writeChangesOnlyTheKeysItSets() throws Exception {
		final File root = this.folder.getRoot();
		final Map<String, String> values = new LinkedHashMap<>();
		values.put("a", "1");
		ConfigSettings.write(root, "vr", values);
		assertEquals("[vr]\na = 1\n", file());

		Files.write(new File(root, "config.toml").toPath(),
				"[vr]\n# note\na=0\n\n[game]\nb = 2\n".getBytes(StandardCharsets.UTF_8));
		values.put("c", "3");
		ConfigSettings.write(root, "vr", values);
		// a=0 is rewritten in the "key = value" form, and the new key c goes after the section's
		// last non-blank line, before the blank line.
		assertEquals("[vr]\n# note\na = 1\nc = 3\n\n[game]\nb = 2\n", file());
		ConfigSettings.write(root, "audio", values);
		// A section not yet in the file is appended at the end, with its keys.
		assertEquals("[vr]\n# note\na = 1\nc = 3\n\n[game]\nb = 2\n[audio]\na = 1\nc = 3\n", file());
	}
}
