/*
 * Reads the app's version name and a local ip address, answering "" when either can't be found.
 */
package util;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class DeviceInfo {

    /** the app's version name, or "" */
    public static String getVersion(Context context) {
        try {
            // versionName may be null, which is turned into "" just below.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }

    /** the first address of this device that is not a loopback one, IPv4 or IPv6 as asked, or "" */
    public static String getIpAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // The interface list's order decides, so with several networks the first
                    // listed wins; useIPv4 false takes any non-IPv4 address, including link-local
                    // IPv6 ones.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }
}
