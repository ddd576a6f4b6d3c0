/*
 * Holds a singleton of string values: an identifier, three plain parts, their encrypted
 * counterparts, mod, vval and a JSON string. It offers getters, grouped setters and Gson
 * conversion. Separate static helpers work on files in a given directory: isCryptoPresent checks
 * for eight named files, deleteCryptoFiles removes a.txt through f.txt, and getEmail and getGuid
 * read g.txt and h.txt. The instance fields and the files are not linked in this code. Callers
 * fill the fields through setCrypto, setEncryptedCrypto or loadCrypto and serialize them with
 * getJson.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Logger;

public class Encrypto {

    /**
     * Being static keeps this out of getJson output. Being volatile supports the double-checked
     * creation in getInstance.
     */
    private static volatile Encrypto instance = null;
    private String qiId;
    private String kpart1;

    private String kpart3;
    private String expo;
    private String mod;
    private String vval;
    private String kpart1Encrypted;
    private String kpart3Encrypted;
    private String expoEncrypted;
    private String encryptoJson;

    static final Logger logger =  Logger.getLogger(Encrypto.class
            .getSimpleName());

    public static Encrypto getInstance() {
        if (instance == null) {
            synchronized (Encrypto.class) {
                if (instance == null) {
                    instance = new Encrypto();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is private, so getInstance is the only way to get an object. The encrypted
     * fields and encryptoJson also start as null by default.
     */
    private Encrypto() {
        qiId = null;
        kpart1 = null;
        kpart3 = null;
        expo   = null;
        mod   = null;
        vval  = null;
    }

    public String getQiId() { return qiId; }
    public String getKpart1() { return kpart1; }
    public String getKpart3() { return kpart3; }
    public String getExpo() { return expo; }
    public String getMod() { return mod; }
    public String getVval() { return vval; }

    public String getKpart1Encrypted() {
        return kpart1Encrypted;
    }
    public void setKpart1Encrypted(String kpart1Encrypted) {
        this.kpart1Encrypted = kpart1Encrypted;
    }

    public String getKpart3Encrypted() {
        return kpart3Encrypted;
    }
    public void setKpart3Encrypted(String kpart3Encrypted) {
        this.kpart3Encrypted = kpart3Encrypted;
    }

    public String getExpoEncrypted() {
        return expoEncrypted;
    }
    public void setExpoEncrypted(String expoEncrypted) {
        this.expoEncrypted = expoEncrypted;
    }

    /**
     * Overwrites qiId, mod and vval along with the plain parts. The encrypted fields are left
     * untouched, so values from an earlier setEncryptedCrypto remain and still appear in getJson.
     */
    public void setCrypto(String qiId, String kpart1, String kpart3, String expo,String mod, String vval) {
        this.qiId = qiId;
        this.mod  = mod;
        this.vval = vval;
        this.kpart1 = kpart1;
        this.kpart3 = kpart3;
        this.expo = expo;
    }

    /**
     * Mirrors setCrypto for the encrypted parts. The plain kpart1, kpart3 and expo keep whatever
     * they held before.
     */
    public void setEncryptedCrypto(String qiId, String kpart1Encrypted, String kpart3Encrypted, String expoEncrypted,String mod, String vval) {
        this.qiId = qiId;
        this.mod  = mod;
        this.vval = vval;
        this.kpart1Encrypted = kpart1Encrypted;
        this.kpart3Encrypted = kpart3Encrypted;
        this.expoEncrypted = expoEncrypted;
    }

    /**
     * Sets only the three fields shared by both setters. Every plain and encrypted part keeps its
     * previous value.
     */
    public void loadCrypto(String qiId, String mod, String vval) {
        this.qiId = qiId;
        this.mod  = mod;
        this.vval = vval;
    }

    public String getJsonEncrypto() { return encryptoJson; }

    public void setEncryptoJson(String encryptoJson) {
        this.encryptoJson = encryptoJson;
    }
    /**
     * The caller must cast the result. Gson returns null for null or empty input, and malformed
     * JSON throws an unchecked JsonSyntaxException.
     */
    public static Object decodeJson(String json, Class c) {

        Gson gson = new Gson();
        Object object = gson.fromJson(json, c);
        return object;
    }
    /**
     * Serializes every non-static field, including the plain parts, the encrypted parts and
     * encryptoJson. With Gson's defaults, fields that are null are left out of the output.
     */
    public String getJson() {

        Gson gson = new Gson();
        String json = gson.toJson(this, this.getClass());
        return json;
    }

    /**
     * Returns true only when all eight files a.txt through h.txt exist in sPath; a null path gives
     * false. Each file is checked before the results are combined at the end.
     */
    public static boolean isCryptoPresent(String sPath) {

        if(null == sPath) {
            return false;
        }

        File file  = new File(sPath, "a.txt");
        boolean a  = file.exists();

                file  = new File(sPath, "b.txt");
        boolean b  = file.exists();

                file  = new File(sPath, "c.txt");
        boolean c  = file.exists();

                file  = new File(sPath, "d.txt");
        boolean d  = file.exists();

                file  = new File(sPath, "e.txt");
        boolean e  = file.exists();

                file  = new File(sPath, "f.txt");
        boolean f  = file.exists();

                file  = new File(sPath, "g.txt");
        boolean g  = file.exists();

                file  = new File(sPath, "h.txt");
        boolean h  = file.exists();

        return (a && b && c && d && e && f && g && h);
    }

    /**
     * File.delete returns false instead of throwing when a file is absent, and the result is
     * ignored, so missing files are skipped quietly. Once a.txt is gone, isCryptoPresent reports
     * false. g.txt and h.txt, which getEmail and getGuid read, stay in place.
     */
    public static void deleteCryptoFiles(String sPath) {
        File file = new File(sPath, "a.txt");
        file.delete();
                file = new File(sPath, "b.txt");
        file.delete();
                file = new File(sPath, "c.txt");
        file.delete();
                file = new File(sPath, "d.txt");
        file.delete();
                file = new File(sPath, "e.txt");
        file.delete();
                file = new File(sPath, "f.txt");
        file.delete();
    }

    /**
     * Reads g.txt in 300-character chunks. It returns null for a null path, a missing or
     * unreadable file, or an empty file. For example, a 250-character file gives one read of 250;
     * that is below 300, so the loop ends and those 250 characters are returned.
     */
    public static String getEmail(String sPath) {

        if (null == sPath) {
            return null;
        }

        FileReader fr = null;
        BufferedReader br = null;
        String result = null;
        File file = new File(sPath, "g.txt");
        try {
            int chunk = 300;
            char[] buf = new char[chunk];
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            int read = 0;
            // only the last chunk read is kept
            do {
                result = "";
                read = br.read(buf, 0, chunk);
                // At end of file read is -1, which becomes null; an empty file therefore yields
                // null, not an empty string.
                result = read < 0 ? null : result + new String(buf, 0, read);
            } while (read >= chunk);
        }catch (FileNotFoundException e) {
            logger.finer(e.getMessage());
        } catch (IOException e) {
            logger.finer(e.getMessage());
        } finally {
            // br is created only after fr, so checking it inside the fr branch covers every case
            // in which it exists.
            try {
                if (null != fr) {
                    fr.close();
                    if (null != br) {
                        br.close();
                    }
                }
            } catch (IOException e) {
                logger.finer(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Works like getEmail but reads h.txt, with the same chunking and the same null results on
     * missing input or errors.
     */
    public static String getGuid(String sPath) {

        if (null == sPath) {
            return null;
        }

        FileReader fr = null;
        BufferedReader br = null;
        String result = null;
        File file = new File(sPath, "h.txt");
        try {
            int chunk = 300;
            char[] buf = new char[chunk];
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            int read = 0;
            // only the last chunk read is kept
            do {
                result = "";
                read = br.read(buf, 0, chunk);
                result = read < 0 ? null : result + new String(buf, 0, read);
            } while (read >= chunk);
        }catch (FileNotFoundException e) {
            logger.finer(e.getMessage());
        } catch (IOException e) {
            logger.finer(e.getMessage());
        } finally {
            try {
                if(null != fr) {
                    fr.close();
                    if (null != br) {
                        br.close();
                    }
                }
            } catch (IOException e) {
                logger.finer(e.getMessage());
            }
        }
        return result;
    }
}
