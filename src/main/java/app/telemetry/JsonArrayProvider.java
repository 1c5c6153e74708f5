/*
 * Implemented by values that serialize themselves as a JSON array; the ReportUtils converters call
 * it while nesting.
 */
package app.telemetry;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;

public interface JsonArrayProvider {
    @NonNull
    JSONArray toJsonArray() throws JSONException;
}
