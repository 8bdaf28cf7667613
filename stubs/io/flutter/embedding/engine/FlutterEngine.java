// Stand-in for io.flutter.embedding.engine.FlutterEngine of the Flutter embedding (not served),
// reduced to what a host needs to run plugins: the messenger (getDartExecutor), the platform view
// registry, and a plugin registry that attaches plugins to the engine and to the host activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.platform.PlatformViewRegistry;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
  private final Plugins plugins;

  public FlutterEngine(Context context) {
    plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(
        context.getApplicationContext(), dartExecutor, platformViewRegistry));
  }

  public DartExecutor getDartExecutor() { return dartExecutor; }

  public PlatformViewRegistry getPlatformViewRegistry() { return platformViewRegistry; }

  public Plugins getPlugins() { return plugins; }

  /** Detaches every plugin from the activity and the engine. */
  public void destroy() {
    plugins.detachFromActivity();
    plugins.removeAll();
  }

  /** The engine's plugins (Flutter's PluginRegistry together with its activity control surface). */
  public static final class Plugins {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private Activity activity;

    Plugins(FlutterPlugin.FlutterPluginBinding binding) {
      this.binding = binding;
    }

    /** Adds a plugin once per class; it is attached to the engine (and the activity, if any). */
    public void add(FlutterPlugin plugin) {
      if (plugins.containsKey(plugin.getClass())) return;
      plugins.put(plugin.getClass(), plugin);
      plugin.onAttachedToEngine(binding);
      if (activity != null && plugin instanceof ActivityAware) {
        Activity current = activity;
        ((ActivityAware) plugin).onAttachedToActivity(() -> current);
      }
    }

    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
      return plugins.get(pluginClass);
    }

    public void attachToActivity(Activity host) {
      detachFromActivity();
      activity = host;
      for (FlutterPlugin plugin : plugins.values()) {
        if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(() -> host);
      }
    }

    public void detachFromActivity() {
      if (activity == null) return;
      activity = null;
      for (FlutterPlugin plugin : plugins.values()) {
        if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
      }
    }

    void removeAll() {
      for (FlutterPlugin plugin : plugins.values()) plugin.onDetachedFromEngine(binding);
      plugins.clear();
    }
  }
}
