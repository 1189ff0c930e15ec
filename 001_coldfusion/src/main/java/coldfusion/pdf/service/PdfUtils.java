/*
 * Static helpers that read the platform (operating system, this JVM's process id, the system font
 * folder), plus the fixed XML control messages sent to converter processes.
 */
package coldfusion.pdf.service;

import java.io.File;

/**
 * Platform details and the control messages sent to the converter process.
 */
public final class PdfUtils
{
	private PdfUtils()
	{
	}

	public static boolean isWindows()
	{
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static long getProcessId()
	{
		return ProcessHandle.current().pid();
	}

	public static String getFontDirectory()
	{
		String dir;
		if (isWindows())
		{
			dir = System.getenv("WINDIR") + File.separator + "Fonts";
		}
		else if (System.getProperty("os.name").startsWith("Mac"))
		{
			dir = "/Library/Fonts";
		}
		else
		{
			dir = "/usr/share/fonts";
		}
		// Example: on Linux without /usr/share/fonts the result is null rather than a path that
		// does not exist.
		return new File(dir).isDirectory() ? dir : null;
	}

	public static String buildInitialiseXml(ConverterSettings settings)
	{
		return "<InitializePDF/>";
	}

	public static String buildTerminateXml()
	{
		return "<TerminatePDF/>";
	}
}
