package com.amazon.mls.file.storage;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** Used in place of a real ring when we fail to load one, e.g. because the storage is full or
 *  the IO / permissions are very strict.
 */
public class DummyFileRing implements FileRing {

    /**
     * Files added here are discarded.
     */
    @Override
    public void addFile(File file) {

    }

    @Override
    public void deleteFile(RingFile file) {

    }

    /**
     * Always empty, so a logger using this ring uploads nothing.
     */
    @Override
    public List<RingFile> getFiles() {
        return Collections.emptyList();
    }
}
