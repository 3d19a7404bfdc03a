package com.amazon.mls.file.upload;

import android.util.Log;

import com.amazon.mls.file.ConnectionDecorator;
import com.amazon.mls.file.errors.ClientSideException;
import com.amazon.mls.file.errors.ServerSideException;
import com.amazon.mls.file.utility.SafeStreamCloser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 *
 * A class that implements file uploading logic against a specified http(s) endpoint
 *
 */
public final class FileUploader {

    private static final String TAG = FileUploader.class.getSimpleName();
    private static final int HTTP_TOO_MANY_REQUESTS = 429;
    private ConnectionDecorator connectionDecorator;
    private URL endpointUrl;

    /**
     * Will try to upload a file to a specified endpoint
     * @param file {@link File} to be uploaded
     * @return whether the call was successful or not
     * @throws ClientSideException in case the file doesn't exist
     * @throws ServerSideException if an error occurred during file uploading
     */
    public boolean uploadFile(File file) throws ClientSideException, ServerSideException {
        // The existence check runs before any connection is opened, so a missing file reaches the
        // caller as ClientSideException instead of being swallowed below as an IOException that
        // only returns false.
        if (!file.exists()) {
            throw new ClientSideException(
                    String.format(Locale.US, "The file doesn't exist! Path: %s",
                            file.getAbsolutePath()));
        }

        // MalformedURLException is a subclass of IOException, so it has to be caught first to get
        // its own log level. ClientSideException and ServerSideException pass straight through;
        // only transport IOExceptions turn into a false result.
        try {
            uploadFileToURL(file, endpointUrl);
            return true;
        } catch (MalformedURLException e) {
            Log.wtf(TAG, "Can't upload files because the url is malformed!", e);
        } catch (IOException e) {
            Log.d(TAG, "Exception caught during file upload!", e);
        }
        return false;
    }

    /**
     * Only reachable through Builder.build(), which guarantees both fields are non-null.
     */
    private FileUploader(Builder builder) {
        connectionDecorator = builder.connectionDecorator;
        endpointUrl = builder.endpointUrl;
    }

    private void uploadFileToURL(File file, URL url) throws IOException,
                                             ClientSideException, ServerSideException {
        HttpURLConnection urlConnection = null;
        int responseCode;
        OutputStream outputStream = null;

        try {
            // The cast requires an http or https endpoint; a URL with any other scheme would fail
            // here with ClassCastException.
            urlConnection = (HttpURLConnection) (url.openConnection());
            // The decorator receives the file length and runs before getOutputStream(), because
            // HttpURLConnection headers can only be set before the request starts.
            connectionDecorator.decorateConnection(urlConnection, file.length());
            outputStream = urlConnection.getOutputStream();
            writeBuffered(file, outputStream);
            // Called only after the whole body is written; this sends the request and blocks until
            // the server answers.
            responseCode = urlConnection.getResponseCode();
        } finally {
            // The response code is checked only when the try block finished normally; on any
            // exception the streams are closed and the connection is released before the exception
            // propagates.
            SafeStreamCloser.close(outputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // 5xx and 429 are treated as retryable server-side rejections. Any other 4xx is a
        // client-side error, and its message does not ask for a retry.
        if (responseCode >= 500 || responseCode == HTTP_TOO_MANY_REQUESTS) {
            throw new ServerSideException(
                    String.format(Locale.US, "Request was rejected by backend service "
                            + "with HTTP code %d for file %s. Retry later", responseCode,
                            file.getAbsolutePath()));
        } else if (responseCode >= 400) {
            throw new ClientSideException(
                    String.format(Locale.US, "The request was rejected by the backend service "
                            + "for file %s", file.getAbsolutePath()));
        } else if (responseCode != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, String.format(Locale.US,
                    "Unexpected message code received from the server %d", responseCode));
            throw new ServerSideException(
                    String.format(Locale.US, "Unexpected response code received from the"
                            + " server %d for file %s. Retry later",
                            responseCode, file.getAbsolutePath()));
        }

        Log.i(TAG, "Received HTTP_OK when uploading file");
    }

    private void writeBuffered(File from, OutputStream to) throws IOException {
        // The file is copied in 8192-byte chunks, so memory use does not grow with the file size.
        byte[] buffer = new byte[8192];
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            in = new BufferedInputStream(new FileInputStream(from));
            out = new BufferedOutputStream(to);
            int read;

            // read() returns -1 at end of file, which ends the loop; an empty file writes no
            // bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

        } finally {
            // out is closed first so its remaining buffered bytes are flushed into the connection
            // stream, and closing it also closes `to`.
            SafeStreamCloser.close(out);
            SafeStreamCloser.close(in);
        }
    }

    /** Default Builder for {@link FileUploader} */
    public static class Builder {

        private URL endpointUrl;
        private ConnectionDecorator connectionDecorator;

        /**
         * Builds a {@link FileUploader} instance
         * @return a {@link FileUploader} instance
         */
        public FileUploader build() {
            // Both endpoint and decorator are required, so a missing setter call fails here rather
            // than at upload time.
            if (this.endpointUrl == null) {
                throw new IllegalArgumentException("Can't build a FileUploader "
                        + "with a null EndpointUrl!");
            } else if (this.connectionDecorator == null) {
                throw new IllegalArgumentException("Can't build a FileUploader "
                        + "with a null ConnectionDecorator!");
            }
            return new FileUploader(this);
        }

        /**
         * Allows you to specify what the endpoint for uploading files will be
         * @param endpointUrl a {@link URL} that specifies what the endpoint for the uploads is
         * @return the same {@code Builder} instance, for fluent set calls
         */
        public Builder withEndpointUrl(URL endpointUrl) {
            this.endpointUrl = endpointUrl;
            return this;
        }

        /**
         * Allows you to specify a {@link ConnectionDecorator} that will be
         * applied to the connection. This can be used to specify signing algorithms
         * for making sure your files are authentically uploaded, mime types, etc.
         * @param connectionDecorator {@link ConnectionDecorator} that will be used to decorate
         * the connection
         * @return the same {@code Builder} instance, for fluent set calls
         */
        public Builder withConnectionDecorator(ConnectionDecorator connectionDecorator) {
            this.connectionDecorator = connectionDecorator;
            return this;
        }

    }
}
