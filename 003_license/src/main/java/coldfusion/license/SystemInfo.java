package coldfusion.license;

import java.io.File;

/**
 * Facts about this installation that an activation request reports.
 */
public class SystemInfo {

    private int numCores;
    private boolean docker;

    public static boolean isRunningInsideDocker() {
        return new File("/.dockerenv").exists();
    }

    public void loadInfo(String serverHome) {
        numCores = Runtime.getRuntime().availableProcessors();
        docker = isRunningInsideDocker();
    }

    public int getNumCores() {
        return numCores;
    }

    /** The server runs as a web application in a servlet container. */
    public String getDeploymentType() {
        return "j2ee";
    }

    public boolean isMultiInstanceManager() {
        return false;
    }

    public boolean isDocker() {
        return docker;
    }
}
