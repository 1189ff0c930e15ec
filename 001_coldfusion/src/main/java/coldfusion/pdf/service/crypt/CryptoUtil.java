package coldfusion.pdf.service.crypt;

import coldfusion.pdf.service.ErrorMessages;

/**
 * Decryption of embedded strings. The strings stay encoded: this build holds no decoder for them.
 */
public class CryptoUtil
{
	public static String decryptString(String cipherText, String key) throws PDFgCryptoException
	{
		throw new PDFgCryptoException(500, ErrorMessages.serviceInitError);
	}
}
