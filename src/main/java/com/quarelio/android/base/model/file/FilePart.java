package com.quarelio.android.base.model.file;

/**
 * One part of a file held on a repository server, ordered by its position.
 */
public class FilePart {
    private Integer pos;

    public Integer getPos() {
        return pos;
    }
}
