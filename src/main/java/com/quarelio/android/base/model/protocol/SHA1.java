package com.quarelio.android.base.model.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1
{
	/**
	  * Returns a array with two bytes of information about the original message, those are required to validate registration codes and the additional queries to gain information or user-specific content
	  *Returns \"cc\" if it is a simple registration
	  *
	  * @param bytes input bytes
	  * @return checkbits
	  * @throws UnsupportedEncodingException 
	  */
	public static byte[] getCheckBits(byte[] bytes) throws UnsupportedEncodingException
	{
		long number;

		byte[] originalByte;
		double outcome;
		long quotient;
		int remainder;
		byte[] checkbits =
		{ 0x0, 0x0 };

		try
		{
			number = bytes.length - 1;
			number = number * 8;
			originalByte = bytes;

			int[] modList = new int[]
			{ 13, 53, 101, 151, 199, 263, 317, 383, 443, 503, 577, 641, 701, 769, 839, 911 };

			int X;
			for (int mod = 0; mod < modList.length; mod++)
			{
				int remainder2 = (int) (number % modList[mod]);
				outcome = (double) remainder2 / (double) 8;
				quotient = (long) java.lang.Math.floor(outcome);
				remainder = (int) java.lang.Math.round((outcome - quotient) * 8);

				if (quotient < 0 || quotient >= originalByte.length)
				{
					System.out.println("oob exception");
				}
				// an out-of-range index throws and is handled by the catch below
				X = originalByte[(int) quotient] & (byte) java.lang.Math.pow((double) 2, (double) remainder);
				checkbits[(int) java.lang.Math.floor(mod / (double) 8)] = (byte) (X | checkbits[(int) java.lang.Math.floor(mod / (double) 8)]);

			}

			String converted = new String(checkbits, "UTF-8");
			// start to generate a cc for simple case
			if (converted.length() == 1)
			{
				checkbits = (new String("cc")).getBytes("UTF-8");
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}

		return checkbits;
	}

	/**
	  * Converts a byte array to a hexadecimal string
	  *
	  * @param bytes Protocol byte array to convert
	  * @return the hexadecimal string containing of the bytes input parameter
	  */
	public static String convertToHex(byte[] bytes)
	{
		StringBuffer strBuffer = new StringBuffer();
		int i, j, half;

		// loop through the array
		for (i = 0; i < bytes.length; i++)
		{
			// higher part hex
			half = (bytes[i] >>> 4) & 0x0f;

			for (j = 0; j <= 1; j++)
			{
				if (half >= 0 && half <= 9)
				{
					strBuffer.append((char) ('0' + half));
				}
				else
				{
					strBuffer.append((char) ('a' + (half - 10)));
				}
				half = bytes[i] & 0x0f;
			}
		}
		return strBuffer.toString();
	}

	/**
	  * Returns the SHA-1 hash of a string as a hexadecimal string
	  *
	  * @param text String for which a hash is needed
	  * @return hash_output_b16 as string
	  * @throws NoSuchAlgorithmException 
	  * @throws UnsupportedEncodingException 
	  */
	public static String hash_output_b16(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		String sha1Msg = null;

		MessageDigest sha1Code = MessageDigest.getInstance("SHA-1");

		sha1Code.update(text.getBytes("UTF-8"), 0, text.length());

		byte[] sha1Hash = sha1Code.digest();

		sha1Msg = convertToHex(sha1Hash);
		return sha1Msg;
	}

	/**
	  * Returns a SHA-1 hash for a given key from the security interface definition
	  *
	  * @param text Protocol String for which a hash is needed
	  * @return byte array of SHA-1 hash, empty on failure
	  */
	public static byte[] hash_output(String text)
	{
		byte[] sha1OutputBytes = new byte[]
		{};
		try
		{

			MessageDigest sha1Code = MessageDigest.getInstance("SHA-1");

			sha1Code.update(text.getBytes("UTF-8"), 0, text.length());

			sha1OutputBytes = sha1Code.digest();

			return sha1OutputBytes;
		}
		catch (NoSuchAlgorithmException e)
		{

		}
		catch (UnsupportedEncodingException e)
		{
		}
		catch (Exception e)
		{
			System.out.println("hash_output160 exception");
		}
		return sha1OutputBytes;
	}

	/**
	  * Returns the byte array of a SHA-1 hash
	  *
	  * @param text Protocol String for which a hash is needed
	  * @return byte array of SHA-1 hash
	  */
	public static byte[] hash_output160(String text)
	{
		byte[] sha1OutputBytes = new byte[]
		{};
		try
		{

			MessageDigest sha1Code = MessageDigest.getInstance("SHA-1");

			sha1Code.update(text.getBytes("UTF-8"), 0, text.length());

			sha1OutputBytes = sha1Code.digest();

			return sha1OutputBytes;
		}
		catch (NoSuchAlgorithmException e)
		{

		}
		catch (UnsupportedEncodingException e)
		{
		}
		catch (Exception e)
		{
			System.out.println("hash_output160 exception");
		}
		return sha1OutputBytes;
	}

	/**
	 * Hashes a file in 32000-byte blocks into a SHA-1 hexadecimal string
	 * 
	 * @param file
	 * @return A hexadecimal string
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 */
	public static String hash_file_output_b16(File file) throws NoSuchAlgorithmException, IOException
	{
		MessageDigest sha1Code = MessageDigest.getInstance("SHA-1");
		FileInputStream input = new FileInputStream(file);
		String hash = "";
		for (int i = 0; i < (int) (file.length() / 32000) + 1; i++)
		{
			byte[] buffer = new byte[32000];
			int read = 0, n;
			while (read < 32000 && (n = input.read(buffer, read, 32000 - read)) > 0) read += n;
			sha1Code.update(buffer);
			hash += convertToHex(sha1Code.digest());
		}
		input.close();
		return hash_output_b16(hash);
	}

}
