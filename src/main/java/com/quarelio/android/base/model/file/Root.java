/*
 * Read-through adapter over a DirectoriesOrFiles record, exposing its values under the getter
 * names that FileType's constructor reads. Each getter reads the wrapped record at call time, so
 * changes to that record show up immediately.
 */
package com.quarelio.android.base.model.file;

public class Root {

    DirectoriesOrFiles dirOrFiles;

    public Root(DirectoriesOrFiles dir) {
        this.dirOrFiles = dir;
    }

    public int getDirId() {
        return dirOrFiles.getId();
    }

    public String getDirName() {
        return dirOrFiles.getName();
    }

    public int getParentId() {
        return dirOrFiles.getParentId();
    }

    public String getType() {
        return dirOrFiles.getType();
    }

    public String getStatus() {
        return dirOrFiles.getStatus();
    }

    public String getFileHash() {
        return dirOrFiles.getFileHash();
    }
}
