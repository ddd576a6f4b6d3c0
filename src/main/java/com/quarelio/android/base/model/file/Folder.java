/*
 * Directory entry built from a Root through FileType, adding an item count that stays 0 until
 * setItemCount is called.
 */
package com.quarelio.android.base.model.file;

public class Folder extends FileType {
    private int itemCount;

    public Folder(Root root) {
        super(root);
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
}
