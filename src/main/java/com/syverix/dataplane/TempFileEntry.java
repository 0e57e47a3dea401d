package com.syverix.dataplane;

import java.util.Date;

/**
 * A temporary file registered for deletion: its name relative to the temp directory and when it was registered.
 * Entries sort by creation date (then name), so the oldest files come first.
 */
public class TempFileEntry implements Comparable<TempFileEntry> {
    private final String fileName;
    private final Date creationDate;

    public TempFileEntry(String fileName, Date creationDate) {
        this.fileName = fileName;
        this.creationDate = creationDate;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public int compareTo(TempFileEntry other) {
        int result = creationDate.compareTo(other.creationDate);
        if (result == 0) {
            result = fileName.compareTo(other.fileName);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TempFileEntry)) return false;

        TempFileEntry that = (TempFileEntry) o;
        return creationDate.equals(that.creationDate) && fileName.equals(that.fileName);
    }

    @Override
    public int hashCode() {
        return 31 * creationDate.hashCode() + fileName.hashCode();
    }

    @Override
    public String toString() {
        return fileName + " (" + creationDate + ")";
    }
}
