package telemetry;

/**
 * The SDK's stored result codes ("m" in the preferences): 1 is allowed, 2 is fraud-blocked.
 */
public final class ResultCode {
    public static int of(int code) {
        return code;
    }
}
