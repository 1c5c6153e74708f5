/*
 * Creates a StringBuilder that already holds base, ready for chained appends; a null base appends
 * "null".
 */
package app.telemetry;

public final class StringBuilders {
    public static StringBuilder startBuilder(String base) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        return sb;
    }
}
