package com.amazon.mls.file.storage;

import java.io.File;
import java.util.List;

/**
 * FileRing stores {@link File} objects. They are archived and deleted by the ring as necessary.
 */
public interface FileRing {

    /**
     * Archive and adds a file to the ring.
     *
     * @param file - File - A {@link File} object to copy to the ring.
     */
    void addFile(File file);

    /**
     * Deletes a file from the ring.
     *
     * @param file - RingFile - the {@link RingFile} to be deleted.
     */
    void deleteFile(RingFile file);

    /** Returns an ordered list of {@link RingFile}'s. */
    List<RingFile> getFiles();

}
