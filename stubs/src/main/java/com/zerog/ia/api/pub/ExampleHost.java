// Example of the commercial installer host's part (no registry serves the host): it reads the install's
// variables from a properties file, sets the proxies, creates the custom code action and runs one job.
package com.zerog.ia.api.pub;

import com.adobe.ia.action.InstallData;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ExampleHost {

	public static void main(String[] args) throws IOException, InstallException {
		if (args.length != 2 || !(args[0].equals("install") || args[0].equals("uninstall"))) {
			System.err.println("usage: ExampleHost install|uninstall <variables.properties>");
			System.exit(2);
		}
		Properties variables = new Properties();
		try (InputStream in = new FileInputStream(args[1])) {
			variables.load(in);
		}
		run(args[0], variables);
	}

	public static void run(String job, Properties variables) throws InstallException {
		CustomCodeAction.installerProxy = new InstallerProxy(variables);
		CustomCodeAction.uninstallerProxy = new UninstallerProxy();
		InstallData action = new InstallData();
		if (job.equals("install")) {
			action.install(CustomCodeAction.installerProxy);
		} else {
			action.uninstall(CustomCodeAction.uninstallerProxy);
		}
	}
}
