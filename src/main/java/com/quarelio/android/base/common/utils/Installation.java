package com.quarelio.android.base.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * A random id made once per name and kept in the app's files, so that it stays the same for
 * this installation.
 */
public class Installation {

    public static synchronized String id(Context context, String name) {
        File file = new File(context.getFilesDir(), "INSTALLATION-" + name);
        try {
            if (!file.exists()) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                }
            }
            return new String(FileUtil.readFromFile(file.getPath()), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
