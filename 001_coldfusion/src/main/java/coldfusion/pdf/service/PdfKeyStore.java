/*
 * Issues and checks per-server session tokens with AES-GCM. loadPublicKey prepares a 128-bit AES
 * key generator. encryptWithNewKey makes a fresh key for a server id, stores it, and returns the
 * id sealed under that key. decrypt accepts a token only if it opens under the stored key for that
 * id and names the same id. releaseKey drops the key, so tokens for that id fail afterwards.
 */
package coldfusion.pdf.service;

import coldfusion.pdf.service.crypt.PDFgCryptoException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.servlet.http.HttpServletResponse;

/**
 * Session tokens of registered servers: register issues a new AES key per server id and answers the
 * server id encrypted with it; convert checks that the token decrypts to the server id.
 */
public final class PdfKeyStore
{
	/**
	 * One key per server id; registering an id again replaces its key, which makes its earlier
	 * tokens fail.
	 */
	private static final Hashtable<String, SecretKey> keys = new Hashtable<String, SecretKey>();
	private static final SecureRandom random = new SecureRandom();
	private static KeyGenerator keyGenerator;

	private PdfKeyStore()
	{
	}

	public static synchronized void loadPublicKey(String servletRoot) throws PDFConversionException
	{
		try
		{
			// Until this runs keyGenerator is null, so encryptWithNewKey fails with a
			// NullPointerException, which surfaces as SESSION_ID_FAILURE.
			keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(128, random);
		}
		catch (GeneralSecurityException e)
		{
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ErrorMessages.serviceInitError, e.getStackTrace());
		}
	}

	public static synchronized byte[] encryptWithNewKey(String serverId) throws PDFgCryptoException
	{
		try
		{
			SecretKey key = keyGenerator.generateKey();
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(serverId.getBytes(StandardCharsets.UTF_8));
			// Token layout: a 12-byte IV, then the ciphertext with its 16-byte GCM tag. Example:
			// server id "abc" gives 12 + 3 + 16 = 31 bytes, which URL-safe Base64 turns into 44
			// characters.
			byte[] token = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, token, 0, iv.length);
			System.arraycopy(sealed, 0, token, iv.length, sealed.length);
			keys.put(serverId, key);
			return Base64.getUrlEncoder().encode(token);
		}
		catch (GeneralSecurityException | RuntimeException e)
		{
			throw new PDFgCryptoException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ErrorMessages.sessionIdFailure, e.getStackTrace());
		}
	}

	public static void releaseKey(String serverId)
	{
		keys.remove(serverId);
	}

	public static String decrypt(String serverId, String authToken) throws PDFgCryptoException
	{
		SecretKey key = keys.get(serverId);
		try
		{
			byte[] token = Base64.getUrlDecoder().decode(authToken);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The first 12 bytes are read back as the IV. An unknown or released id gives a null
			// key, and a token shorter than 12 bytes or altered fails here or in doFinal; each of
			// these ends in SERVER_AUTH_FAILURE below.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, token, 0, 12));
			String id = new String(cipher.doFinal(token, 12, token.length - 12), StandardCharsets.UTF_8);
			if (id.equals(serverId))
			{
				return id;
			}
		}
		catch (GeneralSecurityException | RuntimeException e)
		{
			// wrong, damaged or released token: refused below
		}
		throw new PDFgCryptoException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorMessages.serverAuthFailure);
	}
}
