/*
 * Derives a machine identifier. The first interface reporting a nonempty hardware address is
 * written as uppercase hex, two digits per byte with no separator (bytes 0x0A, 0xFF give 0AFF),
 * and passed to StringUtil.md5. Any exception, or no such interface, yields StringUtil.md5 of
 * "UNKNOWN".
 */
package tools.mv.backend.util;

import java.net.NetworkInterface;
import java.util.Enumeration;

public class MacUtil {

    public static String getMac() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        sb.append(String.format("%02X", b));
                    }
                    return StringUtil.md5(sb.toString());
                }
            }
        } catch (Exception ignored) {
        }
        return StringUtil.md5("UNKNOWN");
    }

}
