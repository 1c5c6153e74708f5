/*
 * Builds debug metadata as JSON: an "sdk_info" object that names the "android" SDK and gives the
 * major, minor and patch numbers from SdkVersion, and an "images" array that holds one fixed
 * proguard entry.
 */
package app.telemetry;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DebugMetaJson implements JsonObjectProvider {
    @NotNull
    private final SdkVersion sdkVersion = new SdkVersion();

    @Override
    @NotNull
    public final JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("sdk_info", ((new JSONObject()).put("sdk_name", "android").put("version_major", this.sdkVersion.getMajor()).put("version_minor", this.sdkVersion.getMinor()).put("version_patchlevel", this.sdkVersion.getPatch())));

        JSONArray images = new JSONArray();
        // The uuid is a constant, so every report built here carries the same image id.
        JSONObject proguardImage = new JSONObject().put("uuid", "d6a6e4eb-58a6-4b7f-b632-0d6bb8a1a1c0").put("type", "proguard");
        images.put(proguardImage);

        root.put("images", images);
        return root;
    }
}
