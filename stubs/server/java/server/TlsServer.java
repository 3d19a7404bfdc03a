/*
 * Serves HTTPS on a loopback port the OS picks, and hands each accepted connection to a daemon
 * pool thread. That thread parses one request and passes it to a registered handler whose path
 * prefix matches, or answers 404, then writes the response and closes the socket. A request that
 * arrives before its route is registered gets 404.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A small HTTP/1.1 server over TLS on loopback, with the self-signed certificate in
 * stubs/server/data/replacement-tls.p12 (CN=localhost, SAN 127.0.0.1 and localhost). It is used
 * instead of the JDK's HttpsServer because that one rewrites header names ("Cache-control"),
 * while the weblab client looks "Cache-Control" and "Content-Type" up as spelt, and the JDK's
 * HttpURLConnection that Robolectric runs does not fold case the way Android's does.
 * One request per connection.
 */
public final class TlsServer {
    private static final File KEYSTORE = new File("stubs/server/data", "replacement-tls.p12");
    private static final char[] PASSWORD = "replacement".toCharArray();

    /** A request: path without the query, raw query (or null), header names in lower case. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final int targetLength;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String target, Map<String, String> headers, byte[] body) {
            int q = target.indexOf('?');
            this.method = method;
            this.path = q < 0 ? target : target.substring(0, q);
            this.query = q < 0 ? null : target.substring(q + 1);
            this.targetLength = target.length();
            this.headers = headers;
            this.body = body;
        }

        /** The decoded values of a query parameter, in order. */
        public List<String> params(String name) {
            List<String> values = new ArrayList<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && pair.substring(0, eq).equals(name)) {
                        values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            return values;
        }
    }

    /** A response; headers are sent as spelt here. */
    public static final class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        public Response(int status, byte[] body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body;
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    private final SSLServerSocket mSocket;
    private final Map<String, Handler> mRoutes = new ConcurrentHashMap<>();
    private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TlsServer");
        t.setDaemon(true);
        return t;
    });

    TlsServer() throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            mSocket = (SSLServerSocket) context.getServerSocketFactory()
                    .createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    /** A client context that trusts this server's certificate. */
    static SSLContext clientContext() throws IOException {
        try {
            KeyStore keys = keyStore();
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("replacement", keys.getCertificate(keys.aliases().nextElement()));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Requests whose path starts with the prefix go to the handler. */
    public void route(String pathPrefix, Handler handler) {
        mRoutes.put(pathPrefix, handler);
    }

    /** "127.0.0.1:&lt;port&gt;" */
    public String authority() {
        return mSocket.getInetAddress().getHostAddress() + ":" + mSocket.getLocalPort();
    }

    void start() {
        Thread acceptor = new Thread(() -> {
            while (!mSocket.isClosed()) {
                try {
                    Socket socket = mSocket.accept();
                    mPool.execute(() -> serve(socket));
                } catch (IOException | RejectedExecutionException e) {
                    // stopped
                }
            }
        }, "TlsServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void stop() {
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
        mPool.shutdownNow();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
            // The body is read only by Content-Length, so a chunked request body is not read here,
            // unlike an HTTP/1.1 server, which must accept one.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Request request = new Request(requestLine[0], requestLine[1], headers, body);
            Response response = new Response(404, null);
            for (Map.Entry<String, Handler> route : mRoutes.entrySet()) {
                if (request.path.startsWith(route.getKey())) {
                    response = route.getValue().handle(request);
                    break;
                }
            }
            write(s.getOutputStream(), response);
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent what this server does not read
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, Response response) throws IOException {
        // Every status is sent with the reason phrase "Status", not the standard phrase for that
        // code.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(" Status\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        if (response.status != 204) {
            head.append("Content-Length: ").append(response.body.length).append("\r\n");
        }
        // Each response closes the connection, so this server never keeps a connection alive as
        // HTTP/1.1 does by default.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body);
        out.flush();
    }
}
