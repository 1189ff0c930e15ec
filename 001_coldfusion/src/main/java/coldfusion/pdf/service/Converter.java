/*
 * Contract a conversion back end fulfils: convert input into a response using a given service and
 * timeout, plus encryption, cancellation and authentication by server id, settings access and
 * shutdown.
 */
package coldfusion.pdf.service;

import coldfusion.pdf.service.crypt.PDFgCryptoException;

import javax.servlet.http.HttpServletResponse;

public interface Converter
{

	public boolean convert(String input,
			HttpServletResponse response,
			ConversionService service,
			long timeout)
			throws PDFConversionException;

	public byte[] encrypt(String serverId)
			throws PDFgCryptoException;

	public void cancelRequest(String serverId);

	public boolean authenticate(String serverId,
			String authToken)
			throws PDFConversionException;

	public ConverterSettings getSettings();

	public void shutdown();
}
