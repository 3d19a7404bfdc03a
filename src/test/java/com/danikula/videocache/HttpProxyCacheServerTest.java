package com.danikula.videocache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpProxyCacheServerTest {

    @Test
    public void servesTheCachedCopyAfterOneDownload() throws Exception {
        byte[] video = "not really a video".getBytes("UTF-8");
        AtomicInteger downloads = new AtomicInteger();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/intro.mp4", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, video.length);
            exchange.getResponseBody().write(video);
            exchange.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/intro.mp4";
            HttpProxyCacheServer proxy = new HttpProxyCacheServer(RuntimeEnvironment.getApplication());

            String answer = proxy.getProxyUrl(url);
            for (int i = 0; i < 100 && answer.equals(url); i++) {
                Thread.sleep(50);
                answer = proxy.getProxyUrl(url);
            }
            assertTrue(answer.startsWith("file:"));
            assertEquals(answer, proxy.getProxyUrl(url));
            assertArrayEquals(video, Files.readAllBytes(new File(Uri.parse(answer).getPath()).toPath()));
            assertEquals(1, downloads.get());
        } finally {
            http.stop(0);
        }
    }
}
