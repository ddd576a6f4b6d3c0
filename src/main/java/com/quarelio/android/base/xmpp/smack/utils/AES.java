/*
 * Encrypts and decrypts strings and streams with a pair of AES/CBC/PKCS5Padding ciphers set up at
 * construction, keyed either from a password or from a given SecretKey. The stream methods share
 * one 1024-byte buffer, so an instance should serve one stream operation at a time. The
 * InputStream encrypt loop can be paused, resumed or cancelled from another thread through
 * volatile flags and a lock object. The header helpers ignore the instance ciphers and build a
 * fresh cipher from the key bytes they receive.
 */
package com.quarelio.android.base.xmpp.smack.utils;

import android.util.Base64;

import com.quarelio.android.base.model.protocol.SHA1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    protected Cipher ecipher;
    protected Cipher dcipher;
    /**
     * Read buffer reused by every stream method; its size sets the most bytes taken per read.
     */
    byte[] buf = new byte[1024];
    byte[] password;
    boolean DEBUG=false;

    public AES(String password) throws Exception {
        this.setPassword(password);
        this.isPaused = false;
        this.isCancelled = false;
        this.lock = new Object();
        createInitializationVector(new SecretKeySpec(this.password, "AES"));
    }

    /**
     * With this constructor password stays null, and the given key is used directly.
     */
    public AES(SecretKey key) throws Exception {
        createInitializationVector(key);
        this.isPaused = false;
        this.isCancelled = false;
        this.lock = new Object();
    }

    public AES(boolean debug,String password) throws Exception {
        this.DEBUG = debug;
        this.isPaused = false;
        this.isCancelled = false;
        this.lock = new Object();
        this.setPassword(password);
        createInitializationVector(new SecretKeySpec(this.password, "AES"));
    }

    public void setPassword(String password) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        // Takes the first 32 characters of the SHA1.hash_output_b16 result and UTF-8 encodes them.
        // The byte length of that result becomes the AES key length, which the cipher accepts only
        // if it is 16, 24 or 32 bytes.
        this.password = SHA1.hash_output_b16(password).substring(0,32).getBytes("UTF-8");
    }


    private void createInitializationVector(SecretKey secret) throws Exception {

        byte[] iv = new byte[] { (byte)0x00, (byte)0x01, (byte)0x02, (byte)0x03,
                (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08,
                (byte)0x09, (byte)0x0a, (byte)0x0b, (byte)0x0c, (byte)0x0d,
                (byte)0x0e, (byte)0x0f };

        // Pre-fills the shared buffer; each read overwrites the bytes it uses, and only numRead
        // bytes are written out.
        for (int i = 0; i<buf.length; i++)
        {
            buf[i] = (byte)(0x20);
        }

        IvParameterSpec aps = new IvParameterSpec(iv);

        try {
            // Both ciphers share the key and IV, so output of encrypt decrypts with decrypt on an
            // instance built the same way. Closing a CipherOutputStream calls doFinal, which
            // resets the cipher to its initialised state so the instance can encrypt again.
            this.ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ecipher.init(Cipher.ENCRYPT_MODE, secret, aps);
            dcipher.init(Cipher.DECRYPT_MODE, secret,aps);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void encrypt(String data, OutputStream out) {
        try {
            CipherOutputStream cos = new CipherOutputStream(out, ecipher);
            // getBytes uses the platform default charset, and closing cos also closes out.
            byte[] bytes = data.getBytes();
            cos.write(bytes, 0, bytes.length);
            cos.close();

        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

    }

    public String encrypt_header(byte[] aeskey, byte[] in_header) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(aeskey, "AES");
            // "AES" alone takes the provider's default mode and padding with no IV, unlike the
            // instance ciphers; the output is URL-safe Base64.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(in_header);
            return Base64.encodeToString(encrypted, Base64.URL_SAFE);
        } catch (Exception ex) {
            // Any failure returns this fixed text instead of throwing, so callers must compare
            // against it.
            return "error_encrypt_header";
        }
    }


    public String encrypt(InputStream in, OutputStream out) {
        CipherOutputStream cos = null;
        String status = "success";

        try {
            cos = new CipherOutputStream(out, ecipher);
            int numRead = 0;

            while ((numRead = in.read(this.buf)) >= 0) {
                // Blocks until resume or cancel clears isPaused and notifies the lock; an
                // interrupt ends the wait early and the loop carries on.
                if (this.isPaused) {
                    synchronized(this.lock) {
                        try {
                            while (this.isPaused) {
                                this.lock.wait();
                            }
                        } catch (InterruptedException e) {
                            System.out.println("Wait interrupted");
                            e.printStackTrace();
                        }
                    }
                }

                // The chunk just read is dropped. isCancelled is never reset, so every later call
                // on this instance stops after its first read with the same status.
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
            if (cos != null) {
                try {
                    // Close runs on cancel and on errors too, so padding is always applied over
                    // the bytes written so far; a close failure replaces any earlier status with
                    // EREN9110.
                    cos.close();
                } catch (IOException e) {
                    status = "EREN9110";
                    e.printStackTrace();
                }
            }
        }

        return status;
    }

    public void decrypt(InputStream in, OutputStream out) {
        try {
            CipherInputStream cis = new CipherInputStream(in, dcipher);
            int numRead = 0;
            while ((numRead = cis.read(buf)) >= 0) {
                out.write(buf, 0, numRead);
            }
            // Closes out but neither in nor cis.
            out.close();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] decrypt_header(byte[] aeskey, String in_header) {

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(aeskey, "AES");
            // Must match the cipher choice and URL-safe Base64 of encrypt_header in order to
            // reverse it.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = cipher.doFinal(
                    Base64.decode(in_header, Base64.URL_SAFE));

            return decrypted;
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure returns the bytes of this fixed text, which have the same type as real
            // plaintext.
            return "error_decrypt_header".getBytes();
        }
    }

    private volatile boolean isPaused;
    private volatile boolean isCancelled;
    private Object lock;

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
        // Clears the pause and wakes the waiting loop so that it sees isCancelled and stops.
        if (this.isPaused) {
            this.isPaused = false;
            synchronized (this.lock) {
                this.lock.notify();
            }
        }
    }

}
