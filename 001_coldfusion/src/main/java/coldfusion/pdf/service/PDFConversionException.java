/*
 * Carries the HTTP status and error code of a failed PDF service step. The code is also the
 * exception message, and every text accessor returns the printed stack trace.
 */
package coldfusion.pdf.service;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Failure of a PDF service step: the HTTP status to answer and the error code sent to the client.
 */
public class PDFConversionException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int statusCode;
	private String errorCode;

	public PDFConversionException(int statusCode, String errorCode)
	{
		super(errorCode);
		this.statusCode = statusCode;
		this.errorCode = errorCode;
	}

	/**
	 * Used when wrapping a caught exception: its trace replaces this one's, so the log points at
	 * the original failure, while a null trace keeps the trace of this construction.
	 */
	public PDFConversionException(int statusCode, String errorCode, StackTraceElement[] trace)
	{
		this(statusCode, errorCode);
		if (trace != null)
		{
			setStackTrace(trace);
		}
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorCode;
	}

	public String getStackTraceText()
	{
		StringWriter writer = new StringWriter();
		printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public String getDetails()
	{
		return getStackTraceText();
	}

	public String getErrorDetails()
	{
		return getStackTraceText();
	}
}
