// Stands in for Capacitor's annotation (the host program is not served here): the plugin's name,
// by which the web page calls it.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
  String name();
}
