package cn.jalnelix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Local plugins are registered before the bridge starts, so that it creates them.
    registerPlugin(ReportOCRPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
