package com.amazon.mls.file.storage;

import android.util.Log;

import com.amazon.mls.file.errors.ClientSideException;
import com.amazon.mls.file.utility.SafeStreamCloser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Utility class to archive a {@link File}
 *
 */
public final class FileArchiver {
    private static final String TAG = FileArchiver.class.getSimpleName();

    private FileArchiver() {}

    /**
     * Method which archives the contents of inputFilePath {@link File} into outputFilePath {@link File} location.
     *
     * @param inputFilePath
     *         Path to the file that needs to be compressed
     * @param outputFilePath
     *         Path to the output file
     * @throws ClientSideException
     *         if anything goes wrong with the files or not all the bytes were written
     */
    public static void archiveFile(final File inputFilePath, final File outputFilePath) throws ClientSideException {
        FileInputStream inputFile = null;
        GZIPOutputStream gzipOutput = null;
        Exception exceptionDuringArchiving = null;
        long inputFileSize = 0;
        long writtenBytes = 0;

        try {
            // The size is read before copying. If the file changes length meanwhile, the byte
            // count below won't match and archiving fails.
            inputFileSize = inputFilePath.length();
            inputFile = new FileInputStream(inputFilePath);
            gzipOutput = new GZIPOutputStream(new FileOutputStream(outputFilePath));
            writtenBytes = writeToStream(inputFile, gzipOutput);
            // Writes the gzip trailer inside the try, so a failure here is caught and reported as
            // an archiving failure.
            gzipOutput.finish();
        } catch (Exception e) {
            exceptionDuringArchiving = e;
            // Removes the partial output so a half-written archive isn't left behind.
            safelyDeleteFile(outputFilePath);
        } finally {
            SafeStreamCloser.close(inputFile);
            SafeStreamCloser.close(gzipOutput);
        }
        // Raised only after both streams have been closed in finally.
        if (exceptionDuringArchiving != null) {
            throw new ClientSideException("File archiving failed!", exceptionDuringArchiving);
        } else if (writtenBytes != inputFileSize) {
            throw new ClientSideException(String.format(Locale.US, "Unable to write "
                    + "all the bytes when archiving! Expected %d but received %d",
                    inputFileSize, writtenBytes));
        }
    }

    // Cautious approach to deleting the file, if we can't delete cause of folder cleanup etc is
    // an ok scenario but it shouldn't result in a crash.
    private static void safelyDeleteFile(final File archivedLocation) {
        try {
            boolean result = archivedLocation.delete();
            Log.w(TAG, "Archiving failed and tried to delete destination file with "
                    + "the following result: " + result);
        } catch (Exception e) {
            Log.w(TAG, "Failed to delete corrupted archived file. ", e);
        }
    }

    /**
     * Returns the number of uncompressed bytes read, which is comparable to the input file's
     * length.
     */
    private static long writeToStream(final FileInputStream inputFile, final GZIPOutputStream gzipOutput)
            throws IOException {
        byte[] writeBuffer = new byte[8192];
        long totalBytesWritten = 0;
        int numRead;
        // read returns -1 at end of file, which ends the loop.
        while ((numRead = inputFile.read(writeBuffer)) > 0) {
            gzipOutput.write(writeBuffer, 0, numRead);
            totalBytesWritten += numRead;
        }
        return totalBytesWritten;
    }
}
