/*
 * Three constants for the active network: none, connected, another type.
 */
package com.caltaren.smartwifihotspot;

public enum WifiState {

    NO_ACTIVE_NETWORK,
    CONNECTED,
    OTHER_DATA_TYPE

}
