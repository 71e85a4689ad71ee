package com.baidu.speech.dcs.connection;

import stubs.LcServer;

/**
 * The app's long-connection settings, which the SDK reads by reflection (Util, by this name): plain
 * TCP to the long-connection server on this machine, the stand-in stubs.LcServer on its default
 * port; an app points port elsewhere before startLcService.
 */
public class DumiParams {
    public static int port = LcServer.DEFAULT_PORT;

    public static String getDcsLCUrl() {
        return "localhost";
    }

    public static int getDcsLCPort() {
        return port;
    }

    /**
     * 0 asks for plain TCP, which is what the server on this machine speaks.
     */
    public static int isDcsLCSSlSocket() {
        return 0;
    }

    public static String getCuid() {
        return "example-cuid";
    }

    public static String getDcsLCPam() {
        return "example-pam";
    }
}
