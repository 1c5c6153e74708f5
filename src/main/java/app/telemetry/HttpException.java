/*
 * Exception that carries a status code, with the server's error body for an error answer or a
 * cause for a failure.
 */
package app.telemetry;

/**
 * A failed request with its status code and, for an HTTP error, the server's error body.
 */
public class HttpException extends Exception {
    private final int code;
    private final String errorBody;

    public HttpException(String message, int code) {
        // The cast to String picks the errorBody constructor; a bare null would match both
        // three-argument constructors.
        this(message, (String) null, code);
    }

    public HttpException(String message, String errorBody, int code) {
        super(message);
        this.errorBody = errorBody;
        this.code = code;
    }

    public HttpException(String message, Throwable cause, int code) {
        super(message, cause);
        this.errorBody = null;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
