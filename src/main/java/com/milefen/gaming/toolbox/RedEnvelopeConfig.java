/*
 * Read-only view over a map of red envelope settings, with typed getters that return the caller's
 * default when a key is absent or its value has another type. A null map becomes an empty one, so
 * every getter then gives its default. Numbers are read only as Double: getInt truncates a Double,
 * and isRe and the deprecated P getters build on getInt.
 */
package com.milefen.gaming.toolbox;

import com.milefen.gaming.remote.LocalConfigManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedEnvelopeConfig {

    private final Map<String, Object> values;

    RedEnvelopeConfig(final Map<String, Object> values) {
        this.values = values == null ? new HashMap<>() : values;
    }

    public Map<String, Object> getAll() {
        // Returns a shallow copy, so callers can change the returned map without touching this
        // config.
        final Map<String, Object> results = new HashMap<>();
        for (Map.Entry<String, Object> entry : this.values.entrySet()) {
            results.put(entry.getKey(), entry.getValue());
        }
        return results;
    }

    public Boolean getBoolean(String key, boolean defaultValue) {
        if (!this.values.containsKey(key)) {
            return defaultValue;
        }
        Object boolValue = this.values.get(key);
        if (!(boolValue instanceof Boolean)) {
            return defaultValue;
        }
        return (Boolean) boolValue;
    }

    public List<RedEnvelopeBuff> getBuffList() {
        // Ignores this config's values and returns the buffs held by LocalConfigManager.
        return LocalConfigManager.getInstance().getRedEnvelopeBuffs();
    }

    public double getDouble(final String key, double defaultValue) {
        if (!this.values.containsKey(key)) {
            return defaultValue;
        }
        Object doubleValue = this.values.get(key);
        if (!(doubleValue instanceof Double)) {
            return defaultValue;
        }
        return (double) doubleValue;
    }

    public int getInt(final String key, int defaultValue) {
        if (!this.values.containsKey(key)) {
            return defaultValue;
        }
        Object intValue = this.values.get(key);
        // An Integer or Long value fails this check and yields the default; only Double is
        // accepted, and 85.9 becomes 85.
        if (!(intValue instanceof Double)) {
            return defaultValue;
        }
        return ((Double) intValue).intValue();
    }

    @Deprecated
    public int getP1() {
        return getInt("P1", 85);
    }

    @Deprecated
    public int getP2() {
        return getInt("P2", 15);
    }

    @Deprecated
    public int getP3() {
        return getInt("P3", 5);
    }

    public String getString(final String key, final String defaultValue) {
        if (!this.values.containsKey(key)) {
            return defaultValue;
        }
        Object stringValue = this.values.get(key);
        if (!(stringValue instanceof String)) {
            return defaultValue;
        }
        return (String) stringValue;
    }

    public boolean isRe() {
        // True only when "switch" is stored as a Double whose integer part is 1, such as 1.0 or
        // 1.7.
        return getInt("switch", 0) == 1;
    }

    @Override
    public String toString() {
        return "RedEnvelopeConfig{" + this.getAll() + '}';
    }
}
