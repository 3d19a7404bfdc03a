package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The replacement of the app's servers (see DESIGN.md): a JDK HTTP server on the loopback address, at a port
 * the OS picks, that does the real work of the services the code talks to. Each service registers its
 * contexts here; state lives in memory, seeded from stubs/server/data.
 */
public final class ReplacementServer {

    private final HttpServer mHttp;

    private ReplacementServer() throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }

    /** Starts the server and every service it replaces. */
    public static ReplacementServer start() throws IOException {
        ReplacementServer server = new ReplacementServer();
        ContentApi.register(server.mHttp);
        server.mHttp.start();
        return server;
    }

    /** The plain-HTTP base, "http://127.0.0.1:&lt;port&gt;", without a trailing slash. */
    public String httpUrl() {
        return "http://" + mHttp.getAddress().getAddress().getHostAddress() + ":" + mHttp.getAddress().getPort();
    }

    public void stop() {
        mHttp.stop(0);
    }
}
