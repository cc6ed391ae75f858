// Stands in for Capacitor's BridgeActivity: creates the registered plugins, and carries the web
// page's calls to them by plugin name and method name.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final List<Plugin> plugins = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> type) {
    registered.add(type);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> type : registered) {
      try {
        Plugin plugin = type.getConstructor().newInstance();
        plugin.context = this;
        plugin.load();
        plugins.add(plugin);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
    }
  }

  /** The web page's way in: runs the @PluginMethod `method` of the plugin named `plugin`. */
  public PluginCall call(String plugin, String method, JSObject data) throws ReflectiveOperationException {
    PluginCall call = new PluginCall(data);
    for (Plugin candidate : plugins) {
      if (!candidate.getClass().getAnnotation(CapacitorPlugin.class).name().equals(plugin)) continue;
      Method target = candidate.getClass().getMethod(method, PluginCall.class);
      if (!target.isAnnotationPresent(PluginMethod.class)) break;
      target.invoke(candidate, call);
      return call;
    }
    throw new NoSuchMethodException(plugin + "." + method);
  }

  @Override
  protected void onDestroy() {
    for (Plugin plugin : plugins) plugin.handleOnDestroy();
    super.onDestroy();
  }
}
