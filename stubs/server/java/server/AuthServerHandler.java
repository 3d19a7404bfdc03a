package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The authentication server's replacement (com.amazon.identity, host setting com.amazon.identity.auth.host):
 * POST /auth/deregister deregisters the device whose credentials the request carries (headers
 * x-amzn-identity-directed-id and Authorization: Bearer). Its answers are the XML the SDK's parsers read:
 * 200 with an empty response on success; 401 without credentials; once a device is deregistered its
 * credentials are no longer known, which the server reports as a hidden authentication error
 * (500, Errors/Error/Code DEVICE_MASTER_SERVICE_ERROR).
 */
final class AuthServerHandler implements HttpHandler {
    private final Set<String> mDeregistered = ConcurrentHashMap.newKeySet();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String directedId = exchange.getRequestHeaders().getFirst("x-amzn-identity-directed-id");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"/auth/deregister".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "text/plain", "no such endpoint");
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only");
        } else if (directedId == null || authorization == null || !authorization.startsWith("Bearer ")) {
            send(exchange, 401, "text/plain", "no credentials");
        } else if (!mDeregistered.add(directedId)) {
            send(exchange, 500, "text/xml", "<Errors><Error><Code>DEVICE_MASTER_SERVICE_ERROR</Code>"
                    + "<Message>device not registered</Message></Error></Errors>");
        } else {
            send(exchange, 200, "text/xml", "<response><deregister_device/></response>");
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
