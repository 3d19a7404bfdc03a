// Stand-in for com.danikula.videocache.HttpProxyCacheServer. Rather than a local proxy it downloads each
// URL once, on a background thread, into the app's cache dir; getProxyUrl answers the cached file's
// file:// URL once the copy is complete, and the remote URL until then.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";

    private final File mCacheDir;
    private final Set<String> mLoading = new HashSet<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public HttpProxyCacheServer(Context context) {
        mCacheDir = new File(context.getCacheDir(), "video-cache");
    }

    /**
     * No local proxy runs here, unlike the library; after a failed download the URL leaves
     * mLoading, so the next call starts a new download.
     */
    public synchronized String getProxyUrl(final String url) {
        final File cached = cacheFile(url);
        if (cached.exists()) {
            return Uri.fromFile(cached).toString();
        }
        if (mLoading.add(url)) {
            mExecutor.execute(() -> {
                download(url, cached);
                synchronized (HttpProxyCacheServer.this) {
                    mLoading.remove(url);
                }
            });
        }
        return url;
    }

    private void download(String url, File cached) {
        File partial = new File(cached.getPath() + ".download");
        HttpURLConnection connection = null;
        try {
            mCacheDir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (!partial.renameTo(cached)) {
                throw new IOException("Cannot move " + partial + " to " + cached);
            }
        } catch (IOException e) {
            Log.e(TAG, "Caching " + url + " failed", e);
            partial.delete();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Files are named by the SHA-1 of the URL, where the library's default name generator uses
     * MD5; nothing here ever evicts a file, while the library caps the cache size.
     */
    private File cacheFile(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return new File(mCacheDir, sha1Hex(url) + (dot < 0 ? "" : path.substring(dot)));
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
