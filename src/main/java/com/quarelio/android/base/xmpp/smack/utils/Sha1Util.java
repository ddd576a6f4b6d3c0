/*
 * Computes SHA-1 digests of strings and files, as raw bytes or as lowercase hex built by
 * convertToHex. The file hashers digest each 32000-byte chunk on its own, join the hex digests and
 * hash that joined text again, so their result differs from a plain SHA-1 of the file. Each method
 * with 160 in its name has the same body as its counterpart.
 */
package com.quarelio.android.base.xmpp.smack.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Util {
	
	/**
	 * Writes two lowercase hex characters per byte, high nibble first, so the byte -1 gives "ff"
	 * and 10 gives "0a".
	 */
	public static String convertToHex(byte[] data) { 
		StringBuffer buf = new StringBuffer(); 
		for (int i = 0; i < data.length; i++) { 
			// The mask is needed because the byte is sign-extended before the shift; for -1 the
			// shift alone gives 0x0FFFFFFF and the mask leaves 15.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0; 
			// The body runs twice, because two_halfs++ < 1 holds only on its first test.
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
	
	public static String hash_output_b16(String unhashed) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		MessageDigest md_1 = MessageDigest.getInstance("SHA-1");
		md_1.update(unhashed.getBytes("UTF-8"), 0, unhashed.length());
		byte[] sha1hash = md_1.digest();
		return convertToHex(sha1hash);
	}
	
	public static String hash_file_output_b16(final File data) throws NoSuchAlgorithmException, IOException{
		MessageDigest md_1 = MessageDigest.getInstance("SHA-1");
		FileInputStream fis = new FileInputStream(data);
		String output_prior = "";
		
		// The loop runs once per 32000 bytes plus once more, so a 70000-byte file gives 2 + 1 = 3
		// chunk digests and an empty file still gives one.
		for(int chunk = 0; chunk < (int) (data.length() / 32000) + 1;chunk++){
			byte[] buf = new byte[32000];
			int read = 0, n;
			while (read < 32000 && (n = fis.read(buf, read, 32000 - read)) > 0) read += n;
			md_1.update(buf);
			// digest() also resets md_1, so no chunk's digest depends on earlier chunks.
			byte[] sha1hash = md_1.digest();
			output_prior = output_prior + convertToHex(sha1hash);
		}
		fis.close();
		
		return hash_output_b16(output_prior);
	}
	
	public static String hash_file_output160_b16(final File data) throws NoSuchAlgorithmException, IOException{
		MessageDigest md_1 = MessageDigest.getInstance("SHA-1");
		FileInputStream fis = new FileInputStream(data);
		String output_prior = "";
		
		for(int chunk = 0; chunk < (int) (data.length() / 32000) + 1;chunk++){
			byte[] buf = new byte[32000];
			int read = 0, n;
			while (read < 32000 && (n = fis.read(buf, read, 32000 - read)) > 0) read += n;
			md_1.update(buf);
			byte[] sha1hash = md_1.digest();
			output_prior = output_prior + convertToHex(sha1hash);
		}
		fis.close();
		
		return hash_output_b16(output_prior);
	}
	
	/**
	 * On failure this returns an empty array rather than null or an exception.
	 */
	public static byte[] hash_output(String unhashed){
		byte[] output = new byte[0];
		try{
		MessageDigest md_1 = MessageDigest.getInstance("SHA-1");
		md_1.update(unhashed.getBytes("UTF-8"), 0, unhashed.length());
		output = md_1.digest();
		}catch(NoSuchAlgorithmException e){
			
		}catch(UnsupportedEncodingException e){
			
		}catch(Exception e){
			System.out.println("hash_output160 exception");
		}
		return output;
	}
	
	public static byte[] hash_output160(String unhashed){
		byte[] output = new byte[0];
		try{
		MessageDigest md_1 = MessageDigest.getInstance("SHA-1");
		md_1.update(unhashed.getBytes("UTF-8"), 0, unhashed.length());
		output = md_1.digest();
		}catch(NoSuchAlgorithmException e){
			
		}catch(UnsupportedEncodingException e){
			
		}catch(Exception e){
			System.out.println("hash_output160 exception");
		}
		return output;
	}

}
