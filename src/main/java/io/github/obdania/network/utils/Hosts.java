/*
 * Turns textual IPv4 and IPv6 addresses into raw bytes and checks host names, all without DNS
 * lookups; any invalid input yields null or false instead of an exception. toInetAddress combines
 * them, trying IPv4 before IPv6, and pairs the bytes with the host name through
 * InetAddress.getByAddress.
 */
package io.github.obdania.network.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Hosts {
    public static byte[] parseIpv4(String ipv4) {
        byte[] bytes = new byte[4];
        int i = 0;
        int len = ipv4.length();
        // n is the current octet's value, m its digit count and i the number of octets already
        // stored.
        int n = 0, m = 0;
        for (int j = 0; j < len; j++) {
            char c = ipv4.charAt(j);
            if (c >= '0' && c <= '9') {
                if (m == 3) {
                    return null;
                }
                if (m > 0 && n == 0) {
                    return null;
                }
                m++;
                n *= 10;
                n += c - '0';
                if (n > 0xff) {
                    return null;
                }
            } else if (c == '.') {
                if (i == 3) {
                    return null;
                }
                if (m == 0) {
                    return null;
                }
                bytes[i++] = (byte) n;
                n = 0;
                m = 0;
            } else {
                return null;
            }
        }
        if (i != 3) {
            return null;
        }
        if (m == 0) {
            return null;
        }
        bytes[i] = (byte) n;
        return bytes;
    }

    public static byte[] parseIpv6(String ipv6) {
        byte[] bytes = new byte[16];
        int index = 0;
        int start = 0, end = -1, len;
        // The -1 limit keeps empty groups, so "::" shows up as an empty part. A leading or
        // trailing "::" yields two empty parts and one of them is dropped, while a single leading
        // or trailing colon is rejected.
        String[] parts = ipv6.split(":", -1);
        len = parts.length - 1;
        if (parts[0].length() == 0) {
            if (len > 0 && parts[1].length() == 0) {
                start = 1;
            } else {
                return null;
            }
        }
        if (parts[len].length() == 0) {
            if (len - start > 0 && parts[len - 1].length() == 0) {
                --len;
            } else {
                return null;
            }
        }
        if (len - start + 1 > 8) {
            return null;
        }
        for (int j = start; j <= len; j++) {
            if (parts[j].length() == 0) {
                if (end >= 0) {
                    return null;
                }
                // end records the byte offset of the "::" gap; a second gap fails.
                end = index;
                continue;
            }
            // Dotted IPv4 is allowed only as the final group and supplies four bytes.
            if (parts[j].indexOf('.') >= 0) {
                if (j < len) {
                    return null;
                }
                if (j > 6) {
                    return null;
                }
                byte[] ipv4 = Hosts.parseIpv4(parts[j]);
                if (ipv4 == null) {
                    return null;
                }
                for (int i = 0; i < 4; i++) {
                    bytes[index++] = ipv4[i];
                }
                break;
            }
            try {
                for (int i = 0; i < parts[j].length(); i++) {
                    // Each character is checked as a hex digit first because parseInt would also
                    // accept a leading sign.
                    if (Character.digit(parts[j].charAt(i), 16) < 0) {
                        return null;
                    }
                }
                int value = Integer.parseInt(parts[j], 16);
                if (value > 0xFFFF || value < 0) {
                    return null;
                }
                bytes[index++] = (byte) (value >>> 8);
                bytes[index++] = (byte) (value & 0xFF);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Without a gap the groups must fill all 16 bytes.
        if (index < 16 && end < 0) {
            return null;
        }
        // Groups after the gap move to the end and the gap is zero-filled. For "1::2", index is 4
        // and end is 2, so bytes 2-3 move to 14-15 and bytes 2-13 become zero.
        if (end >= 0) {
            start = 16 - index + end;
            System.arraycopy(bytes, end, bytes, start, index - end);
            while (end < start) {
                bytes[end] = 0;
                end++;
            }
        }
        return bytes;
    }

    /**
     * A valid host is at most 253 characters of lowercase letters, digits, hyphens and dots, split
     * into labels of 1 to 63 characters, so uppercase letters, empty labels and a trailing dot all
     * fail.
     */
    public static boolean isValidHost(String host) {
        if (host == null) {
            return false;
        }
        if (host.length() > 253) {
            return false;
        }
        int n = 0;
        for (int i = 0, s = host.length(); i < s; ++i) {
            char c = host.charAt(i);
            if (c == '.') {
                if (n < 1 || n > 63) {
                    return false;
                }
                n = 0;
            } else {
                ++n;
            }
            if (!(c >= 'a' && c <= 'z') &&
                    !(c >= '0' && c <= '9') &&
                    c != '-' && c != '.') {
                return false;
            }
        }
        return n >= 1 && n <= 63;
    }

    public static boolean isValidIp(String ip) {
        return ip != null && (parseIpv4(ip) != null || parseIpv6(ip) != null);
    }

    public static InetAddress toInetAddress(String host, String ip) {
        if (!isValidHost(host)) {
            return null;
        }
        if (ip == null) {
            return null;
        }
        byte[] bytes = parseIpv4(ip);
        if (bytes == null) {
            bytes = parseIpv6(ip);
        }
        if (bytes == null) {
            return null;
        }
        try {
            return InetAddress.getByAddress(host, bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
