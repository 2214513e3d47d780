package com.belledex.mobile_auto_wirelles.flutter;

/**
 * Defaults of a device connection: the ping interval when a profile gives none, and how many
 * intervals pass without a request before the connection is dropped.
 */
public class NetworkConfig {
    public static int timeoutMillis = 10000;
    public static int retryCount = 3;
}
