/*
 * Plain holder of one request's URL, method, headers, query parameters, body and cache flag.
 */
package app.telemetry;

import java.util.HashMap;
import java.util.Map;

/**
 * One request for HttpClient: a body makes it a POST, no body a GET.
 */
public final class HttpRequest {
    public final String url;
    public String method;
    public final Map<String, String> headers;
    public final Map<String, String> params;
    public final String body;
    public boolean useCaches;

    public HttpRequest(String url, Map<String, String> headers, Map<String, String> params, String body) {
        this.url = url;
        // Null headers become an empty map, so callers can add headers without a null check;
        // params is kept as given and may be null.
        this.headers = headers != null ? headers : new HashMap<>();
        this.params = params;
        this.body = body;
        // An empty body counts as none: "" gives GET. The field stays assignable, so a caller can
        // override the method.
        this.method = body == null || body.isEmpty() ? "GET" : "POST";
    }
}
