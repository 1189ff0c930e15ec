package coldfusion.pdf.service;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record in the conversion log.
 */
public class LogFormatter extends Formatter
{
	@Override
	public String format(LogRecord record)
	{
		return new Date(record.getMillis()) + " " + record.getLevel() + " " + formatMessage(record) + System.lineSeparator();
	}
}
