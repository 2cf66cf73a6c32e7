// Stand-in for Flutter's engine (not served by any registry): there is no native engine to load,
// so initialisation has nothing to do.
package io.flutter.view;

import android.content.Context;

public final class FlutterMain {
    private FlutterMain() {
    }

    public static void startInitialization(Context applicationContext) {
    }

    /**
     * No main-thread check or throw, unlike Flutter's.
     */
    public static void ensureInitializationComplete(Context applicationContext, String[] args) {
    }
}
