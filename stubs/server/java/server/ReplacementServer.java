package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.HttpsURLConnection;

/**
 * The replacement of the app's servers (see DESIGN.md): a JDK HTTP server on the loopback address, at a port
 * the OS picks, that does the real work of the services the code talks to. Each service registers its
 * contexts here; state lives in memory, seeded from stubs/server/data.
 */
public final class ReplacementServer {

    private final HttpServer mHttp;
    private final TlsServer mTls;
    private WeblabService mWeblab;
    private MetricsUploadService mMetricsUpload;
    private ContentApi mContent;

    private ReplacementServer() throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mTls = new TlsServer();
    }

    /** Starts the server and every service it replaces. */
    public static ReplacementServer start() throws IOException {
        ReplacementServer server = new ReplacementServer();
        server.mHttp.createContext("/auth/", new AuthServerHandler());
        server.mContent = ContentApi.register(server.mHttp);
        server.mHttp.start();
        server.mWeblab = new WeblabService(server.mTls);
        server.mMetricsUpload = new MetricsUploadService(server.mTls);
        server.mTls.start();
        return server;
    }

    /** The plain-HTTP base, "http://127.0.0.1:&lt;port&gt;", without a trailing slash. */
    public String httpUrl() {
        return "http://" + mHttp.getAddress().getAddress().getHostAddress() + ":" + mHttp.getAddress().getPort();
    }

    /** Puts a story (JSON in the form of data/content/stories.json) in the content API's catalogue. */
    public void addStory(String json) {
        mContent.addStory(JsonParser.parseString(json).getAsJsonObject());
    }

    /** Makes the content API answer an endpoint ("GET /v2/settings") with that HTTP error status, or as usual again with 0 (tests only). */
    public void failWith(String endpoint, int status) {
        mContent.failWith(endpoint, status);
    }

    /** The TLS server's "127.0.0.1:&lt;port&gt;" (weblab service and metrics upload). */
    public String tlsAuthority() {
        return mTls.authority();
    }

    /** Makes https connections of this JVM trust the replacement's certificate. */
    public void trustTls() throws IOException {
        HttpsURLConnection.setDefaultSSLSocketFactory(TlsServer.clientContext().getSocketFactory());
    }

    /** Trusts the TLS server and points the weblab client and the metrics upload at it. */
    public void pointWeblabAndMetricsHere() throws IOException {
        trustTls();
        System.setProperty("com.amazon.weblab.mobile.host", tlsAuthority());
        System.setProperty("com.amazon.mls.upload.host", tlsAuthority());
    }

    public WeblabService weblab() {
        return mWeblab;
    }

    public MetricsUploadService metricsUpload() {
        return mMetricsUpload;
    }

    /** What the content API holds of an account's push notifications ("notificationSetting", "notificationToken", ...), or null. */
    public JsonObject coppaNotification(String amazonDirectedId) {
        return mContent.coppaSettings(amazonDirectedId);
    }

    public void stop() {
        mHttp.stop(0);
        mTls.stop();
    }
}
