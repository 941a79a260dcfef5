// Stand-in for the protocol library's IP helper: an IPv4 address as a number.
package com.adventnet.protocol.ip.internal;

public class IpUtil {

    /** "10.0.0.1" gives 167772161; null when the text is no dotted IPv4 address. */
    public static Long getAddrLong(String address) {
        String[] parts = address == null ? new String[0] : address.trim().split("\\.");
        if (parts.length != 4) {
            return null;
        }
        long value = 0;
        for (String part : parts) {
            int octet;
            try {
                octet = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return null;
            }
            if (octet < 0 || octet > 255) {
                return null;
            }
            value = (value << 8) | octet;
        }
        return value;
    }
}
