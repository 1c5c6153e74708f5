// Stand-in TLS for the servers that tests and runs start on this machine: one certificate for
// this machine's names, which app.telemetry.HttpClient (HttpsURLConnection) is made to trust.
package stubs;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class LocalTls {
    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .addSubjectAlternativeName("prod.telemetry.example")
            .build();

    /** An HTTPS server, not yet started, whose certificate the JVM's HTTPS clients trust. */
    public static MockWebServer httpsServer() {
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), false);
        // This replaces the JVM-wide default, so HTTPS clients trust only this certificate and not
        // the usual authorities.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(CERTIFICATE.certificate()).build().sslSocketFactory());
        return server;
    }
}
