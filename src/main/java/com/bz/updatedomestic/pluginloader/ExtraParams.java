/*
 * Holds one shared static game identifier, set when the class loads.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    public static String gameId;

    public ExtraParams() {
    }

    static {
        ExtraParams.gameId = "35731";
    }
}
