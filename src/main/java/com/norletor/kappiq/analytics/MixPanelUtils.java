/*
 * Logs a tracked event's name at info level, adding its properties only when the JSON object has
 * any.
 */
package com.norletor.kappiq.analytics;

import android.util.Log;

import org.json.JSONObject;

public final class MixPanelUtils {

  public static void logTrackedEvent(String eventName, JSONObject properties) {
    Log.i("MixpanelWrapper", "Track MixPanel event: " + eventName + (properties.length() == 0 ? "" : "\nWith Properties: " + properties.toString()));
  }
}
