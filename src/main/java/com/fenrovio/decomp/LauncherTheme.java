package com.fenrovio.decomp;

import android.widget.Button;

/** The launcher's look for its controls. */
final class LauncherTheme {
    private LauncherTheme() { }

    static void button(Button button) {
        // Labels show as written, not in capitals.
        button.setAllCaps(false);
    }
}
