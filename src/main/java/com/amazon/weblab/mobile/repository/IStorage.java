package com.amazon.weblab.mobile.repository;

import java.io.IOException;

/**
 * Where a repository keeps its backup.
 */
interface IStorage {

    boolean hasBackup();

    void writeBackup(StorageEntity entity) throws IOException;

    StorageEntity readBackup() throws IOException;
}
