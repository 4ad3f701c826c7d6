/*
 * Checks how ControlsText turns a controls file with "== label | surface | builds" headers into
 * pages for one build, and how first chooses the page to open.
 */
package com.fenrovio.decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ControlsTextTest {
    /**
     * Mixes CRLF and LF endings, a comment, trailing spaces, a header with no lines, an odd
     * surface and two "*" blocks for the vr surface.
     */
    private static final String FILE = "# comment\r\n"
            + "== QUEST (TOUCH) | vr | quest\r\n• Stick: move.  \r\n\r\n"
            + "== PICO | vr | quest phone\n• Pico stick.\n"
            + "== EMPTY | vr | quest\n\n"
            + "== ODD | side | quest\n• Never shown.\n"
            + "== TOUCH SCREEN | flat | phone\n• Tap.\n"
            + "== * | vr | quest\n• Old common.\n"
            + "== * | vr | quest\n• Menu: pause.\n";

    private static List<String> labels(ControlsText text) {
        List<String> labels = new ArrayList<>();
        for (ControlsText.Page page : text.pages()) labels.add(page.label);
        return labels;
    }

    @Test
    public void pagesAreThoseOfThisBuildWithTheirSurfacesCommonBlock() {
        ControlsText quest = new ControlsText(FILE, "quest");
        // For quest only QUEST (TOUCH) and PICO are pages; EMPTY, which has no lines, and ODD, on
        // surface side, are not.
        assertEquals(List.of("QUEST (TOUCH)", "PICO"), labels(quest));
        // The body is trimmed, and the later "*" block of its surface follows after a blank line;
        // the earlier block is not used.
        assertEquals("• Stick: move.\n\n• Menu: pause.", quest.text(0));
        // An index past the pages gives empty text.
        assertEquals("", quest.text(2));

        ControlsText phone = new ControlsText(FILE, "phone");
        assertEquals(List.of("PICO", "TOUCH SCREEN"), labels(phone));
        // TOUCH SCREEN is on the flat surface, which has no "*" block, so its text stands alone.
        assertEquals("• Tap.", phone.text(1));
        assertTrue(new ControlsText(null, "quest").pages().isEmpty());
    }

    @Test
    public void firstOpensOnTheDevicesControllerOrTheFirstPage() {
        List<ControlsText.Page> pages = new ControlsText(FILE
                + "== STEAM FRAME | vr | quest\n• Frame.\n", "quest").pages();
        // With a third page added, each manufacturer string leads to its matching page's index;
        // with the first flag false, or an empty list, the answer is 0.
        assertEquals(0, ControlsText.first(pages, true, false, "Oculus"));
        assertEquals(1, ControlsText.first(pages, true, false, "PICO 4"));
        assertEquals(2, ControlsText.first(pages, true, true, "Valve"));
        assertEquals(0, ControlsText.first(pages, false, false, "Pico"));
        assertEquals(0, ControlsText.first(new ArrayList<>(), true, true, null));
    }
}
