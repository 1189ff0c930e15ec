package coldfusion.license.UsageAnalytics.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

/**
 * Identifiers that bind an online licence to this machine: the primary one is derived from the
 * host name, the operating system and the hardware addresses; the secondary one from the primary.
 */
public class MachineIdentity {

    public String generatePrimaryIdentifier() {
        StringBuilder sb = new StringBuilder();
        sb.append(System.getProperty("os.name")).append('|').append(System.getProperty("os.arch"));
        try {
            sb.append('|').append(InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            // no host name: the identifier rests on the rest
        }
        List<String> macs = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            while (nics != null && nics.hasMoreElements()) {
                NetworkInterface nic = nics.nextElement();
                byte[] mac = nic.isLoopback() || nic.isVirtual() ? null : nic.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder m = new StringBuilder();
                    for (byte b : mac) {
                        m.append(String.format("%02X", b));
                    }
                    macs.add(m.toString());
                }
            }
        } catch (Exception e) {
            // no interfaces readable
        }
        Collections.sort(macs);
        for (String mac : macs) {
            sb.append('|').append(mac);
        }
        return UUID.nameUUIDFromBytes(sb.toString().getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }

    public String generateSecondaryIdentifier(String primary) {
        if (primary == null) {
            return null;
        }
        return UUID.nameUUIDFromBytes(("2|" + primary).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }

    /** No cloud is detected: the activation request says "NA". */
    public CloudInfo getCloudInfo() {
        return new CloudInfo(false, null);
    }
}
