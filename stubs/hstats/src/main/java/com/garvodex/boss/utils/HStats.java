// Stand-in of the HStats usage-statistics client (its service can't be reached here): it sends nothing.
package com.garvodex.boss.utils;

public final class HStats {

    public HStats(String modUuid, String version) {
        System.out.println("[HStats] stand-in: usage statistics for mod " + modUuid + " v" + version + " are not sent.");
    }
}
