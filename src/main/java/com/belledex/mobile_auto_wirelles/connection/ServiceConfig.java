package com.belledex.mobile_auto_wirelles.connection;

public class ServiceConfig {
    public static class HostPort {
        public HostPort(String address, int port) {
        }
    }

    public ServiceConfig(HostPort hostPort,
                         boolean isDirectAAPort) {

    }

}
