/*
 * Parses Build.VERSION.RELEASE into three ints once, when the object is built; the getters then
 * return the stored parts.
 */
package app.telemetry;

import android.os.Build;

/**
 * Major, minor and patch of the Android release the device runs: "14" gives 14.0.0, "8.1.0" 8.1.0.
 */
public final class SdkVersion {
    private final int[] parts = new int[3];

    public SdkVersion() {
        // String.valueOf turns a null release into "null", whose parse fails, leaving 0.0.0.
        String[] release = String.valueOf(Build.VERSION.RELEASE).split("\\.");
        for (int i = 0; i < parts.length && i < release.length; i++) {
            try {
                // Parsing stops at the first part that isn't a plain integer, and that part and
                // later ones stay 0: "8.1.0-rc" gives 8.1.0.
                parts[i] = Integer.parseInt(release[i]);
            } catch (NumberFormatException e) {
                break;
            }
        }
    }

    public int getMajor() {
        return parts[0];
    }

    public int getMinor() {
        return parts[1];
    }

    public int getPatch() {
        return parts[2];
    }
}
