/*
 * Sends analytics events through a shared static EventManager. track enriches the caller's
 * JSONObject in place with app properties and a timestamp, then packs the event name and the JSON
 * text into a Bundle for the manager. initializeCommonData must run before track, because
 * eventManager is otherwise null.
 */
package com.norletor.kappiq.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;

import com.norletor.commonframework.metrics.EventManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MixPanelWrapper {
  private static final boolean DEBUG = "userdebug".equals(Build.TYPE);
  private static Map<String, Long> timeEvents = new ArrayMap<>();
  private static EventManager eventManager;

  /**
   * Passes the application context rather than the caller's context, so the stored manager is tied
   * to the app.
   */
  public static void initializeCommonData(Context context) {
    eventManager = EventManager.getInstance(context.getApplicationContext());
  }

  /**
   * A null context only logs and returns; otherwise the given properties object is modified by
   * generateEventData.
   */
  public static void track(Context context, String eventName, JSONObject properties) {
    if (context == null) {
      Log.e("MixpanelWrapper", "can not track for null context");
      return;
    }
    eventManager.trackEvent(context, generateEventData(eventName, properties));
  }

  /**
   * Copies each app property whose value is non-empty; a null map stops the copy, while a failed
   * put is logged and the loop moves on to the next entry.
   */
  private static void putAppProperties(JSONObject properties) {
    Log.d("MixpanelWrapper", "putAppProperties");
    Map<String, String> applicationProperties = eventManager.getAppProperties();
    if (applicationProperties == null) {
      Log.e("MixpanelWrapper", "Failed to put app properties -> applicationProperties is null");
      return;
    }
    for (Map.Entry<String, String> entry : applicationProperties.entrySet()) {
      String name = entry.getKey();
      try {
        if (!entry.getValue().isEmpty()) {
          properties.put(entry.getKey(), entry.getValue());
        }
      } catch (JSONException e) {
        Log.e("MixpanelWrapper", "Failed to put app property for: " + name, e);
        e.printStackTrace();
      }
    }
  }
  /**
   * Stores epoch milliseconds under the key "UTC Event Time" and reports whether the put
   * succeeded.
   */
  private static boolean appendCurrentTimestamp(JSONObject properties) {
    try {
      properties.put("UTC Event Time",System.currentTimeMillis());
      return true;
    } catch (JSONException e) {
      Log.e("MixpanelWrapper", "Failed append property timestamp: ", e);
      return false;
    }
  }

  /**
   * The log line runs before enrichment, so it shows only the caller's properties. The timestamp
   * is put last, so it replaces any app property with the same key.
   */
  private static Bundle generateEventData(String eventName, JSONObject properties){
    MixPanelUtils.logTrackedEvent(eventName, properties);
    putAppProperties(properties);
    appendCurrentTimestamp(properties);
    Bundle bundle = new Bundle();
    bundle.putString("event_name", eventName);
    bundle.putString("json_to_string",properties.toString());
    return bundle;
  }
}
