package com.amazon.mls.file.storage;

import java.io.File;

/** An immutable representation of the metadata related to the {@link File} in a {@link FileRing}. */
public class RingFile {

    private File file;
    private long fileNumber;
    private long fileLength;

    /**
     * Constructs a {@link RingFile} with the given data.
     *
     * @param file - File - Contains the file contents.
     * @param fileNumber - long - The index of the record to be used for ordering the file.
     * @param fileLength - long - The length of the file record.
     */
    public RingFile(final File file, final long fileNumber, final long fileLength) {
        this.file = file;
        this.fileNumber = fileNumber;
        this.fileLength = fileLength;
    }

    /**
     * Copies every field, so the copy equals the original.
     */
    public RingFile(final RingFile ringFile) {
        this.file = ringFile.file;
        this.fileNumber = ringFile.fileNumber;
        this.fileLength = ringFile.fileLength;
    }

    public File getFile() {
        return file;
    }

    public long getFileNumber() {
        return fileNumber;
    }

    public long getFileLength() {
        return fileLength;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null || !(obj instanceof RingFile)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        RingFile other = (RingFile) obj;
        // Copies compare equal to the ring's entries, which lets deleteFile find and remove them
        // from the list.
        return (fileNumber == other.fileNumber) && (file.equals(other.file))
                && (fileLength == other.fileLength);

    }

    @Override
    public int hashCode() {
        int result = 17;
        // Folds each long's high and low 32 bits together. The hash uses the same three fields as
        // equals, so equal entries hash alike.
        result = 31 * result + (int) (fileNumber ^ (fileNumber >>> 32));
        result = 31 * result + (int) (fileLength ^ (fileLength >>> 32));
        if (file != null) {
            result = 31 * result + file.hashCode();
        }
        return result;
    }
}
