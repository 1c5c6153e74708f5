/*
 * Implemented by report parts that serialize themselves as a JSON object, as ContextJsonProvider
 * and DebugMetaJson do.
 */
package app.telemetry;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonObjectProvider {
    @NonNull
    JSONObject toJson() throws JSONException;
}
