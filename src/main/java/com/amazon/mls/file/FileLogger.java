package com.amazon.mls.file;

import java.io.File;

/**
 * FileLogger stores files and uploads them to an endpoint.
 */
public interface FileLogger {

    /**
     * Accepts a file to save. This file will be uploaded along with any previously added files.
     *
     * @param file - File that will be archived to be uploaded.
     */
    void addFile(File file);

    /** Uploads all of the archived files currently saved. */
    void uploadFiles();
}
