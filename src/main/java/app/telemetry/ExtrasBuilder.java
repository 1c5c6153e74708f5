/*
 * Collects string key-value extras, turning every value into text and skipping entries that have
 * no key. toMap hands out a copy, so later puts leave maps already taken unchanged.
 */
package app.telemetry;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ExtrasBuilder {
    @NonNull
    private final HashMap<String, String> entries;

    public ExtrasBuilder() {
        this.entries = new HashMap<>();
    }

    final Map<String, String> toMap() {
        return new HashMap<>(this.entries);
    }

    public final ExtrasBuilder put(String key, Object value) {
        // Null or empty keys are dropped silently, and a null value is stored as the text "null",
        // so put("id", null) maps id to "null".
        if (!ReportUtils.isNullOrEmpty(key)) {
            this.entries.put(key, value != null ? String.valueOf(value) : "null");
        }

        return this;
    }

    public final ExtrasBuilder putAll(ExtrasBuilder other) {
        if (other != null && other.entries != null) {
            // Entries go through put, so this builder's key rules apply, and a key already present
            // here is overwritten by the value from other.
            for (Map.Entry<String, String> entry : other.entries.entrySet()) {
                this.put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public ExtrasBuilder(Map<String, Object> map) {
        this();
        if (map != null) {
            Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
                this.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * original must be non-null; its entries are copied, so the two builders can change
     * independently afterwards.
     */
    public ExtrasBuilder(ExtrasBuilder original) {
        this();
        this.entries.putAll(original.entries);
    }
}
