/*
 * Leaf entry built from a Root through FileType, adding only a bitrate that stays 0 until
 * setBitrate is called.
 */
package com.quarelio.android.base.model.file;

public class File extends FileType {
    private int bitrate;

    public File(Root root) {
        super(root);
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
}
