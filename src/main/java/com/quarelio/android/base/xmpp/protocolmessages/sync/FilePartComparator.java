/*
 * Orders FilePart objects in ascending order of their getPos() values, using that value's own
 * compareTo.
 */
package com.quarelio.android.base.xmpp.protocolmessages.sync;

import com.quarelio.android.base.model.file.FilePart;

import java.util.Comparator;

public class FilePartComparator implements Comparator<FilePart> {
    @Override
    public int compare(FilePart o1, FilePart o2) {
        return o1.getPos().compareTo(o2.getPos());
    }
}
