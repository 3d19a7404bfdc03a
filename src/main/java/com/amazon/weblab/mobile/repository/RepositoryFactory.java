package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.cache.ICachePolicy;

/**
 * Creates the repository of a client.
 */
public class RepositoryFactory {

    private RepositoryFactory() {
    }

    /**
     * @param type where the repository keeps its backup
     * @param directory the client's directory
     * @param clientIdentifier the client, names the backup
     * @param policy the cache policy applied on reads
     */
    public static IRepository createRepository(RepositoryType type, String directory, String clientIdentifier,
            ICachePolicy policy) {
        if (type == null) {
            throw new IllegalArgumentException("type can't be null");
        }
        switch (type) {
            case FILE:
            default:
                return new Repository(policy, new FileStorage(directory, clientIdentifier), clientIdentifier);
        }
    }
}
