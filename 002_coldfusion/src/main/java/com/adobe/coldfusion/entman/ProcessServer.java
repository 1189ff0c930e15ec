package com.adobe.coldfusion.entman;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts and stops server instances.
 */
public class ProcessServer {

    /** System property: the server's control command line; the action is appended to it. */
    public static final String COMMAND_PROPERTY = "coldfusion.server.command";

    public static class LinuxCommandUtils {

        /**
         * The command that runs an action (start, stop, restart) on the server installed at rootDir:
         * the command line that the system property coldfusion.server.command gives, else the server's
         * control script bin/coldfusion, with the action; jvmConfig is the JVM settings file it reads.
         */
        public static List<String> getCommand(String jvmConfig, String rootDir, String action) {
            List<String> cmd = new ArrayList<String>();
            String command = System.getProperty(COMMAND_PROPERTY, "").trim();
            if (command.length() > 0) {
                cmd.addAll(Arrays.asList(command.split("\\s+")));
            } else {
                cmd.add(rootDir + File.separator + "bin" + File.separator + "coldfusion");
            }
            cmd.add(action);
            return cmd;
        }
    }
}
