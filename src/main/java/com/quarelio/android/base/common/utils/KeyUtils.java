/*
 * Keeps a 64-byte random symmetric key across runs. The key is stored encrypted in shared
 * preferences under KEY_PREF, and a key held in the Android keystore under KEY_ALIAS protects it.
 * From API 23 that keystore key is AES used in GCM mode; before API 23 it is an RSA key pair whose
 * public key encrypts and whose private key decrypts. loadKey and loadKeyAsString pick the path,
 * create the keystore key if it is absent, then read the stored key or create a new one. The
 * keystore handle mStore is set by the generate methods and deleteAliasKey, so one of them must
 * run before any encrypt or decrypt call.
 */
package com.quarelio.android.base.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.quarelio.android.base.common.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

public class KeyUtils {

    /**
     * GCM with no padding makes the ciphertext the input length plus the 16-byte tag requested in
     * encryptM and decryptM: a 64-byte key becomes 80 bytes, or 108 Base64 characters before line
     * breaks.
     */
    private static final String AES_MODE = "AES/GCM/NoPadding";
    private static final String KEY_ALIAS = "aprivacyalias";
    private final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    /**
     * Handle to the Android keystore, reassigned by generatePrivateKey, generatePrivateKeyPreM and
     * deleteAliasKey; getSecretKey, rsaEncrypt and rsaDecrypt read it and assume one of those ran
     * first.
     */
    private KeyStore mStore;
    /**
     * IV passed to each GCM encrypt and decrypt; decryptM must use the same value encryptM used,
     * or tag verification fails.
     */
    private byte[] FIXED_IV = new byte[] {0,1,2,3,4,5,6,7,8,9,10,11};
    private static final String KEY_PREF = "quarelioEncryptedKey";
    private static KeyUtils instance;

    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";

    /**
     * Creates the instance on the first call; later calls return the same object, so all callers
     * share one mStore.
     */
    public static KeyUtils getInstance() {
        if (instance == null) {
            instance = new KeyUtils();
        }
        return instance;
    }

