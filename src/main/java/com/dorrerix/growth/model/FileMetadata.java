/*
 * Plain holder for a file's display name, modified and created times, and size; defaults are empty
 * and zero.
 */
package com.dorrerix.growth.model;

public class FileMetadata {
    public String displayName;
    public long lastModified;
    public long createdAt;
    public long size;

    public FileMetadata() {
        this.displayName = "";
        this.lastModified = 0;
        this.createdAt = 0;
        this.size = 0;
    }
}
