package com.fenrovio.decomp;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/** Text styling for the launcher's pages. */
final class WhatsNew {
    private WhatsNew() { }

    /** The text with a hanging indent of {@code indent} pixels on each line that begins with
     * "• ", so that its wrapped lines line up after the bullet. */
    static CharSequence styled(String text, int indent) {
        SpannableStringBuilder out = new SpannableStringBuilder(text);
        for (int start = 0, end; start < text.length(); start = end) {
            // A paragraph span covers its line with the line break, or up to the end of the text.
            int next = text.indexOf('\n', start);
            end = next < 0 ? text.length() : next + 1;
            if (text.startsWith("\u2022 ", start)) {
                out.setSpan(new LeadingMarginSpan.Standard(0, indent), start, end,
                        Spanned.SPAN_PARAGRAPH);
            }
        }
        return out;
    }
}
