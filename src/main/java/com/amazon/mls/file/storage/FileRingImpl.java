package com.amazon.mls.file.storage;

import android.util.Log;

import com.amazon.mls.file.errors.ClientSideException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * FileRing archives and saves {@link File}'s to its directory up to a configurable maximum size.
 * Files are ordered by their file number.
 * Adding files beyond the maximum capacity deletes the oldest files until the ring fits again.
 */
public final class FileRingImpl implements FileRing {

    private static final String TAG = FileRingImpl.class.getSimpleName();

    private static final String GZIP_SUFFIX = ".gz";
    /**
     * Zero-padded to 19 digits, enough for any non-negative long, so names sort in number order.
     * File number 42 becomes file.0000000000000000042.gz.
     */
    private static final String FILENAME_FORMAT = "file.%019d";

    private LinkedList<RingFile> orderedFiles;
    private long largestFileNumber;

    private long ringSizeBytes;
    private long maxRingSizeBytes;

    private File storageDir;

    private FileRingImpl(final Builder builder) {
        this.maxRingSizeBytes = builder.maxRingSizeBytes;
        // The list is used as given, not copied, and the ring mutates it.
        this.orderedFiles = builder.initialListOfFiles;
        this.largestFileNumber = builder.largestFileNumber;
        this.ringSizeBytes = builder.ringSizeBytes;
        this.storageDir = builder.storageDir;
    }

    /** {@inheritDoc} */
    @Override
    public void addFile(final File file) {
        // Failures are only logged. A failed validation or archive leaves the list and counters
        // unchanged, because the number is claimed only after archiving succeeds.
        try {
            validateFile(file);
            addToRing(archiveFile(file));
            enforceRingRestrictions();
        } catch (Exception e) {
            Log.e(TAG, "Exception while adding a file!", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deleteFile(final RingFile file) {
        try {
            // The size is reduced only if the entry was still listed, so deleting an entry twice
            // doesn't subtract its length twice. The disk delete is tried either way.
            if (orderedFiles.remove(file)) {
                ringSizeBytes -= file.getFileLength();
            }
            boolean deleteResult = file.getFile().delete();
            if (!deleteResult) {
                Log.e(TAG, String.format(Locale.US, "Attempted to delete fle but failed. Path %s",
                        file.getFile().getAbsolutePath()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while trying to delete file from the ring!", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<RingFile> getFiles() {
        // We only expose a copy of the files as to avoid the calling code mutating the objects and
        // be inconsistent with our metadata information
        final List<RingFile> fileList = new ArrayList<>();
        for (RingFile f : orderedFiles) {
            fileList.add(new RingFile(f));
        }
        return fileList;
    }

    private void validateFile(final File file)
            throws IllegalArgumentException {

        // A missing file also reports length 0, so it fails this check too.
        long fileSize = file.length();

        // Be strict about the input invariants of this class as to avoid the potential for
        // silently ignoring files that are accidentally incorrectly configured.
        if (file.isDirectory() || fileSize == 0) {
            throw new IllegalArgumentException(String.format(Locale.US, "Can't use "
                    + "a directory, empty or missing file! Path = %s", file.getAbsolutePath()));
        }
    }

    // Archives the file into the path for the next file number.
    private File archiveFile(final File file) throws ClientSideException {
        // Uses the next number without claiming it. addToRing increments only after the archive is
        // written.
        final File archivedFile = getNewFilePath(largestFileNumber + 1);
        FileArchiver.archiveFile(file, archivedFile);
        return archivedFile;
    }

    private void addToRing(final File file) {
        largestFileNumber++;
        // Counts the compressed size, so the limit applies to the archives on disk, not to the
        // input files.
        long fileLength = file.length();
        ringSizeBytes += fileLength;
        orderedFiles.addLast(new RingFile(file, largestFileNumber, fileLength));
    }

    // Removes empty files, then the oldest files until the ring fits its size limit.
    private void enforceRingRestrictions() {
        deleteEmptyFiles();
        enforceSizeRestriction();
    }

    private void deleteEmptyFiles() {
        // Iterates a copy because deleteFile removes from orderedFiles.
        final Iterator<RingFile> iterator = new ArrayList<>(orderedFiles).iterator();
        while (iterator.hasNext()) {
            RingFile ringFile = iterator.next();
            // Checks the current length on disk, not the recorded length.
            if (ringFile.getFile().length() == 0) {
                deleteFile(ringFile);
            }
        }
    }

    private void enforceSizeRestriction() {
        Iterator<RingFile> iterator = new ArrayList<>(orderedFiles).iterator();
        // The list runs oldest first, so the oldest files go first, and a single file over the
        // limit is itself deleted. Example: with a limit of 2,097,152 and a ring at 2,000,000,
        // adding 300,000 gives 2,300,000, so oldest files are deleted until the total is at most
        // 2,097,152.
        while (ringSizeBytes > maxRingSizeBytes && iterator.hasNext()) {
            deleteFile(iterator.next());
        }
    }

    private File getNewFilePath(final long currentFileNum) {
        return new File(storageDir, String.format(Locale.US, FILENAME_FORMAT, currentFileNum)
                + GZIP_SUFFIX);
    }

    /**
     *  A Builder for FileRings
     */
    public static class Builder {
        private long maxRingSizeBytes;
        private LinkedList<RingFile> initialListOfFiles;
        private long largestFileNumber;
        private long ringSizeBytes;
        private File storageDir;

        /**
         * Enforcing here also trims a loaded ring whose files exceed a lowered limit.
         */
        public FileRingImpl build() {
            FileRingImpl fileRing = new FileRingImpl(this);
            // In case the ring never receives an addFile(...) call we should still enforce
            // the ring restrictions.
            fileRing.enforceRingRestrictions();
            return fileRing;
        }

        public Builder withMaxRingSizeBytes(final long maxRingSizeBytes) {
            this.maxRingSizeBytes = maxRingSizeBytes;
            return this;
        }

        public Builder withFileList(final LinkedList<RingFile> fileList) {
            this.initialListOfFiles = fileList;
            return this;
        }

        public Builder withLargestFileNumber(final long largestFileNumber) {
            this.largestFileNumber = largestFileNumber;
            return this;
        }

        public Builder withRingSizeBytes(final long ringSizeBytes) {
            this.ringSizeBytes = ringSizeBytes;
            return this;
        }

        public Builder withStorageDir(final File file) {
            this.storageDir = file;
            return this;
        }
    }
}