    /**
     * Makes sure the keystore key exists, then returns the raw symmetric key, creating and storing
     * it on first use; returns null if encrypting a new key fails.
     */
    public byte[] loadKey(Context context) {
        Logger.error("KeyUtils loadKey " + (context == null));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            generatePrivateKey();
            return getAndSaveSymmetricKey(context);
        } else {
            generatePrivateKeyPreM(context);
            return getAndSaveSymmetricKeyPreM(context);
        }
    }

    /**
     * Same steps as loadKey, but the key is Base64-encoded with DEFAULT flags, which add line
     * breaks: 64 bytes give 88 characters, split after the 76th.
     */
    public String loadKeyAsString(Context context) {
        String result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            generatePrivateKey();
            result = Base64.encodeToString(getAndSaveSymmetricKey(context), Base64.DEFAULT);
        } else {
            generatePrivateKeyPreM(context);
            result = Base64.encodeToString(getAndSaveSymmetricKeyPreM(context), Base64.DEFAULT);
        }
        return result;
    }



    /**
     * Retrieve the symmetric key from the shared preferences or creates it if it does not exist
     * @return key
     */
    private byte[] getAndSaveSymmetricKey(Context context) {
        String encryptedKey = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(KEY_PREF);
        Logger.error("KeyUtils - getAndSaveSymmetricKey " + encryptedKey);
        if (encryptedKey == null || encryptedKey.length() == 0) { //symmetric key does not exist, generates one
            byte[] symmetricKey = null;
            try {
                // The key is 64 random bytes from SecureRandom; only its encrypted form is
                // persisted, the raw bytes are returned to the caller.
                symmetricKey = new byte[64];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(symmetricKey);
                // encryptM returns null on failure. Then nothing is saved and null is returned, so
                // no key is handed out that a later call could not restore.
                String encryptedStr = encryptM(symmetricKey);
                if (encryptedStr == null) return null;
                SharedPreferencesManager.getSharedPreferences(context).saveStringValue(KEY_PREF, encryptedStr);
                Logger.error("KeyUtils - encryptedKey "+ encryptedStr);
                Logger.error("KeyUtils - Key "+ symmetricKey);
            } catch (Exception e) { e.printStackTrace(); }
            return symmetricKey;
        } else {
            // The stored value is the Base64 text produced by encryptM; decryptM handles failure
            // by resetting and regenerating, so this branch can return a key different from the
            // one that was stored.
            return decryptM(Base64.decode(encryptedKey, Base64.DEFAULT), context);
        }
    }

    private byte[] getAndSaveSymmetricKeyPreM(Context context) {
        String encryptedKey = SharedPreferencesManager.getSharedPreferences(context).restoreStringValue(KEY_PREF);
        if (encryptedKey == null || encryptedKey.length() == 0) { //symmetric key does not exist, generates one
            byte[] symmetricKey = new byte[64];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(symmetricKey);

            // If rsaEncrypt throws, nothing is stored and null is returned.
            byte[] encryptedKeyB = new byte[0];
            try {
                encryptedKeyB = rsaEncrypt(symmetricKey);
            } catch (Exception e) { e.printStackTrace(); return null; }
            // Stored as Base64 text so the next call can decode it; the RSA ciphertext, not the
            // raw key, is what persists.
            String encryptedKeyStr = Base64.encodeToString(encryptedKeyB, Base64.DEFAULT);
            SharedPreferencesManager.getSharedPreferences(context).saveStringValue(KEY_PREF, encryptedKeyStr);
            return symmetricKey;
        } else {
            try {
                byte [] bytes = rsaDecrypt(Base64.decode(encryptedKey, Base64.DEFAULT));
                return bytes;
            } catch (Exception e) { e.printStackTrace(); }
        }
        // Reached only when RSA decryption throws. As on the API 23+ path, the stored value and the
        // keystore key are reset and a new key is created.
        SharedPreferencesManager.getSharedPreferences(context).removeObject(KEY_PREF);
        deleteAliasKey();
        // Goes back through loadKey's version check, so generatePrivateKeyPreM recreates the key
        // pair under the deleted alias before the new key is encrypted.
        return loadKey(context);
    }

    /**
     * Retrieves the key from the Android Keystore
     * @return key
     */
    private Key getSecretKey() throws Exception{
        // Reads the AES key from mStore with no password; KeyStore.getKey gives null when the
        // alias is absent.
        String keyAlias = KEY_ALIAS;
        return mStore.getKey(keyAlias, null);
    }

    /**
     * Encrypts and returns data using the fixed IV
     * @param input : data
     * @return encrypted data
     */
    private synchronized String encryptM(byte[] input) {
        // Returns Base64 (DEFAULT) text of ciphertext plus tag, or null on any failure such as a
        // missing keystore key; getAndSaveSymmetricKey uses that null to skip saving.
        try {
            Cipher mCipher = Cipher.getInstance(AES_MODE);
            GCMParameterSpec spec = new GCMParameterSpec(128, FIXED_IV); //128 bit auth tag length
            mCipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), spec);

            return Base64.encodeToString(mCipher.doFinal(input), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("EncryptM error - returning null");
        }
        return null;
    }

    /**
     * Receives encrypted data and returns the same data decrypted.
     * @param encrypted :data
     * @param context : context
     * @return data decrypted
     */
    private synchronized byte[] decryptM(byte[] encrypted, Context context) {
        // Uses the same key and IV as encryptM; GCM checks the tag in doFinal, so an altered
        // stored value or a replaced keystore key throws here.
        try {
            Cipher mCipher = Cipher.getInstance(AES_MODE);
            GCMParameterSpec spec = new GCMParameterSpec(128, FIXED_IV); //128 bit auth tag length
            mCipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec);
            return mCipher.doFinal(encrypted);
        } catch(Exception e) {
            // On any failure the stored value and the keystore key are discarded and loadKey runs
            // again, which recreates the AES key and, finding no stored value, a fresh symmetric
            // key; the previous key cannot be recovered afterwards.
            SharedPreferencesManager.getSharedPreferences(context).removeObject(KEY_PREF);
            deleteAliasKey();
            return loadKey(context);
        }
    }

    /**
     * Generates an AES key into the Android Keystore.
     * This key is used to encrypt/decrypt the symmetric key
     */
    @SuppressLint("NewApi")
    private void generatePrivateKey() {
        Logger.error("KeyUtils - generatePrivateKey");
        try {
            // The AndroidKeyStore must be loaded, with null since it takes no input stream, before
            // aliases can be queried.
            mStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            mStore.load(null);

            String keyAlias = KEY_ALIAS;

            //Create new key if needed
            if (!mStore.containsAlias(keyAlias)) {
                Logger.error("KeyUtils - mStore does not contain " + KEY_ALIAS);
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);

                // setRandomizedEncryptionRequired(false) lets encryptM pass its own IV; without it
                // the keystore rejects a caller-provided IV in encrypt mode.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false);

                keyGenerator.init(builder.build());
                keyGenerator.generateKey();
                Logger.error("KeyUtils - key generated");
            }
        } catch (KeyStoreException | IOException | CertificateException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException e) {
            // Failures are only printed; mStore may then lack the key, and encryptM later returns
            // null.
            e.printStackTrace();
        }
    }

    private void generatePrivateKeyPreM(Context context){
        try {
            mStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            mStore.load(null);

            String keyAlias = KEY_ALIAS;

            //Create new key if needed
            if (!mStore.containsAlias(keyAlias)) {
                // The keystore on these releases needs a self-signed certificate for the pair:
                // valid from now until 30 years later, subject CN built from the alias, serial
                // number 10.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);
                KeyPairGeneratorSpec spec =
                        new KeyPairGeneratorSpec.Builder(context)
                                .setAlias(keyAlias)
                                .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                                .setSerialNumber(BigInteger.TEN)
                                .setStartDate(start.getTime())
                                .setEndDate(end.getTime())
                                .build();
                // Generating through the AndroidKeyStore provider stores the pair under the alias
                // in the spec, where rsaEncrypt and rsaDecrypt fetch it from mStore.
                KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA",
                        "AndroidKeyStore");
                kpGenerator.initialize(spec);
                kpGenerator.generateKeyPair();
            }
        } catch (KeyStoreException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException | CertificateException | IOException e) {
            e.printStackTrace();
        }
    }


    private byte[] rsaEncrypt(byte[] input) throws Exception{
        // The cast assumes the alias holds a key pair, as generatePrivateKeyPreM creates;
        // encryption uses the certificate's public key.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) mStore.getEntry(KEY_ALIAS, null);

        Cipher inputCipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
        inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                outputStream, inputCipher);
        cipherOutputStream.write(input);
        // close() runs the cipher's final step; the RSA output only reaches outputStream after it,
        // so it must come before toByteArray.
        cipherOutputStream.close();

        byte [] vals = outputStream.toByteArray();
        return vals;
    }


    private byte[] rsaDecrypt(byte[] data) throws Exception{
        // Decrypts with the private key held in the keystore under the same alias.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) mStore.getEntry(KEY_ALIAS, null);

        Cipher output = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(data), output);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        // Reads one byte at a time until -1 into a list, since the plaintext length is not known
        // beforehand; the loop below copies it into an array of exactly that size.
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte)nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }

        return bytes;
    }

    public void deleteAliasKey() {
        // Reloads the store before deleting, so this works even if no generate method ran; callers
        // then run loadKey to recreate the key.
        try {
            mStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            mStore.load(null);
            mStore.deleteEntry(KEY_ALIAS);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
