/*
 * Copies incoming files into a disk-backed ring and later uploads them, deleting each file once it
 * has been sent or once the uploader reports a client-side failure. Access to the ring is guarded
 * by this object's lock: adding, taking the file list and deleting each hold it. The upload loop
 * between taking the list and deleting runs without it, so network calls never block addFile. The
 * Builder requires an endpoint URL, a connection decorator and a parent directory, and derives the
 * ring and the uploader from them.
 */
package com.amazon.mls.file;

import android.util.Log;

import com.amazon.mls.file.errors.ClientSideException;
import com.amazon.mls.file.errors.ServerSideException;
import com.amazon.mls.file.storage.FileRing;
import com.amazon.mls.file.storage.FileRingLoader;
import com.amazon.mls.file.storage.RingFile;
import com.amazon.mls.file.upload.FileUploader;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class FileLoggerImpl implements FileLogger {

    private static final String TAG = FileLogger.class.getSimpleName();

    private FileRing fileRing;
    private FileUploader fileUploader;

    private FileLoggerImpl(final Builder builder) {
        this.fileRing = builder.fileRing;
        this.fileUploader = builder.fileUploader;
    }

    @Override
    public synchronized void addFile(final File file) {
        fileRing.addFile(file);
    }

    /**
     * Attempts to upload all saved files and removes those that were successful or
     * do not require re-trying.
     */
    @Override
    public void uploadFiles() {
        // The list is taken under the lock, so files added while uploads run are not part of this
        // round and wait for the next call.
        final List<RingFile> filesToUpload = getFileListSync();
        final List<RingFile> filesToDelete = attemptUploadAndGetSuccessful(
                filesToUpload);
        deleteFileListSync(filesToDelete);
    }

    /**
     * Returns the files to remove, in list order, and stops at the first ServerSideException. For
     * files A, B and C where A uploads, B fails on the server side and C is never tried, the
     * result is [A], and B and C stay in the ring.
     */
    private List<RingFile> attemptUploadAndGetSuccessful(final List<RingFile> files) {
        final ArrayList<RingFile> filesToDelete = new ArrayList<>();
        boolean stopUploading = false;

        for (RingFile f : files) {
            boolean deleteFile = false;
            try {
                // A false return keeps the file for a later call but lets the loop go on to the
                // next file.
                deleteFile = fileUploader.uploadFile(f.getFile());
            } catch (ClientSideException clientSideEx) {
                // In case it's a client side exception, we want to delete the file
                Log.e(TAG, "Failed to upload file!", clientSideEx);
                // A client-side failure is treated as not worth retrying, so the file is dropped
                // like a successful one.
                deleteFile = true;
            } catch (ServerSideException serverSideEx) {
                // On a server side failure we stop uploading and keep the file for a later attempt
                stopUploading = true;
            }
            if (deleteFile) {
                filesToDelete.add(f);
            }
            if (stopUploading) {
                break;
            }
        }
        return filesToDelete;
    }

    private synchronized List<RingFile> getFileListSync() {
        return fileRing.getFiles();
    }

    /**
     * Each entry is removed through the ring, which also updates the ring's size bookkeeping for
     * it.
     */
    private synchronized void deleteFileListSync(final List<RingFile> files) {
        for (RingFile f : files) {
            fileRing.deleteFile(f);
        }
    }

    public static class Builder {
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes, used unless withMaxRingSizeBytes is called.
         */
        private static final long DEFAULT_RING_SIZE_BYTES = 2 * 1024 * 1024;
        private static final String FILE_RING_DIR_NAME = "file_ring";

        private URL endpointUrl;
        private ConnectionDecorator connectionDecorator;
        private FileRing fileRing;
        private FileUploader fileUploader;
        private long maxRingSizeBytes = DEFAULT_RING_SIZE_BYTES;
        private File fileRingDir;

        /**
         * Each missing required value fails fast with IllegalArgumentException before any
         * directory or network object is created.
         */
        public FileLoggerImpl build() {
            if (endpointUrl == null) {
                throw new IllegalArgumentException("Can't build a FileLogger "
                        + "with a null EndpointUrl!");
            }
            if (connectionDecorator == null) {
                throw new IllegalArgumentException("Can't build a FileLogger "
                        + "with a null ConnectionDecorator!");
            }
            if (fileRingDir == null) {
                throw new IllegalArgumentException("Can't build a FileLogger "
                        + "with a null storage path!");
            }

            if (fileRing == null) {
                FileRingLoader ringLoader =
                    new FileRingLoader(fileRingDir, maxRingSizeBytes);
                // loadFileRing falls back to a non-persistent ring instead of throwing, so storage
                // problems never make build fail.
                fileRing = ringLoader.loadFileRing();
            }

            if (fileUploader == null) {
                fileUploader = new FileUploader.Builder()
                        .withConnectionDecorator(connectionDecorator)
                        .withEndpointUrl(endpointUrl).build();
            }

            return new FileLoggerImpl(this);
        }

        public Builder withEndpointUrl(final URL endpointUrl) {
            this.endpointUrl = endpointUrl;
            return this;
        }

        public Builder withConnectionDecorator(final ConnectionDecorator connectionDecorator) {
            this.connectionDecorator = connectionDecorator;
            return this;
        }

        public Builder withParentDir(final File parentDir) {
            // The ring always lives in a "file_ring" subdirectory of the given parent, not in the
            // parent itself.
            this.fileRingDir = new File(parentDir, FILE_RING_DIR_NAME);
            return this;
        }

        public Builder withMaxRingSizeBytes(final long maxRingSize) {
            this.maxRingSizeBytes = maxRingSize;
            return this;
        }
    }
}
