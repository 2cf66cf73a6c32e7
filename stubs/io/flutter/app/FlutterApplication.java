// Stand-in for Flutter's engine (not served by any registry): the Application that Flutter apps extend.
package io.flutter.app;

import android.app.Application;

/**
 * Empty body in this stub; Flutter's own class starts the engine's loader in onCreate.
 */
public class FlutterApplication extends Application {
}
