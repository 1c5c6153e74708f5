// Part of the server stand-ins: keeps what a stand-in server received, for runs to show and tests
// to check.
package stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.RecordedRequest;

public class Recorder {
    public final List<String> received = new CopyOnWriteArrayList<>();

    protected void record(RecordedRequest request) {
        String body = request.getBody().readUtf8();
        received.add(request.getMethod() + " " + request.getPath() + (body.isEmpty() ? "" : " " + body));
    }

    /** The received requests whose path starts with the given one. */
    public List<String> matching(String pathPrefix) {
        List<String> found = new CopyOnWriteArrayList<>();
        for (String line : received) {
            if (line.substring(line.indexOf(' ') + 1).startsWith(pathPrefix)) {
                found.add(line);
            }
        }
        return found;
    }
}
