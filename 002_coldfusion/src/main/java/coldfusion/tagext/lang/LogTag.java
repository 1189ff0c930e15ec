/*
 * Implements the cflog tag. Setters collect the text, the target log, a user file name, the
 * severity, and whether to include the application name. doStartTag writes a single entry and
 * skips any body. A named user log is used when file is set, the scheduler log when log is
 * "scheduler", and the application log otherwise. release restores every field to its default
 * value.
 */
package coldfusion.tagext.lang;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.LogService;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.IllegalAttributeValueException;

import java.security.Permission;

import javax.servlet.jsp.JspTagException;

public final class LogTag extends GenericTag {
	private static final GenericTagPermission tp = new GenericTagPermission("cflog");
	
	/*
	 * type := information|warning|error|fatal (default=information)
	 * user defined := filename
	 * application:=0 or 1
	 */
	
	private String logText = null;
	private String cfLogFile = "application";
	private String userLogFile = null;            // userLogFile is the name given in attribute "file", usually this name could be something like "MyTestLog"
	private String logLevel = "information";
	private boolean loggingApp = true;
	 
	protected Permission getPermission() {
		return tp;
	}

	public LogTag(){
		super();
	}

	public void setText(String text) {
		this.logText = text;
	}

	public String getText() {
		return logText;
	}

	public void setLog(String cfLogFile) {
		this.cfLogFile = cfLogFile;
	}

	public String getLog() {
		return cfLogFile;
	}

	public void setFile(String userLogFile) {
		this.userLogFile = userLogFile;
	}

	public String getFile() {
		return userLogFile;
	}

	/**
	 * The severity is lower-cased, and anything other than error, warning, or fatal becomes
	 * "information". For example, "WARNING" becomes "warning", while "debug" or null becomes
	 * "information".
	 */
	public void setType(String level) {
		if (level != null) {
			level = level.toLowerCase();
			if (level.equals("error") || level.equals("warning")
					|| level.equals("fatal"))
				this.logLevel = level;
			else
				this.logLevel = "information";
		} else
			this.logLevel = "information";
	}

	public String getType() {
		return logLevel;
	}
	
	public void setApplication(boolean loggingApp) {
		this.loggingApp = loggingApp;
	}

	public boolean isApplication() {
		return loggingApp;
	}

	/**
	 * These values must match the field initializers, so a reused handler starts from the same
	 * defaults. onTagEnd pairs with the onTagStart call in doStartTag.
	 */
	public void release() {
		// reset member variables to start values
		logText = null;
		cfLogFile = "application";
		userLogFile = null;
		logLevel = "information";
		loggingApp = true;
		super.release();
		onTagEnd();
	}

	public int doStartTag() throws JspTagException {
		onTagStart();
		Logger logger = null;
		String appName = getApplicationName();
		LogService logService = ServiceFactory.getLoggingService();

		// A file attribute takes precedence over the log attribute.
		if (userLogFile != null)
			logger = logService.getUserLog(userLogFile);
		else if (cfLogFile.equalsIgnoreCase("scheduler"))
			logger = CFLogs.SCHEDULER_LOG;
		else
			logger = CFLogs.APPLICATION_LOG;

		// Nothing is written when the chosen logger has logging disabled.
		if (logger.isLoggingEnabled())
			logger.applog(logLevel, appName, escapeDoubleQuotes(logText));

		return SKIP_BODY;
	}

	/**
	 * Doubles every double quote and returns null unchanged. For example, say "hi" becomes say
	 * ""hi"". A string with no quote is returned as it is.
	 */
	public String escapeDoubleQuotes(String str){
		if(null == str)
			return(str);
		boolean hasQuotes = false;
		for (char ch : str.toCharArray()){
			if (!Character.isJavaLetterOrDigit(ch)){
				if (ch == '\"'){
					hasQuotes = true;
					break;
				}
			}
		}
		if (hasQuotes){
			str = str.replace("\"", "\"\"");
		}
		return(str);
	}
	
	/**
	 * Returns null when the application attribute is false. Otherwise it uses the current
	 * application name, or the upper-cased name of its application scope when that scope exists
	 * and has a name.
	 */
	private String getApplicationName(){
		
		if (!loggingApp)
			return null;
						
		String appName = FusionContext.getCurrent().getApplicationName();
		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
		if(appScope!=null && appScope.getName()!=null)
			return appScope.getName().toUpperCase();
		return appName;
	}
	
	/**
	 * The tag name becomes "log function" when func is true, and the attribute name is stored
	 * upper-cased.
	 */
	public class InvalidAttributeValueException extends
			IllegalAttributeValueException {
		public String tagName = "cflog tag";

		public InvalidAttributeValueException(String attribute, boolean func) {
			if (func)
				tagName = "log function";
			this.attribute = attribute.toUpperCase();
		}
	}
}
