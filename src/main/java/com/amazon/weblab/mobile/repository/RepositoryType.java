package com.amazon.weblab.mobile.repository;

/**
 * Type of storage to use as backup. For example to persist the
 * treatments. Values: File
 */
public enum RepositoryType {
    /**
     * FILE is the only storage type defined here.
     */
    FILE;
}
