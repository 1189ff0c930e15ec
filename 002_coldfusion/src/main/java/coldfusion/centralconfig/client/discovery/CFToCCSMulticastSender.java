package coldfusion.centralconfig.client.discovery;

/**
 * Announces this server to central configuration servers on the local network.
 * Servers here are given the configuration server's address in ccs.properties: nothing is announced.
 */
public class CFToCCSMulticastSender {

    public static void startMulticastService() {
    }
}
