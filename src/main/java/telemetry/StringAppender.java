package telemetry;

/**
 * Appends each part to the builder, in order, and returns the text.
 */
public final class StringAppender {
    public static String build(StringBuilder builder, Object... parts) {
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
