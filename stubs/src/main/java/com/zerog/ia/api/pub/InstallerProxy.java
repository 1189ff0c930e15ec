// Stand-in for the commercial installer host's API (the install-time proxy); no registry serves it.
package com.zerog.ia.api.pub;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy {

	private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_]+)\\$");

	private final Properties variables;

	public InstallerProxy(Properties variables) {
		this.variables = variables;
	}

	/** Replaces each $NAME$ with the variable's value, itself substituted; an unset variable gives "". */
	public String substitute(String text) {
		Matcher m = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = variables.getProperty(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : substitute(value)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
