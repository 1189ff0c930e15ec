// Stand-in for the commercial installer host's API (the uninstall-time proxy); no registry serves it.
package com.zerog.ia.api.pub;

public class UninstallerProxy {
}
