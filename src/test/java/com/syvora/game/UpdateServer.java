package com.syvora.game;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import mockwebserver3.SocketEffect;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * The update server https://updates.example for tests: serves the files that a test puts under
 * its root, over TLS on 127.0.0.1 port 443 (the hosts file points the name here), 404 for the
 * rest. The test JVM is made to trust its certificate.
 */
final class UpdateServer implements Closeable {
    private final File root;
    private final Set<String> slowPaths = new HashSet<>();
    private final Set<String> brokenPaths = new HashSet<>();
    private final MockWebServer server = new MockWebServer();

    UpdateServer(File root) throws IOException {
        this.root = root;
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("updates.example")
                .build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate())
                .build().sslSocketFactory());
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getUrl().encodedPath();
                File file = new File(root, path);
                if (!file.isFile()) return new MockResponse.Builder().code(404).build();
                try {
                    MockResponse.Builder response = new MockResponse.Builder().code(200)
                            .body(new Buffer().write(Files.readAllBytes(file.toPath())));
                    synchronized (slowPaths) {
                        if (slowPaths.contains(path)) {
                            response.throttleBody(4096, 100, TimeUnit.MILLISECONDS);
                        }
                        if (brokenPaths.contains(path)) {
                            byte[] bytes = Files.readAllBytes(file.toPath());
                            response.chunkedBody(new Buffer().write(bytes), 4096)
                                    .onResponseBody(new SocketEffect.CloseSocket());
                        }
                    }
                    return response.build();
                } catch (IOException error) {
                    return new MockResponse.Builder().code(500).build();
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** Serves bytes at a path such as /pck-lab/catalog/v1/index.json. */
    void put(String path, byte[] bytes) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** Serves the body at this path slowly, 4 KiB every 100 ms. */
    void slow(String path) {
        synchronized (slowPaths) {
            slowPaths.add(path);
        }
    }

    /** Drops the connection halfway through the body at this path. */
    void broken(String path) {
        synchronized (slowPaths) {
            brokenPaths.add(path);
        }
    }

    /** How many requests reached the server. */
    int requests() {
        return server.getRequestCount();
    }

    @Override
    public void close() {
        server.close();
    }
}
