/*
 * Rebuilds ring state from the files already in a directory, creating the directory if needed.
 * loadFileRing checks the directory, lists the writable regular files, parses a number from each
 * matching name, deletes files whose names do not match, sorts the rest by number, and passes them
 * to FileRingImpl.Builder. loadFiles fills the shared ringSizeBytes field that buildFileRing
 * reads, so it must run first. Any exception along the way yields a DummyFileRing instead.
 */
package com.amazon.mls.file.storage;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a {@link FileRing} from an existing data store to storage, given the correct configuration.
 */
public class FileRingLoader {

    private static final String TAG = FileRingLoader.class.getSimpleName();
    /**
     * matches() requires the whole name to fit, so "file.0000000000000000042.gz" gives 42, while
     * "file.42.tmp" does not match and is deleted.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile("file\\.([\\d]+)(?:\\.gz)?");

    private LinkedList<RingFile> orderedFiles;
    private long ringSizeBytes;
    private File ringDir;
    private long maxRingSizeBytes;

    /**
     * Creates a new FileRingLoader for use to create or load a FileRing.
     *
     * @param fileRingDir - File - A mutable, uniquely owned directory to initialize a ring from. If
     *                    the directory does not exist it is created.
     * @param maxRingSizeBytes - long - The maximum number of bytes to be contained in the directory.
     */
    public FileRingLoader(final File fileRingDir, final long maxRingSizeBytes) {
        this.ringDir = fileRingDir;
        this.maxRingSizeBytes = maxRingSizeBytes;
    }

    /**
     * Creates a FileRing using the current configuration.
     *
     * @return FileRing - A FileRing object constructed from files in the target directory. If
     * exceptions occur, returns an empty, non-persistent FileRing.
     */
    public FileRing loadFileRing() {
        FileRing fileRing;
        try {
            // These steps run in this order: the directory must exist before listing, and the list
            // must be sorted before the largest number is read from its end.
            validateDir();
            orderedFiles = loadFiles();
            sortFileList(orderedFiles);
            fileRing = buildFileRing(orderedFiles);
        } catch (Exception e) {
            // Catching Exception also covers parse errors, such as a digit string too large for
            // Long.parseLong, which makes the whole load fall back to the dummy ring.
            Log.wtf(TAG, "Was unable to load the file ring. Using a dummy implementation!", e);
            fileRing = new DummyFileRing();
        }
        return fileRing;
    }

    private void validateDir() {
        if (!ringDir.exists()) {
            boolean isSuccessful = ringDir.mkdirs();
            // A failed mkdirs is only logged; the check below then throws because the path is
            // still not a directory.
            if (!isSuccessful) {
                Log.e(TAG, String.format(Locale.US, "Failed to create path of directories for %s",
                        ringDir.getAbsolutePath()));
            }
        }

        if (!ringDir.isDirectory() || !ringDir.canWrite()) {
            throw new IllegalArgumentException("The configured file ring dir is not valid! Path = "
                    + ringDir.getAbsolutePath());
        }
    }

    private LinkedList<RingFile> loadFiles() {
        // The filter skips unwritable files and subdirectories, so they are neither counted nor
        // deleted.
        File[] files = ringDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                File fileToAccept = new File(file, filename);
                if (!fileToAccept.exists()) {
                    Log.w(TAG, "File does not exist, ignoring "
                            + fileToAccept.getAbsolutePath());
                } else if (!fileToAccept.canWrite()) {
                    Log.w(TAG, "Cannot write to file, ignoring "
                            + fileToAccept.getAbsolutePath());
                } else if (fileToAccept.isDirectory()) {
                    Log.i(TAG, "File is a directory, ignoring "
                            + fileToAccept.getAbsolutePath());
                } else {
                    return true;
                }
                return false;
            }
        });
        // Reset so that calling loadFileRing again does not add to the previous total.
        ringSizeBytes = 0;
        LinkedList<RingFile> result = new LinkedList<RingFile>();
        for (File f: files) {
            Matcher matcher = FILENAME_PATTERN.matcher(f.getName());
            if (matcher.matches()) {
                long fileNum = Long.parseLong(matcher.group(1));
                long fileLength = f.length();
                result.add(new RingFile(f, fileNum, fileLength));
                ringSizeBytes += f.length();
            } else {
                Log.e(TAG, String.format(Locale.US, "Unexpected file name pattern found in "
                        + "file ring dir. Deleting it: %s", f.getAbsolutePath()));
                // Only files that passed the filter reach this point, so foreign but writable
                // files in the directory are removed from disk.
                safelyDeleteFromDisk(f);
            }
        }
        return result;
    }

    /**
     * Failures here are only logged, leaving the file on disk without stopping the load.
     */
    private void safelyDeleteFromDisk(final File file) {
        try {
            boolean deleteSuccessful = file.delete();
            if (!deleteSuccessful) {
                Log.d(TAG, String.format(Locale.US, "Failed to delete file from disk: %s",
                        file.getAbsolutePath()));
            }
        } catch (SecurityException se) {
            Log.d(TAG, String.format(Locale.US, "Failed to delete file file from disk: %s",
                    file.getAbsolutePath()), se);
        }
    }

    private void sortFileList(final List<RingFile> files) {
        Collections.sort(files, new Comparator<RingFile>() {
            @Override
            public int compare(RingFile f1, RingFile f2) {
                Long fileNum1 = f1.getFileNumber();
                Long fileNum2 = f2.getFileNumber();
                // Numbers are compared as values, so 2, 10 and 7 sort to 2, 7, 10, oldest first.
                return fileNum1.compareTo(fileNum2);
            }
        });
    }

    private FileRingImpl buildFileRing(final LinkedList<RingFile> sortedRingFiles) {
        FileRingImpl.Builder ringBuilder = new FileRingImpl.Builder()
                .withFileList(sortedRingFiles)
                .withLargestFileNumber(getLargestFileNumber(sortedRingFiles))
                .withRingSizeBytes(ringSizeBytes)
                .withMaxRingSizeBytes(maxRingSizeBytes)
                .withStorageDir(ringDir);
        // build immediately deletes empty files and then the oldest files until the loaded total
        // fits the maximum size.
        return ringBuilder.build();
    }

    private long getLargestFileNumber(final LinkedList<RingFile> files) {
        // After sorting, the last entry holds the largest number; an empty ring gives 0, so the
        // first new file is numbered 1.
        return files.isEmpty() ? 0 : files.getLast().getFileNumber();
    }
}
