// Stand-in for Facebook's app events (an ad and analytics service, not rebuilt here): records the
// activation and sends nothing.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {
    private static Application activatedApplication;

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        activatedApplication = application;
    }

    /**
     * Absent from the real logger; exposes activateApp's argument.
     */
    public static Application getActivatedApplication() {
        return activatedApplication;
    }
}
