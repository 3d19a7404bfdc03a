package server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * The metrics upload endpoint: POST /1/events/&lt;source group&gt; with a gzipped JSON document.
 * It keeps each document received and answers 200, or the status a test sets.
 */
public final class MetricsUploadService {
    private final List<String> mDocuments = Collections.synchronizedList(new ArrayList<>());
    private volatile int mStatus = 200;

    MetricsUploadService(TlsServer server) {
        server.route("/1/events/", this::upload);
    }

    /** Answers every upload with this status; only 200 keeps the document. */
    public void setStatus(int status) {
        mStatus = status;
    }

    /** The documents received with 200, unzipped. */
    public List<String> documents() {
        synchronized (mDocuments) {
            return new ArrayList<>(mDocuments);
        }
    }

    private TlsServer.Response upload(TlsServer.Request request) throws IOException {
        if (!"POST".equals(request.method)) {
            return new TlsServer.Response(405, null);
        }
        int status = mStatus;
        if (status == 200) {
            InputStream in = new ByteArrayInputStream(request.body);
            if ("gzip".equals(request.headers.get("content-encoding"))) {
                in = new GZIPInputStream(in);
            }
            mDocuments.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return new TlsServer.Response(status, null);
    }
}
