/*
 * Stream and connection helpers for HttpClient: closing without throwing, reading a stream into a
 * string, and applying a request's headers and body to a connection before it connects.
 */
package app.telemetry;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

final class HttpUtils {
    static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e("TelemetryNetwork", "Unable to close the stream", e);
            }
        }
    }

    /**
     * Returns an empty string for a null stream, such as a missing error stream. Lines are joined
     * with no separator, so "a\nb" reads as "ab", and bytes are decoded with the platform default
     * charset. Both the reader and the stream are closed even when reading fails.
     */
    static String readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        } else {
            BufferedReader reader = null;

            String result;
            try {
                StringBuilder stringBuilder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                result = stringBuilder.toString();
            } finally {
                closeQuietly(reader);
                closeQuietly(inputStream);
            }

            return result;
        }
    }

    static void setHeaders(@NonNull HttpRequest httpRequest, HttpURLConnection conn) {
        for (Map.Entry<String, String> entry : httpRequest.headers.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }

    }

    static void writeBody(HttpRequest httpRequest, HttpURLConnection conn) throws IOException {
        // A null or empty body writes nothing, and the connection is not switched to output.
        if (!TextUtils.isEmpty(httpRequest.body)) {
            DataOutputStream writeStream = null;

            try {
                // This must come before getOutputStream, which throws on a connection not set for
                // output.
                conn.setDoOutput(true);
                // Compression follows the request's own header, looked up under the exact
                // lowercase key "content-encoding".
                if ("gzip".equals(httpRequest.headers.get("content-encoding"))) {
                    writeStream = new DataOutputStream(new GZIPOutputStream(conn.getOutputStream()));
                } else {
                    writeStream = new DataOutputStream(conn.getOutputStream());
                }

                writeStream.write(httpRequest.body.getBytes(StandardCharsets.UTF_8));
                writeStream.flush();
            } finally {
                // Closing finishes the GZIP stream and writes its trailer; flush alone would leave
                // a compressed body incomplete.
                closeQuietly(writeStream);
            }

        }
    }
}
