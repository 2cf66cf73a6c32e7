// Stand-in for Facebook's SDK (an ad and analytics service, not rebuilt here): keeps the
// application id it is given, and counts as initialized once app events are activated.
package com.facebook;

import com.facebook.appevents.AppEventsLogger;

public final class FacebookSdk {
    private static String applicationId;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        // True once activateApp ran; the real SDK tracks sdkInitialize instead.
        return AppEventsLogger.getActivatedApplication() != null;
    }

    public static void setApplicationId(String applicationId) {
        FacebookSdk.applicationId = applicationId;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
