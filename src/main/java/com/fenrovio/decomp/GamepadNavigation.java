package com.fenrovio.decomp;

import android.app.Activity;
import android.app.AlertDialog;

/** The launcher's dialogs. */
final class GamepadNavigation {
    private GamepadNavigation() { }

    /** The launcher's dialog builder, created with the activity that shows it. */
    static final class Builder extends AlertDialog.Builder {
        Builder(Activity activity) {
            super(activity);
        }
    }
}
