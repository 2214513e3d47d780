package com.belledex.mobile_auto_wirelles.connection;

/**
 * There is no constructor or setter, so every getter returns null until the fields are set from
 * inside this package or by reflection.
 */
public class WifiCredentials {
    public String getBssid() {
        return bssid;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    @d.c.e.w.c_2(value="name")
    String name;
    @d.c.e.w.c_2(value="password")
    String password;
    @d.c.e.w.c_2(value="bssid")
    String bssid;
}
