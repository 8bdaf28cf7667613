// Stand-in for io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding (Flutter, not
// served): gives the plugin the activity the engine is attached to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
  Activity getActivity();
}
