package com.milalix.tinyapp.https;

/**
 * How a data request ended.
 */
public enum DataReqResult {
    /**
     * NET_ERROR when offline, SYS_ERROR when a call fails while online.
     */
    SUCCESS, SYS_ERROR, NET_ERROR
}
