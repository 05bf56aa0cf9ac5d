/*
 * Nine constants naming mobile data conditions, from transitions to failure.
 */
package com.caltaren.smartwifihotspot;

public enum MobileDataState {

    DISABLING,
    DISABLED,
    ENABLING,
    ENABLED,
    SUSPENDED,
    UNKNOWN,
    OTHER_DATA_TYPE,
    NO_ACTIVE_NETWORK,
    FAIL

}
