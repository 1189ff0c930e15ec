// Stand-in for the commercial installer host's API (the exception a custom code action throws); no registry serves it.
package com.zerog.ia.api.pub;

public class InstallException extends Exception {

	public InstallException(String message) {
		super(message);
	}
}
