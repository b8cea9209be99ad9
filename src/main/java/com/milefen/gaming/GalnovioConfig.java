/*
 * Reads typed values from the heartbeat parameter map held by LocalConfigManager, addressed by
 * dotted paths such as "a.b.c". Each typed getter first requires GameSDK to be initialized. It
 * then resolves the parent map from every segment but the last, looks up the last segment there,
 * and returns the caller's default when the key is absent or holds another type.
 */
package com.milefen.gaming;

import android.util.Log;

import com.milefen.gaming.remote.LocalConfigManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GalnovioConfig {


  /**
   * For "a.b.c" the loop joins the leading parts into "a.b", and findMap walks "a" and then "b". A
   * name without dots uses the root map. A missing path yields an empty map, so the later lookup
   * falls back to the default.
   */
  private static Map getParentMap(String name) {
    if (name.contains(".")) {
      String[] parts = name.split("\\.");
      String mapName = parts[0];
      for (int i = 1; i < parts.length - 1; i++) {
        mapName += "." + parts[i];
      }
      return findMap(null, mapName, new HashMap());
    } else {
      return LocalConfigManager.getHeartbeatParams();
    }
  }

  /**
   * Starts from the root map when target is null and peels off one segment per call. For "a.b" it
   * finds the map under "a" (or an empty map), then resolves "b" inside it. defaultMap is returned
   * when the final key is missing or is not a Map.
   */
  private static Map findMap(Map target, String name, Map defaultMap) {
    Map from = (target == null) ? LocalConfigManager.getHeartbeatParams() : target;
    if (name.contains(".")) {
      String[] parts = name.split("\\.", 2);
      if (parts.length > 1) {
        Map parent = findMap(from, parts[0], new HashMap());
        return findMap(parent, parts[1], defaultMap);
      } else {
        return defaultMap;
      }
    }
    return from.containsKey(name) && from.get(name) instanceof Map ? (Map)from.get(name) : defaultMap;
  }

  private static void ensureInitialized() {
    if (!GameSDK.isInitialized()) {
      throw new RuntimeException("Galnovio SDK is not initialized. Please init first.");
    }
  }

  /**
   * Returns the segment after the last dot, e.g. "c" for "a.b.c". An empty name is logged and
   * returned unchanged, and then matches no key in practice.
   */
  private static String getLeafKey(String name) {
    if (name.length() <= 0) {
      Log.e("GalnovioSDK", "GalnovioConfig name can not be empty string");
      return name;
    } else {
      if (name.contains(".")) {
        String[] parts = name.split("\\.");
        if (parts.length > 1) {
          name = parts[parts.length - 1];
        }
      }
      return name;
    }
  }

  /**
   * get whole map
   */
  public static Map<String, Object> getAll() {
    // Copies the top-level entries into a new HashMap, so adding or removing keys here leaves the
    // stored params alone, but nested maps are the same objects. Unlike the getters, this does not
    // check initialization.
    Map all = new HashMap<String, Object>();
    Iterator iterator = LocalConfigManager.getHeartbeatParams().entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry e = (Map.Entry) iterator.next();
      all.put(e.getKey(), e.getValue());
    }

    return all;
  }

  public static Boolean getBoolean(String name, boolean value) {
    ensureInitialized();
    Map parent = getParentMap(name);
    String leafKey = getLeafKey(name);
    return parent.containsKey(leafKey) && parent.get(leafKey) instanceof Boolean ? (Boolean) parent
        .get(leafKey) : value;
  }

  public static double getDouble(String name, double value) {
    ensureInitialized();
    Map parent = getParentMap(name);
    String leafKey = getLeafKey(name);
    return parent.containsKey(leafKey) && parent.get(leafKey) instanceof Double ? (Double) parent
        .get(leafKey) : value;
  }

  public static int getInt(String name, int value) {
    ensureInitialized();
    Map parent = getParentMap(name);
    String leafKey = getLeafKey(name);
    // Numbers are expected to be stored as Double. intValue truncates, so 3.7 gives 3, and a value
    // stored as Integer returns the default.
    return parent.containsKey(leafKey) && parent.get(leafKey) instanceof Double ? ((Double) parent
        .get(leafKey)).intValue() : value;
  }

  public static Map getMap(String name, Map value) {
    ensureInitialized();
    // Unlike the other getters, the full dotted name is walked, so the result is the map found at
    // that path itself.
    return findMap(null, name, value);
  }

  public static String getString(String name, String value) {
    ensureInitialized();
    Map parent = getParentMap(name);
    String leafKey = getLeafKey(name);
    return parent.containsKey(leafKey) && parent.get(leafKey) instanceof String ? (String) parent
        .get(leafKey) : value;
  }
}
