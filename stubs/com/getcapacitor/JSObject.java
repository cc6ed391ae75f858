// Stands in for Capacitor's JSObject: the JSON data passed between the web page and a plugin.
package com.getcapacitor;

import org.json.JSONObject;

public class JSObject extends JSONObject {}
