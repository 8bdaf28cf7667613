// Stand-in for io.flutter.plugin.platform.PlatformViewRegistry of the Flutter embedding (not
// served), with the engine side folded in: a view type is registered once, and createView builds
// a view of a registered type from encoded creation parameters, as the engine does.
package io.flutter.plugin.platform;

import android.content.Context;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();

  /** Returns false (and keeps the first factory) when the view type is already registered. */
  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    if (factories.containsKey(viewTypeId)) return false;
    factories.put(viewTypeId, factory);
    return true;
  }

  public PlatformView createView(Context context, String viewTypeId, int viewId, ByteBuffer params) {
    PlatformViewFactory factory = factories.get(viewTypeId);
    if (factory == null) throw new IllegalStateException("Unknown view type: " + viewTypeId);
    Object args = params == null ? null : factory.getCreateArgsCodec().decodeMessage(params);
    return factory.create(context, viewId, args);
  }
}
