/*
 * Deletes a file or a directory tree after overwriting each file's contents. secureDelete recurses
 * depth-first into directories and deletes a directory only once every child has succeeded. For a
 * file it calls shredFile, then retries delete until it succeeds or 1000 attempts have passed.
 * Failures are logged and reported through the boolean result rather than thrown.
 */
package com.quarelio.android.base.xmpp.smack.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.logging.Logger;

public class SecureDelete {

    /**
     * Each pass makes two sweeps over the file, first with bytes of value 1 and then with zeros.
     */
    private final static int SHREDCOUNT = 1; // number of overwrite passes
    /**
     * Size of each chunk written during shredding.
     */
    private static final int BUFFER = 2048;

    static final Logger logger = Logger.getLogger(SecureDelete.class.getSimpleName());

    public static boolean secureDelete(File inFile)
    {
        boolean status = true;
        inFile.setWritable(true);
        if (inFile.exists()) {
            if (inFile.isDirectory()) {
                boolean isEmptyFolder = true;
                // Stops at the first child that fails, which leaves later children untouched and
                // keeps the directory.
                for (File child : inFile.listFiles()) {
                    if (!secureDelete(child)) {
                        isEmptyFolder = false;
                        break;
                    }
                }
                if (isEmptyFolder) {
                    status = inFile.delete();
                }else{
                    logger.info("[FAILED] secure delete can't perform action on folders.");
                    status = false;
                }
            }
            else {
                boolean deleted = false;
                System.gc();
                boolean deleteFlag = inFile.setWritable(true);
                // Deletion is tried only if the file could be made writable and both overwrite
                // sweeps completed.
                if (shredFile(inFile) && deleteFlag) {
                    System.gc();
                    int delCount = 0;
                    // Tries up to 1000 times with a 50 ms sleep after each attempt, the successful
                    // one included, so a failure that persists takes about 50 seconds.
                    while (!deleted && delCount < 1000) {
                        deleted = inFile.delete();
                        delay(50);
                        delCount++;
                    }
                    System.gc();
                    status = deleted;
                }else{
                    logger.info("[FAILED] secure delete couldn't perform on writing zeros.");
                    status = false;
                }
            }
        }else{
            logger.info("[FAILED] secure delete can't perform on file that don't exist.");
            status = false;
        }

        return status;
    }


    private static void delay(long s) {
        try {
            Thread.sleep(s);
        } catch (InterruptedException e) {
            logger.info("An error had occurred on delay method. _"+e);
        }
    }

    private static boolean shredFile(File inFile) {
        try (RandomAccessFile fileOS = new RandomAccessFile(inFile, "rw")) {
            long position = 0;
            // The length is read once, so only existing bytes are overwritten and the file never
            // grows.
            long byteSize = inFile.length();
            byte[] byteData = new byte[BUFFER];
            for (int i = 0; i < SHREDCOUNT; i++)
            {
                Arrays.fill(byteData, (byte) 1);
                position = 0;
                fileOS.seek(0);
                // Writes full chunks and then a shorter last one. For example, a 5000-byte file
                // gets writes of 2048, 2048 and 904 bytes, after which position reaches 6144 and
                // the loop ends. An empty file gets no writes and still counts as shredded.
                while (position < byteSize)
                {
                    if ((byteSize - position) >= BUFFER)
                        fileOS.write(byteData);
                    else
                    {
                        int delta = (int) (byteSize - position);
                        delta = (delta > BUFFER) ? BUFFER : delta;
                        fileOS.write(Arrays.copyOfRange(byteData, 0, delta));
                    }
                    position += BUFFER;
                }
                Arrays.fill(byteData, (byte) 0);
                position = 0;
                fileOS.seek(0);
                while (position < byteSize) {
                    if ((byteSize - position) >= BUFFER)
                        fileOS.write(byteData);
                    else {
                        int delta = (int) (byteSize - position);
                        delta = (delta > BUFFER) ? BUFFER : delta;
                        fileOS.write(Arrays.copyOfRange(byteData, 0, delta));
                    }
                    position += BUFFER;
                }
            }
            fileOS.close();
            System.gc();
        }
        catch (IOException e) {
            logger.info("An error had occurred in shredFile method. _"+e);
            // An I/O failure ends the shred early, and secureDelete then reports failure without
            // deleting.
            return false;
        }
        return true;
    }



}
