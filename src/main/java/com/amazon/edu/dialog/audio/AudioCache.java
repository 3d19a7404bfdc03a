/*
 * Turns an audio URL into a file in the app's private files directory and reports the result
 * through a callback that may be null. loadAudio builds a file name from the last two URL path
 * segments. If that file already exists, it calls back at once on the caller's thread. Otherwise
 * AudioDownloadTask streams the response body into the file on a worker thread and calls back from
 * there. A failed or cancelled download deletes the file it opened, so a later loadAudio does not
 * treat a partial file as cached.
 */
package com.amazon.edu.dialog.audio;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AudioCache {

    private final Context mContext;

    public interface AudioLoadedCallback {
        void onAudioDownloaded(String filePath, String url);

        void onError(String errorMessage);

        void onNetworkError();
    }

    public AudioCache(Context context) {
        mContext = context;
    }

    public void loadAudio(String url, @Nullable AudioLoadedCallback callback) {
        if (url == null) {
            if (callback != null) callback.onError("Null url");
            return;
        }
        String fileName = urlToFilename(url);
        String filePath = filenameToPath(fileName);

        // A file that exists counts as fully cached, so the callback gets its full path without
        // any network access.
        if (filenameToFile(fileName).exists()) {
            if (callback != null) callback.onAudioDownloaded(filenameToPath(fileName), url);
        } else {
            // doInBackground reads these by position: URL first, then the bare file name for
            // openFileOutput, then the full path handed to the callback.
            new AudioDownloadTask(callback).execute(url, fileName, filePath);
        }
    }

    /**
     * AsyncTask for downloading audio file and writing to File
     */
    private class AudioDownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * This can be null, so every callback call below is guarded.
         */
        final AudioLoadedCallback mCallback;

        AudioDownloadTask(AudioLoadedCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream inputStream = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            String sUrl = params[0];
            String fName = params[1];
            String fPath = params[2];
            try {
                URL url = new URL(sUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Any status other than 200 ends the task before a file is opened, so there is
                // nothing to delete.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (mCallback != null)
                        mCallback.onError("Server issue - " + connection.getResponseCode() + ": " + connection.getResponseMessage());
                    connection.disconnect();
                    return connection.getResponseCode() + ": " + connection.getResponseMessage();
                }
                // This is -1 when the server sends no length, and then no progress is published;
                // for example, 16384 of 32768 bytes publishes 50.
                int fileLength = connection.getContentLength();
                inputStream = connection.getInputStream();
                output = mContext.openFileOutput(fName, Context.MODE_PRIVATE);

                byte data[] = new byte[4096 * 8];
                long total = 0;
                int count;
                while ((count = inputStream.read(data, 0, data.length)) != -1) {
                    // Cancellation is checked only between reads, and the partial file is removed
                    // so it cannot pass the exists() check later.
                    if (isCancelled()) {
                        inputStream.close();
                        output.close();
                        connection.disconnect();
                        mContext.deleteFile(fName);
                        if (mCallback != null) mCallback.onError("Request cancelled by user");
                        return null;
                    }
                    total += count;
                    output.write(data, 0, count);
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                }
                Log.i("AudioDownloadTask", "Wrote " + total + " bytes for file " + fName);
                // This runs on the AsyncTask worker thread, not the main thread.
                if (mCallback != null) mCallback.onAudioDownloaded(fPath, sUrl);
            } catch (Exception e) {
                // A non-null stream means the file was created, so the partial file is removed.
                if (output != null) mContext.deleteFile(fName);
                if (mCallback != null) mCallback.onError(e.getMessage());
                return e.getMessage();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

    }

    private String urlToFilename(String url) {
        String[] parsedUrl = url.split("/");
        int len = parsedUrl.length;
        String retVal;
        try {
            retVal = parsedUrl[len - 2] + "-" + parsedUrl[len - 1];
        } catch (ArrayIndexOutOfBoundsException e) {
            retVal = null;
        }
        return retVal;
    }

    /**
     * Translates an audio file name to the File in the app's files directory
     *
     * @param filename name of file to convert to path
     * @return a File of the file with the supplied name
     */
    private File filenameToFile(String filename) {
        // This gives the same location as filenameToPath, so the exists() check and the reported
        // path agree.
        return new File(mContext.getFilesDir().getPath() + "/" + filename);
    }

    /**
     * Translates an audio file name to the file path in the app's files directory
     *
     * @param filename name of file to convert to path
     * @return a String of the file path of the file with the supplied name
     */
    private String filenameToPath(String filename) {
        return mContext.getFilesDir().getPath() + "/" + filename;
    }
}
