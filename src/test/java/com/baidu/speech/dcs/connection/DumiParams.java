package com.baidu.speech.dcs.connection;

/** The app's long-connection settings, read by reflection: a plain TCP server on this machine. */
public class DumiParams {
    static int port;

    public static String getDcsLCUrl() {
        return "127.0.0.1";
    }

    public static int getDcsLCPort() {
        return port;
    }

    public static int isDcsLCSSlSocket() {
        return 0;
    }

    public static String getCuid() {
        return "test-cuid";
    }

    public static String getDcsLCPam() {
        return "pam";
    }
}
