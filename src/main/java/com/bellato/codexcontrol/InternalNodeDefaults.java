/*
 * Named string constants for relay, base, LAN and WAN node addresses, a separate set of legacy
 * addresses, and a table of default node profiles; the private constructor keeps the class from
 * being instantiated.
 */
package com.bellato.codexcontrol;

final class InternalNodeDefaults {
    static final String DEFAULT_RELAY_URL = "";
    static final String MAC_LAN_URL = "";
    static final String MAC_TRANSCRIBE_WAN = "";
    static final String WINDOWS_NODE_ONE_URL = "";
    static final String WINDOWS_NODE_THREE_URL = "";
    static final String WINDOWS_DEV_WAN_NAME = "";
    static final String WINDOWS_DEV_WAN_URL = "";
    static final String DEFAULT_BASE_URL = "";

    static final String LEGACY_MAC_LAN_URL = "";
    static final String LEGACY_WINDOWS_NODE_ONE_LAN_URL = "";
    static final String LEGACY_WINDOWS_NODE_THREE_LAN_URL = "";
    static final String LEGACY_WINDOWS_DEV_LAN_URL = "";
    static final String LEGACY_WINDOWS_DEV_WAN_URL = "";

    /**
     * Array of string rows with zero rows, so any loop over it does nothing.
     */
    static final String[][] DEFAULT_NODE_PROFILES = {};

    private InternalNodeDefaults() {
    }
}
