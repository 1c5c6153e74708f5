package io.privonor.sdk.internal;

final class StringValidator {
    /**
     * A value is valid when it has text other than white space and the word "null".
     */
    static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty() && !"null".equals(value);
    }
}
