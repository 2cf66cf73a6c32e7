// Stand-in for the file Flutter's tooling generates from the Dart project's plugins. None of those
// plugins is part of this project, so it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
