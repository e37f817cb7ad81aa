// Stand-in for the Flutter embedding class of the same name (not the real Flutter code),
// written from how this project calls it so the Android half can build and run under Robolectric.
package io.flutter.plugin.common;

/** Marker only: there is no binary codec, values are passed as plain Java objects. */
public interface MethodCodec {
}
