package com.fenrovio.decomp;

import android.os.Build;

/** Tells whether the app runs on the Steam Frame under Lepton. */
final class Lepton {
    private Lepton() { }

    static boolean running() {
        // The Steam Frame's maker is Valve; every other device is something else.
        return "Valve".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
