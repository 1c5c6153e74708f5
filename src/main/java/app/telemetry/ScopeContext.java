/*
 * Holds one Logger's tags and extras behind this object's lock, so setters and getters from
 * different threads don't interleave. getTags returns a new map, so a report built later isn't
 * changed by tags set afterwards.
 */
package app.telemetry;

import java.util.HashMap;
import java.util.Map;

/**
 * The tags and extras that every report of one Logger carries.
 */
public final class ScopeContext {
    private final Map<String, String> tags = new HashMap<>();
    private ExtrasBuilder extras = new ExtrasBuilder();

    synchronized void setTag(String key, String value) {
        tags.put(key, value);
    }

    synchronized void setExtras(ExtrasBuilder extrasBuilder) {
        // Keeps a copy of the builder, so the caller's later changes don't leak in; null resets
        // the extras to empty.
        extras = extrasBuilder != null ? new ExtrasBuilder(extrasBuilder) : new ExtrasBuilder();
    }

    public synchronized Map<String, String> getTags() {
        return new HashMap<>(tags);
    }

    public synchronized Map<String, String> getExtras() {
        return extras.toMap();
    }
}
