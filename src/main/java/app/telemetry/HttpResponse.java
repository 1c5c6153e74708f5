/*
 * Holder of one request's outcome; isSuccessful depends on exception alone, not on statusCode.
 */
package app.telemetry;

/**
 * The outcome of a request: the status, the body of a 2xx answer, or the failure.
 */
public final class HttpResponse {
    public final int statusCode;
    public final String body;
    public final HttpException exception;

    public HttpResponse(int statusCode, String body, HttpException exception) {
        this.statusCode = statusCode;
        this.body = body;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }
}
