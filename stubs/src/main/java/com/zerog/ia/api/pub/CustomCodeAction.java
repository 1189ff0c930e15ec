// Stand-in for the commercial installer host's API (custom code action base class); no registry serves it.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {

	protected static InstallerProxy installerProxy;
	protected static UninstallerProxy uninstallerProxy;

	public abstract void install(InstallerProxy installerProxy) throws InstallException;

	public abstract void uninstall(UninstallerProxy uninstallerProxy) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
