/*
 * Decides whether a node URL may be used. Any https URL with a host and no user-info passes. Plain
 * http passes only for a dotted four-part numeric host in a private LAN range or the 100.64/10
 * overlay range. Anything that fails to parse is refused.
 */
package com.bellato.codexcontrol;

import java.net.URI;
import java.util.Locale;

final class NodeTransportPolicy {
    private NodeTransportPolicy() {}

    static boolean allowsCustomerNodeUrl(String value) {
        try {
            URI uri = new URI(value == null ? "" : value.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            String host = uri.getHost();
            if (host == null || host.isEmpty() || uri.getUserInfo() != null) return false;
            if ("https".equals(scheme)) return true;
            if (!"http".equals(scheme)) return false;
            String[] parts = host.split("\\.");
            if (parts.length != 4) return false;
            int first = parseOctet(parts[0]), second = parseOctet(parts[1]);
            if (first < 0 || second < 0 || parseOctet(parts[2]) < 0 || parseOctet(parts[3]) < 0) return false;
            return isTailscaleOverlay(first, second) || isPrivateLan(first, second);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Delegates to the customer rule, so callers in every build get the same check.
     */
    static boolean allowsForCurrentBuild(String value) { return allowsCustomerNodeUrl(value); }

    static String customerRequirement() {
        return "客户版只允许 HTTPS 地址、局域网地址（192.168./10./172.16-31.）或 Tailscale 专网地址（100.64/10）";
    }

    private static int parseOctet(String part) {
        try { int value = Integer.parseInt(part); return value < 0 || value > 255 ? -1 : value; }
        catch (Exception error) { return -1; }
    }

    private static boolean isPrivateLan(int first, int second) {
        return first == 10 || (first == 192 && second == 168) || (first == 172 && second >= 16 && second <= 31);
    }

    private static boolean isTailscaleOverlay(int first, int second) {
        // 100.64/10 spans second octets 64 through 127, so 100.101.x.x passes and 100.128.x.x does
        // not.
        return first == 100 && second >= 64 && second <= 127;
    }
}
