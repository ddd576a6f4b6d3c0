/*
 * Orders FilePart objects ascending by comparing their getPos values with compareTo, as used when
 * sorting parts.
 */
package com.quarelio.android.base.model.file;

import java.util.Comparator;

public class FilePartComparator implements Comparator<FilePart> {

    public int compare(FilePart filePart1, FilePart filePart2) {
        return filePart1.getPos().compareTo(filePart2.getPos());
    }
}
