/*
 * Encrypts and decrypts data with AES/CBC/PKCS5Padding, and every cipher in the class uses the one
 * static IV. Instance methods use an encrypt and decrypt cipher pair built once from a
 * password-derived or given key, covering strings, Base64 text, byte arrays and streams. The
 * static methods and the header methods build a new cipher from raw key bytes on each call. Stream
 * encryption can be paused, resumed or cancelled from another thread through volatile flags and a
 * lock, and the shared read buffer means one stream operation per instance at a time.
 */
package com.quarelio.android.base.xmpp.smack.utils;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    // fixed IV shared by all ciphers of this class
    static byte[] iv = new byte[]{(byte) 0x00, (byte) 0x01, (byte) 0x02,
            (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07,
            (byte) 0x08, (byte) 0x09, (byte) 0x0a, (byte) 0x0b, (byte) 0x0c,
            (byte) 0x0d, (byte) 0x0e, (byte) 0x0f};

    byte[] password;
    /**
     * Reused by every stream method; each read fills at most 1024 bytes, and only numRead of them
     * are used.
     */
    byte[] buf = new byte[1024];
    protected Cipher ecipher;
    protected Cipher dcipher;
    boolean DEBUG = false;

    /**
     * Creates an AesUtil instance with password
     *
     * @param password
     * @throws Exception
     */
    public AesUtil(String password) throws Exception {
        setPassword(password);
        createInitializationVector(new SecretKeySpec(this.password, "AES"));
    }


    /**
     * Creates an AesUtil instance with key
     *
     * @param secret
     * @throws Exception
     */
    public AesUtil(SecretKey secret) throws Exception {
        // With this constructor password stays null, and the key is used directly.
        createInitializationVector(secret);
    }


    /**
     * Creates an AesUtil instance with password and set debug mode
     *
     * @param debug
     * @param password
     * @throws Exception
     */
    public AesUtil(boolean debug, String password) throws Exception {
        DEBUG = debug;
        setPassword(password);
        createInitializationVector(new SecretKeySpec(this.password, "AES"));
    }

    public void setPassword(String password) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        // Uses the first 32 characters of the Sha1Util.hash_output_b16 result, UTF-8 encoded, as
        // the key bytes; the cipher accepts them only if that comes to 16, 24 or 32 bytes.
        this.password = Sha1Util.hash_output_b16(password).substring(0, 32).getBytes("UTF-8");
    }


    // sets up the CBC ciphers with the fixed IV
    private void createInitializationVector(SecretKey secret) throws Exception {

        // Pre-fills the buffer; reads always overwrite the bytes that get used.
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) (0x20);
        }

        IvParameterSpec aps = new IvParameterSpec(iv);

        try {
            // doFinal, including the one run by closing a cipher stream, resets a Cipher to its
            // initialised state, so these two ciphers are reused across calls.
            this.ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ecipher.init(Cipher.ENCRYPT_MODE, secret, aps);
            dcipher.init(Cipher.DECRYPT_MODE, secret, aps);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Decrypts the file at the given path
     *
     * @return - decrypted string
     */
    public String decrypt(String strInput) throws IOException {
        InputStream fis = null;

        try {
            // Treats strInput as a file path; the stream is closed here as well as by
            // decrypt(InputStream) closing its cipher stream.
            fis = new BufferedInputStream(new FileInputStream(strInput));
            return decrypt(fis);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    public void encrypt(String in, OutputStream out) {
        try {
            CipherOutputStream cos = new CipherOutputStream(out, ecipher);
            // getBytes uses the platform default charset, and an IOException is only printed, not
            // rethrown.
            byte[] data = in.getBytes();
            cos.write(data, 0, data.length);
            cos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String encrypt_header(byte[] aeskey, byte[] in_header) {

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(aeskey, "AES");

            // Uses the same cipher and IV as decrypt_header, so decrypt_header reverses its
            // output. Base64.DEFAULT wraps long output with line breaks, unlike the NO_WRAP output
            // of encrypt(byte[], byte[]).
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));

            byte[] encrypted = cipher.doFinal(in_header);

            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception ex) {
            // Any failure returns this fixed text, so callers must compare against it.
            return "error_encrypt_header";
        }
    }

    public byte[] decrypt_header(byte[] aeskey, String in_header) {

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(aeskey, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));

            byte[] decrypted = cipher.doFinal(Base64.decode(in_header, Base64.DEFAULT));
            return decrypted;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "error_decrypt_header".getBytes();
        }
    }

    /**
     * Works like encrypt_header but returns single-line Base64 through NO_WRAP, and on failure it
     * also returns "error_encrypt_header". For example, 20 bytes of text pad to 32 bytes of
     * ciphertext, which encode to 44 Base64 characters.
     */
    public static String encrypt(byte[] aeskey, byte[] text) {
        String encEncodedMsg = "";
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(aeskey, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));

            byte[] encrypted = cipher.doFinal(text);

            encEncodedMsg = Base64.encodeToString(encrypted, Base64.NO_WRAP);

            return encEncodedMsg;
        } catch (Exception ex) {
            return "error_encrypt_header";
        }
    }

    /**
     * Decrypts the data passed in and returns as string
     *
     * @param in
     * @return
     */
    public String decrypt(InputStream in) {
        // Stays "" if reading fails, and that is what gets returned.
        String strData = "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            CipherInputStream cis = new CipherInputStream(in, dcipher);
            int numRead = 0;
            while ((numRead = cis.read(buf)) >= 0) {
                bytes.write(buf, 0, numRead);
            }
            cis.close();
            // Decoded as UTF-8; trim then strips leading and trailing whitespace and control
            // characters from the plaintext.
            strData = new String(bytes.toByteArray(), "UTF-8");
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

        return strData.trim();
    }

    /**
     * Decrypt from a input stream and save into output stream
     *
     * @param in
     * @param out
     */
    public void decrypt(InputStream in, OutputStream out) {
        CipherInputStream cis = null;
        try {
            cis = new CipherInputStream(in, dcipher);
            int numRead = 0;
            while ((numRead = cis.read(buf)) >= 0) {
                out.write(buf, 0, numRead);
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Both streams are closed whether or not decryption succeeded, and closing cis
                // also closes in.
                out.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            if (cis != null) {
                try {
                    cis.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decrypts a base 64 encoded string
     *
     * @param text
     * @return decrypted string, empty on failure
     */
    public String decryptString(String text) {
        String strData = "";
        try {

            // Decodes the Base64 and then decrypts in a single doFinal, which resets dcipher for
            // the next call; padding or block errors are printed and yield "".
            byte[] cipherData = Base64.decode(text, Base64.DEFAULT);
            byte[] decryptedData = dcipher.doFinal(cipherData);
            strData = new String(decryptedData, "UTF-8");
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return strData;
    }

    /**
     * Decrypts the given bytes into the output stream
     * @param in
     * @param out
     */
    public void decryptByteToStream(byte[] in, OutputStream out) {
        try {
            // The decrypt cipher serves as an output filter, so bytes written to cos reach out as
            // plaintext. Close finishes the cipher, strips the padding and closes out.
            CipherOutputStream cos = new CipherOutputStream(out, dcipher);
            cos.write(in, 0, in.length);
            cos.close();

        } catch (IOException e) {
            System.out.println("IOException decrypt(byte[] in, OutputStream out)");
        }
    }

    /**
     * Builds a throwaway debug instance from keyString and decrypts the Base64 text; if the key
     * cannot be set up or decryption fails, the result is "".
     */
    public static String decrypt(String encryptString, String keyString) {
        String decoded = "";
        AesUtil aesUtil = null;
        try {
            aesUtil = new AesUtil(true, keyString);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (aesUtil != null) decoded = aesUtil.decryptString(encryptString);
        return decoded;
    }

    private volatile boolean isPaused;
    private volatile boolean isCancelled;
    /**
     * Initialised at declaration, so every constructor has a lock before encrypt can wait on it.
     */
    private Object lock = new Object();

    public void pause() {
        this.isPaused = true;
    }

    public void resume() {
        this.isPaused = false;

        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    public void cancel() {
        System.out.println("Signal to cancel current file encryption.");
        this.isCancelled = true;
        // Clears the pause and wakes the waiting loop so that it sees isCancelled.
        if (this.isPaused) {
            this.isPaused = false;
            synchronized (this.lock) {
                this.lock.notify();
            }
        }
    }

    public String encrypt(InputStream in, OutputStream out) {
        CipherOutputStream cos = null;
        String status = "success";

        try {
                cos = new CipherOutputStream(out, ecipher);
                int numRead = 0;

                while ((numRead = in.read(this.buf)) >= 0) {
                    if (this.isPaused) {
                        synchronized(this.lock) {
                            try {
                                // The loop condition also ends the wait once isCancelled is set.
                                while (this.isPaused && !this.isCancelled) {
                                    this.lock.wait();
                                }
                            } catch (InterruptedException e) {
                                System.out.println("Wait interrupted");
                                e.printStackTrace();
                            }
                        }
                    }

                    // Drops the chunk just read. isCancelled is never reset, so later calls on
                    // this instance stop after their first read with the same status.
                    if (this.isCancelled) {
                        status = "ERIE9001";
                        break;
                    }
                    else {
                        cos.write(this.buf, 0, numRead);
                    }
                }
        } catch (IOException e) {
            e.printStackTrace();
            status = "EREN9109";
        } finally {
            // Close runs on every path and applies padding over what was written; a read or write
            // failure gives EREN9109, and a close failure overwrites the status with EREN9110.
            if (cos != null) {
                try {
                    cos.close();
                } catch (IOException e) {
                    status = "EREN9110";
                    e.printStackTrace();
                }
            }
        }

        return status;
    }

}
