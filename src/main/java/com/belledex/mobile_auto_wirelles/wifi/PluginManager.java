/*
 * Common stop hook for plugin managers that own a channel.
 */
package com.belledex.mobile_auto_wirelles.wifi;

public interface PluginManager {
    void stop();
}
