/*
 * Computes SHA-1 digests of strings and files and turns digests into lowercase hexadecimal text.
 * String hashing encodes the text as UTF-8 and returns either the raw 20-byte digest or its
 * 40-character hex form through convertToHex. File hashing digests the file in fixed 32000-byte
 * blocks, joins the hex digests of the blocks, and hashes that joined text again, so the result is
 * not the plain SHA-1 of the file.
 */
package com.quarelio.android.base.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Util {

    public static String convertToHex(byte[] data) {
        // Output has two lowercase hex digits per input byte, high nibble first, so a 20-byte
        // digest gives 40 characters.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0x0F after the shift drops sign bits: byte -85 (0xAB) gives 10 here and
            // 11 below, so "ab".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            // Counts passes: 0 < 1 repeats the body once, 1 < 1 stops, so exactly two digits are
            // written per byte.
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String hash_output_b16(String in) throws
            NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // Result goes through convertToHex, giving 40 hex characters.
        md.update(in.getBytes("UTF-8"), 0, in.length());
        return convertToHex(md.digest());
    }

    public static byte[] hash_output(String in) {
        // Stays empty when any exception is caught, so callers can check for length zero instead
        // of catching.
        byte[] sha1hash = new byte[0];
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(in.getBytes("UTF-8"), 0, in.length());
            sha1hash = md.digest();
        } catch (NoSuchAlgorithmException e) {

        } catch (UnsupportedEncodingException e) {

        }
        catch (Exception e){
            System.out.println("hash_output160 exception");
        }
        return sha1hash;
    }


    public static String hash_file_output160_b16(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        FileInputStream in = new FileInputStream(file);
        // One more block than the whole-block count: 70000 bytes give 3 blocks, a 64000-byte file
        // also gives 3 with the last read finding nothing, and an empty file gives 1.
        int parts = ((int)(file.length() / 32000)) + 1; //num 32000-byte blocks
        String sum = "";
        for(int i=0; i<parts; i++) {

            byte[] bytes = new byte[32000];
            int read = 0, n;
            while (read < 32000 && (n = in.read(bytes, read, 32000 - read)) > 0) read += n;
            // Always digests the full buffer, so a short last block is hashed with the zero bytes
            // left in the new array; digest() also resets md, so each block gets its own hash.
            md.update(bytes);

            // Each block adds 40 hex characters; three blocks give 120 characters, which are then
            // hashed again.
            sum = sum + convertToHex(md.digest());


        }

        in.close();

        //hash of the concatenated block digests, as hex string
        return hash_output_b16(sum);
    }

    public static String hash_file_output_b16(File file) throws NoSuchAlgorithmException, IOException {
        // Same block scheme and result as hash_file_output160_b16.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        FileInputStream in = new FileInputStream(file);
        int parts = ((int)(file.length() / 32000)) + 1; //num 32000-byte blocks
        String sum = "";
        for(int i=0; i<parts; i++) {

            byte[] bytes = new byte[32000];
            int read = 0, n;
            while (read < 32000 && (n = in.read(bytes, read, 32000 - read)) > 0) read += n;
            md.update(bytes);

            sum = sum + convertToHex(md.digest());


        }

        in.close();

        //hash of the concatenated block digests, as hex string
        return hash_output_b16(sum);
    }


    public static byte[] hash_output160(String in) {
        // Same steps and empty-array result on failure as hash_output.
        byte[] sha1hash = new byte[0];
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(in.getBytes("UTF-8"), 0, in.length());
            sha1hash = md.digest();
        } catch (NoSuchAlgorithmException e) {

        } catch (UnsupportedEncodingException e) {

        }
        catch (Exception e){
            System.out.println("hash_output160 exception");
        }
        return sha1hash;
    }
}
