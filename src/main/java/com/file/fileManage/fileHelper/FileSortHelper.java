package com.file.fileManage.fileHelper;

import java.util.Comparator;

/**
 * Sort order of folder listings. Folders always come before files; within each group the rows
 * are ordered by name (A-Z, case ignored), size (smallest first) or date (newest first).
 */
public class FileSortHelper {

    public enum SortMethod {
        name, size, date
    }

    private SortMethod mSort = SortMethod.name;

    public void setSortMethog(SortMethod s) {
        mSort = s;
    }

    public SortMethod getSortMethod() {
        return mSort;
    }

    public Comparator<FileInfo> getComparator() {
        return new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo o1, FileInfo o2) {
                // Folders always sort ahead of files whatever the sort method, so the switch below
                // only orders rows within one group.
                if (o1.isDir() != o2.isDir()) {
                    return o1.isDir() ? -1 : 1;
                }
                switch (mSort) {
                    case size:
                        return Long.compare(o1.getFileSize(), o2.getFileSize());
                    case date:
                        // The arguments are swapped so that newer dates sort first.
                        return Long.compare(o2.getModifiedDate(), o1.getModifiedDate());
                    default:
                        return o1.getFileName().compareToIgnoreCase(o2.getFileName());
                }
            }
        };
    }
}
