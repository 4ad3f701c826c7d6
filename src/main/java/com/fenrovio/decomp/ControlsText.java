/*
 * Parses the controls text into labelled pages for one surface. The constructor splits the text
 * into lines, drops "#" lines and trailing spaces or carriage returns, and collects the body under
 * each "== label | surface | places" header. When a new header or the end of the text is reached,
 * add keeps the finished block only when its places list contains the constructor's here argument
 * and its surface is "vr" or "flat". A "*" block sets that surface's common text instead of adding
 * a page. text appends the common block to a page, and first picks the page to open on.
 */
package com.fenrovio.decomp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * assets/controls/controllers.txt, parsed. Kept free of android classes.
 *
 * Each page belongs to the "vr" or the "flat" surface and gets that surface's
 * common "*" block appended.
 */
final class ControlsText {
    static final class Page {
        final String label;
        final boolean vr;
        final String text;

        Page(String label, boolean vr, String text) {
            this.label = label;
            this.vr = vr;
            this.text = text;
        }
    }

    private final List<Page> pages = new ArrayList<>();
    /**
     * Empty until a matching "*" block is read; if several match, the last one wins.
     */
    private String commonVr = "";
    private String commonFlat = "";

    ControlsText(String file, String here) {
        String label = null;
        String surface = null;
        boolean mine = false;
        StringBuilder body = new StringBuilder();
        // A null file parses as empty, giving no pages; the -1 limit keeps trailing empty lines.
        for (String raw : (file == null ? "" : file).split("\n", -1)) {
            String line = raw.replaceAll("[ \\r]+$", "");
            if (line.startsWith("#")) continue;
            if (line.startsWith("== ")) {
                // Flushes the previous block; at the first header label is still null, so add
                // ignores it.
                add(label, surface, mine, body.toString());
                // For example, "== PICO | vr | quest phone" gives label "PICO", surface "vr" and
                // places "quest phone", so mine is true when here is "quest".
                String[] parts = line.substring(3).split("\\|", -1);
                label = parts[0].trim();
                surface = parts.length > 1 ? parts[1].trim() : "";
                mine = false;
                String places = parts.length > 2 ? parts[2].trim() : "";
                // here must equal a whole space-separated word, so a partial match does not count.
                for (String where : places.split(" +")) mine |= where.equals(here);
                body.setLength(0);
            } else if (label != null) {
                body.append(line).append('\n');
            }
        }
        add(label, surface, mine, body.toString());
    }

    private void add(String label, String surface, boolean mine, String body) {
        if (label == null || !mine
                || !(surface.equals("vr") || surface.equals("flat"))) {
            return;
        }
        // Trailing whitespace is trimmed, so a header with only blank lines under it has empty
        // text and adds no page.
        String text = body.replaceAll("\\s+$", "");
        if (label.equals("*")) {
            if (surface.equals("vr")) {
                commonVr = text;
            } else {
                commonFlat = text;
            }
            return;
        }
        if (!text.isEmpty()) {
            pages.add(new Page(label, surface.equals("vr"), text));
        }
    }

    List<Page> pages() {
        return pages;
    }

    /** {@code i}'s page with its surface's common block appended. */
    String text(int i) {
        // An index outside the list gives "" rather than throwing.
        if (i < 0 || i >= pages.size()) return "";
        Page page = pages.get(i);
        String common = page.vr ? commonVr : commonFlat;
        return common.isEmpty() ? page.text : page.text + "\n\n" + common;
    }

    /**
     * The index to open on: the page for the controller this device most
     * likely uses, or 0 when there is no such page.
     */
    static int first(List<Page> pages, boolean questBuild,
            boolean frame, String manufacturer) {
        String label;
        // A non-quest build always opens on "TOUCH SCREEN", whatever frame or manufacturer say.
        if (!questBuild) {
            label = "TOUCH SCREEN";
        } else if (frame) {
            label = "STEAM FRAME";
        } else if (manufacturer != null
                && manufacturer.toLowerCase(Locale.ROOT).contains("pico")) {
            label = "PICO";
        } else {
            label = "QUEST (TOUCH)";
        }
        // The first page whose label matches exactly is chosen; with no match, or an empty list,
        // the result is 0, so callers must check for an empty list.
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).label.equals(label)) return i;
        }
        return 0;
    }
}
