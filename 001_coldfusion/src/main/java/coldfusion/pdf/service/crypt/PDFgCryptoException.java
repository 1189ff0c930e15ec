/*
 * Marks token failures from PdfKeyStore as a kind of PDFConversionException, so handlers of the
 * parent catch them too; both constructors pass straight through.
 */
package coldfusion.pdf.service.crypt;

import coldfusion.pdf.service.PDFConversionException;

/**
 * Failure while issuing or checking a session token.
 */
public class PDFgCryptoException extends PDFConversionException
{
	private static final long serialVersionUID = 1L;

	public PDFgCryptoException(int statusCode, String errorCode)
	{
		super(statusCode, errorCode);
	}

	public PDFgCryptoException(int statusCode, String errorCode, StackTraceElement[] trace)
	{
		super(statusCode, errorCode, trace);
	}
}
