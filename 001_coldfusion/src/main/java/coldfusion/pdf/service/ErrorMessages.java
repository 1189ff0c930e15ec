/*
 * Defines the error codes, as string constants, that PDFConversionException carries and the
 * service sends to clients; the class cannot be instantiated.
 */
package coldfusion.pdf.service;

/**
 * Error codes the PDF service sends to its clients.
 */
public final class ErrorMessages
{
	/**
	 * These codes are also compared with equals when a service is handed back: a timeout, a failed
	 * connection, or a conversion error on an ended process keeps the service out of the idle
	 * queue.
	 */
	public static final String connectionFailed = "FAILED_CONNECTING_SERVICE";
	public static final String conversionError = "CONVERSION_ERROR";
	public static final String conversionTimeout = "CONVERSION_TIMEOUT";
	public static final String converterPathUnresolved = "CONVERTER_PATH_UNRESOLVED";
	public static final String emptyConversionData = "EMPTY_CONVERSION_DATA";
	public static final String noFreeService = "NO_FREE_SERVICE";
	public static final String portNotFound = "NO_PORT_AVAILABLE";
	public static final String processCreateFailure = "PROCESS_CREATE_FAILURE";
	public static final String queueFull = "QUEUE_FULL";
	public static final String serverAuthFailure = "SERVER_AUTH_FAILURE";
	public static final String serverRegistrationFailure = "SERVER_REGISTRATION_FAILURE";
	public static final String serviceInitError = "SERVICE_INIT_ERROR";
	public static final String sessionIdFailure = "SESSION_ID_FAILURE";
	public static final String unsupportedAction = "UNSUPPORTED_ACTION";

	private ErrorMessages()
	{
	}
}
