/*
 * Holds a record of an id, two byte-array parts, an exponent array, and modulus and verifier
 * strings, which Gson turns to and from JSON. It also has static helpers over a directory of eight
 * files named a.txt to h.txt. isCryptoPresent checks that all eight exist, deleteCryptoFiles
 * removes them and logs each result, and getEmail and getGuid return the full text of g.txt and
 * h.txt. The static helpers take the directory path and share no state with instances.
 */
package com.quarelio.android.base.xmpp.smack.model;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Logger;

public class CryptoFile {
    private byte[] kpart1;
    private String qiId;
    private byte[] kpart3;
    private byte[] expo;
    private String mod;
    private String vval;
    /**
     * Static, so Gson leaves it out of the JSON written by getJson.
     */
    static final Logger logger = Logger.getLogger(CryptoFile.class.getSimpleName());


    public String getQiId() {
        return qiId;
    }

    public void setQiId(String id) {
        qiId = id;
    }

    public byte[] getkPart1() {
        return kpart1;
    }

    public byte[] getkPart3() {
        return kpart3;
    }

    public byte[] getExpo() {
        return expo;
    }

    public String getMod() {
        return mod;
    }

    public String getV() {
        return vval;
    }

    public void setKpart1(byte[] kpart1) {
        this.kpart1 = kpart1;
    }

    public void setKpart3(byte[] kpart3) {
        this.kpart3 = kpart3;
    }

    public void setVval(String vval) {
        this.vval = vval;
    }

    public void setExpo(byte[] expo) {
        this.expo = expo;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    public CryptoFile(String qiId, byte[] kpart1, byte[] kpart3, byte[] expo, String mod, String verifier) {
        this.kpart1 = kpart1;
        this.qiId = qiId;
        this.kpart3 = kpart3;
        this.expo = expo;
        this.mod = mod;
        this.vval = verifier;
    }

    /**
     * Serializes by runtime class, so a subclass's fields are included. Under Gson's default
     * handling, byte arrays come out as JSON arrays of numbers and null fields are omitted.
     */
    public String getJson() {
        return new Gson().toJson(this, getClass());
    }

    /**
     * Returns an untyped Object that the caller must cast to the requested type. Under Gson's
     * rules, a null or empty input string gives null.
     */
    public static Object decodeJson(String obj, Class type) {
        return new Gson().fromJson(obj, type);
    }


    /**
     * Overwrites qiId with the first argument and replaces mod and vval, while kpart1, kpart3 and
     * expo keep their values.
     */
    public void loadCrypto(String exp, String mod, String verifierVal) {
        qiId = exp;
        this.mod = mod;
        this.vval = verifierVal;
    }

    /**
     * True only when all eight files a.txt to h.txt exist in the directory. A null path gives
     * false, and any single missing file gives false.
     */
    public static boolean isCryptoPresent(String filePath) {
        if (filePath == null) {
            return false;
        }
        File a = new File(filePath, "a.txt");
        File b = new File(filePath, "b.txt");
        File c = new File(filePath, "c.txt");
        File d = new File(filePath, "d.txt");
        File e = new File(filePath, "e.txt");
        File f = new File(filePath, "f.txt");
        File g = new File(filePath, "g.txt");
        File h = new File(filePath, "h.txt");
        boolean quareLioFileRep = a.exists() && b.exists() && c.exists() && d.exists()
                && e.exists() && f.exists() && g.exists() && h.exists();
        return quareLioFileRep;
    }

    /**
     * Unlike isCryptoPresent there is no null check, so with a null path each File is built from
     * the bare name and the deletes act relative to the working directory. Every delete runs
     * whatever the earlier results were, and a file that is not there just logs false.
     */
    public static void deleteCryptoFiles(String filePath) {
        File a = new File(filePath, "a.txt");
        File b = new File(filePath, "b.txt");
        File c = new File(filePath, "c.txt");
        File d = new File(filePath, "d.txt");
        File e = new File(filePath, "e.txt");
        File f = new File(filePath, "f.txt");
        File g = new File(filePath, "g.txt");
        File h = new File(filePath, "h.txt");

        boolean as = a.delete();
        boolean bs = b.delete();
        boolean cs = c.delete();
        boolean ds = d.delete();
        boolean es = e.delete();
        boolean fs = f.delete();
        boolean gs = g.delete();
        boolean hs = h.delete();
        logger.info("a = " + as + " b = " + bs + " c = " + cs + " d = " + ds + " e = " + es + " e = " + es + " f = "
                + fs + " g = " + gs + " h = " + hs);
        return;
    }

    /**
     * Returns the whole text of g.txt in the directory, read in 300-char chunks. If the file can't
     * be opened, the FileReader constructor throws before line is set to empty, so the result is
     * null. A failure during reading returns an empty string instead.
     */
    public static String getEmail(String filePath) {
        if (filePath == null) {
            return null;
        }
        File g = new File(filePath, "g.txt");

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        String line = null;
        try {
            int num = 300;
            char[] arr = new char[num];
            fileReader = new FileReader(g);
            bufferedReader = new BufferedReader(fileReader);
            line = "";
            String resultString;
            int len = -1;
            // every chunk read is appended in order
            len = bufferedReader.read(arr, 0, num);
            // Math.max turns the -1 end-of-stream value into 0, so an empty file gives an empty
            // string rather than a StringIndexOutOfBoundsException from the String constructor.
            resultString = new String(arr, 0, Math.max(len, 0));
            // Reading goes on only while a read fills the whole buffer: a 650-char file reads 300,
            // 300, then 50, and 50 != 300 ends the loop. A file of exactly 300 chars does one more
            // read that returns -1, which adds an empty string.
            while (len == num) {
                len = bufferedReader.read(arr, 0, num);
                resultString += new String(arr, 0, Math.max(len, 0));
            }
            line = resultString;
        } catch (IOException ex) {
            logger.info(ex.getMessage());
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ex) {
                logger.info(ex.getMessage());
            }
        }
        return line;
    }

    /**
     * Same chunked read as getEmail, applied to h.txt (the local named g points at h.txt), with
     * the same null result when the file can't be opened and empty result on a later read failure.
     */
    public static String getGuid(String filePath) {
        if (filePath == null) {
            return null;
        }
        File g = new File(filePath, "h.txt");

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        String line = null;
        try {
            int num = 300;
            char[] arr = new char[num];
            fileReader = new FileReader(g);
            bufferedReader = new BufferedReader(fileReader);
            line = "";
            String resultString;
            int len = -1;
            // every chunk read is appended in order
            len = bufferedReader.read(arr, 0, num);
            resultString = new String(arr, 0, Math.max(len, 0));
            while (len == num) {
                len = bufferedReader.read(arr, 0, num);
                resultString += new String(arr, 0, Math.max(len, 0));
            }
            line = resultString;
        } catch (IOException ex) {
            logger.info(ex.getMessage());
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ex) {
                logger.info(ex.getMessage());
            }
        }
        return line;
    }
}
