/*
 * Sends the HTTP requests described by HttpRequest over HTTPS and turns every outcome into an
 * HttpResponse instead of an exception. openConnection builds the URL with encoded query
 * parameters and sets the timeouts. execute and download then apply headers and body through
 * HttpUtils, connect, and read either the body or the error stream. executeAsync runs execute on
 * TaskExecutor and forwards the result to a RequestCallback; local failures come back as status
 * 702 from execute and 701 from download.
 */
package app.telemetry;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public final class HttpClient {
    /**
     * A 2xx response is returned with its body and no error; any other status is returned with the
     * error-stream text wrapped in an HttpException. Any exception along the way becomes a 702
     * response, so callers check the response instead of catching.
     */
    public static HttpResponse execute(HttpRequest httpRequest) throws IOException {
        HttpsURLConnection urlConnection = null;

        try {
            try {
                URLConnection connection = openConnection(httpRequest);
                // A plain http URL yields a connection that is not HttpsURLConnection, so it
                // reaches the IllegalStateException and ends as a 702 response.
                if (connection instanceof HttpsURLConnection) {
                    HttpsURLConnection conn = (HttpsURLConnection) connection;
                    // The connection is stored before it is configured, so the finally block
                    // disconnects it even when a later step throws.
                    urlConnection = conn;
                    conn.setRequestMethod(httpRequest.method);
                    // Headers must be set before writeBody, because getting the output stream
                    // connects, and setting request properties after that throws.
                    HttpUtils.setHeaders(httpRequest, conn);
                    HttpUtils.writeBody(httpRequest, conn);
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    // For example, 204 counts as success and its body is read, while 304 or 404
                    // take the error branch.
                    if (responseCode >= 200 && responseCode < 300) {
                        String responseBody = readResponse(conn);
                        return new HttpResponse(responseCode, responseBody, null);
                    } else {
                        // getErrorStream can return null; readStream turns that into an empty
                        // string.
                        String errorBody = HttpUtils.readStream(conn.getErrorStream());
                        return new HttpResponse(
                                responseCode,
                                null,
                                new HttpException("Http Error", errorBody, responseCode));
                    }
                } else {
                    throw new IllegalStateException("Only Https connection allowed or set allowHttp in the HttpRequest");
                }
            } catch (Exception exception) {
                // This also catches the HttpException with code 700 from openConnection, so a URL
                // that doesn't start with "http" comes back as 702 here.
                return new HttpResponse(
                        702,
                        null,
                        new HttpException("HTTP request failed", exception, 702));
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static String readResponse(HttpURLConnection urlConnection) throws IOException {
        String response;
        // Only a response labelled gzip is decompressed; any other encoding is read as it arrives.
        if ("gzip".equals(urlConnection.getContentEncoding())) {
            response = HttpUtils.readStream(new GZIPInputStream(urlConnection.getInputStream()));
        } else {
            response = HttpUtils.readStream(urlConnection.getInputStream());
        }
        return response;
    }

    private static URLConnection openConnection(HttpRequest httpRequest) throws IOException, HttpException {
        if (!httpRequest.url.startsWith("http")) {
            String message = StringBuilders.startBuilder("There is no HOST for the provided url: ")
                .append(httpRequest.url)
                .toString();
            throw new HttpException(message, 700);
        } else {
            StringBuilder url = new StringBuilder();
            url.append(httpRequest.url);
            boolean isFirstParam = true;
            // isFirstParam becomes false only when there is at least one parameter, and that
            // decides whether a query string is built at all.
            if (httpRequest.params != null && !httpRequest.params.isEmpty()) {
                isFirstParam = false;
            }

            if (!isFirstParam) {
                int i = 0;

                for (Iterator iterator = httpRequest.params.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, String> param = (Map.Entry) iterator.next();

                    try {
                        if (i == 0) {
                            url.append("?");
                        } else {
                            url.append("&");
                        }

                        // Only the value is URL-encoded, with a space becoming "+"; the key is
                        // inserted as it is.
                        url.append(String.format("%s=%s", param.getKey(), URLEncoder.encode(param.getValue(), "UTF-8")));
                        ++i;
                    } catch (UnsupportedEncodingException e) {
                        Log.e("TelemetryNetwork", "Unable to encode params");
                    }
                }
            }

            URLConnection connection = new URL(url.toString()).openConnection();
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setDoInput(true);
            connection.setUseCaches(httpRequest.useCaches);
            return connection;
        }
    }

    /**
     * Runs execute as a background task and forwards its response to callback. A null callback is
     * allowed and simply drops the outcome. HTTP and network errors normally arrive through
     * onSuccess, inside the HttpResponse, because execute converts them.
     */
    public static void executeAsync(HttpRequest request, RequestCallback callback) {
        try {
            TaskExecutor.getInstance().submit(() -> executeInBackground(request), new ResultCallback<HttpResponse>() {
                @Override
                public void onSuccess(HttpResponse result) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onError(Exception error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            });
        } catch (Exception exception) {
            // If submit itself throws, the error is reported on the caller's thread before this
            // method returns.
            if (callback != null) {
                callback.onError(exception);
            }
        }
    }

    private static HttpResponse executeInBackground(HttpRequest httpRequest) throws Exception {
        return HttpClient.execute(httpRequest);
    }

    /**
     * Streams the response body into destinationDir/fileName, reporting progress, and returns a
     * 200 response with no body on success. Any exception, including a plain http connection
     * failing the HttpsURLConnection cast, becomes status 701.
     */
    public static HttpResponse download(HttpRequest httpRequest, String destinationDir, String fileName, @Nullable ProgressListener progressListener) throws IOException {
        HttpsURLConnection urlConnection = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        HttpResponse response;
        try {
            urlConnection = (HttpsURLConnection) openConnection(httpRequest);
            HttpUtils.setHeaders(httpRequest, urlConnection);
            // Replaces the 60-second connect timeout set by openConnection with 1 second.
            urlConnection.setConnectTimeout(1000);
            HttpUtils.writeBody(httpRequest, urlConnection);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            // Only exactly 200 is accepted here, unlike the 2xx range in execute; the finally
            // block still closes the connection on this early return.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return new HttpResponse(responseCode, null, new HttpException("Http Error", HttpUtils.readStream(urlConnection.getErrorStream()), responseCode));
            }

            File file = new File(destinationDir);
            if (!file.exists()) {
                // The result of mkdirs isn't checked; if the directory can't be created, the
                // FileOutputStream constructor throws and the call returns 701.
                file.mkdirs();
            }

            File outputFile = new File(file, fileName);
            // An existing file with this name is truncated and overwritten.
            fileOutputStream = new FileOutputStream(outputFile);
            inputStream = urlConnection.getInputStream();
            byte[] buffer = new byte[32768];
            int totalBytesRead = 0;
            // This is -1 when the server sends no Content-Length, so listeners receive an unknown
            // total.
            int contentLength = urlConnection.getContentLength();

            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
                if (progressListener != null) {
                    // Called after each read with the running total; for example, a 70000-byte
                    // body read in full buffers reports 32768, 65536 and then 70000.
                    progressListener.onProgress(totalBytesRead, contentLength);
                }
            }

            // The final call reports contentLength out of contentLength, which is -1 of -1 when
            // the length is unknown; it is skipped for an empty body.
            if (progressListener != null && totalBytesRead > 0) {
                progressListener.onProgress(contentLength, contentLength);
            }

            fileOutputStream.flush();
            response = new HttpResponse(responseCode, null, null);
        } catch (Exception e) {
            // This returns straight from the catch, so response is assigned only on the success
            // path.
            return new HttpResponse(701, null, new HttpException("Unable To Download a request", e, 701));
        } finally {
            HttpUtils.closeQuietly(inputStream);
            HttpUtils.closeQuietly(fileOutputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }

        return response;
    }
}
