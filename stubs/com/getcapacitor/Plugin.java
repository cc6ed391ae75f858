// Stands in for Capacitor's Plugin: BridgeActivity creates it and gives it the activity as context.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
  Context context;

  public Context getContext() {
    return context;
  }

  public void load() {}

  protected void handleOnDestroy() {}
}
