package cseo.jodaf.client.controller;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the user file (CSEOUser.info) under a key derived from a key string, and converts
 * between bytes and hex text for the workspace file.
 */
public class EncryptionTool
{
	private static final int IV_LENGTH = 12;

	/** AES-GCM under the SHA-256 of the key string; the result is the IV and the cipher text as hex. */
	public static String encrypt(String text, String key) throws GeneralSecurityException
	{
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] b = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, b, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, b, IV_LENGTH, encrypted.length);
		return byteArrayToHexString(b);
	}

	/** The inverse of encrypt. With the wrong key the authentication fails and an exception is thrown. */
	public static String decrypt(String text, String key) throws GeneralSecurityException
	{
		byte[] b = hexStringToByteArray(text.trim());
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(b, IV_LENGTH));
		return new String(cipher.doFinal(b, IV_LENGTH, b.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static Cipher getCipher(int mode, String key, byte[] iv) throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(digest, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	public static String byteArrayToHexString(byte[] b)
	{
		StringBuffer buf = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++)
		{
			buf.append(Character.forDigit((b[i] >> 4) & 0xF, 16));
			buf.append(Character.forDigit(b[i] & 0xF, 16));
		}
		return buf.toString();
	}

	public static byte[] hexStringToByteArray(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
