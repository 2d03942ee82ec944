package com.evvalio.sds.servers.sds;

/**
 * Holder of the version number
 */
public class Version {

    public static final String VERSION_NUMBER="MR1.8.2";
}
