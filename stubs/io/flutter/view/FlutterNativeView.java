// Stand-in for Flutter's engine (not served by any registry): the type of a background Flutter view.
package io.flutter.view;

/**
 * Has none of Flutter's constructors or methods.
 */
public class FlutterNativeView {
}
