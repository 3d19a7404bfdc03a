/*
 * Tests the read-along audio in two parts: AudioCache downloading from a raw loopback socket
 * server, and PollyAudioController's init, destroy and re-init cycle with Robolectric's
 * ShadowMediaPlayer. load() turns the cache's callbacks into one value and waits for it with
 * AppDriver.settle. The download test makes the first response break off partway, so the cache's
 * second attempt must fetch the file again instead of reusing the partial bytes.
 */
package com.amazon.edu.dialog.audio;

import static com.amazon.edu.dialog.AppDriver.app;
import static com.amazon.edu.dialog.AppDriver.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** The read-along audio: its download cache and the speech-mark player's controller. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /** Downloads the url through the cache; answers the downloaded file, or the error the cache reported. */
    private static Object load(AudioCache cache, String url) throws InterruptedException {
        // Holds either the downloaded File or an error string; the first callback that sets it
        // ends the wait.
        final AtomicReference<Object> outcome = new AtomicReference<>();
        cache.loadAudio(url, new AudioCache.AudioLoadedCallback() {
            @Override public void onAudioDownloaded(String filePath, String url) { outcome.set(new File(filePath)); }
            @Override public void onError(String errorMessage) { outcome.set("error: " + errorMessage); }
            @Override public void onNetworkError() { outcome.set("network error"); }
        });
        settle(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void aDownloadCutOffMidwayIsFetchedWholeNextTime() throws Exception {
        // 4096 zero bytes; only the length is checked, not the content.
        final byte[] wav = new byte[4096];
        // a server on loopback whose first answer breaks off after 100 bytes, and whose second is whole
        try (final ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // Serves exactly two connections, one per load call.
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = server.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                        // Reads and discards the request line and headers, up to the empty line
                        // that ends them.
                        while (!request.readLine().isEmpty()) {
                        }
                        OutputStream out = socket.getOutputStream();
                        // First answer: a chunked response announcing one chunk of 4096 bytes (hex
                        // 1000) but sending only 100 before the socket closes. Second answer:
                        // Content-Length 4096 with the whole body.
                        out.write((i == 0 ? "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(wav.length) + "\r\n"
                                : "HTTP/1.1 200 OK\r\nContent-Length: " + wav.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.write(wav, 0, i == 0 ? 100 : wav.length);
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/static/audio/polly/t-kite-1.wav";
            AudioCache cache = new AudioCache(app());

            // The truncated download must end in onError, not in a file or a network error.
            assertTrue(String.valueOf(load(cache, url)).startsWith("error: "));
            Object again = load(cache, url);
            assertTrue(String.valueOf(again), again instanceof File);
            // The second download must be complete, so nothing from the cut-off attempt may be
            // kept and served.
            assertEquals(wav.length, ((File) again).length());
        }
    }

    @Test
    public void pollyControllerDestroyedReleasesItsPlayerAndCanStartAgain() throws Exception {
        // Destroying after init must drop both the initialized flag and the player.
        PollyAudioController polly = new PollyAudioController();
        polly.init(app(), Locale.US);
        polly.destroy();
        assertFalse(polly.isInitialized());
        assertEquals(null, polly.getSpeechMarkEnabledMediaPlayer());

        polly.init(app(), Locale.US);
        String word = app().getFilesDir().getPath() + "/words-dragon.wav";
        // ShadowMediaPlayer needs media info registered for a data source before it can play it;
        // here the file has a 500 ms duration and no preparation delay, and it need not exist on
        // disk.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(word), new ShadowMediaPlayer.MediaInfo(500, 0));
        // speak must have created a new player after the re-init and started it.
        polly.speak(word);
        assertTrue(polly.getSpeechMarkEnabledMediaPlayer().isPlaying());
    }
}
