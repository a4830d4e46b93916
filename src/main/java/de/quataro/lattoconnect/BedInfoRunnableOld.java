package de.quataro.lattoconnect;

/**
 * Helper class for a delayed runnable which sends the cmd
 * and schedules a resend
 */
abstract class BedInfoRunnableOld implements Runnable {
    /**
     * Read by run() in anonymous subclasses, where these fields shadow outer variables of the same
     * names, so they must be set before posting.
     */
    String alias;
    int cmd;
    String[] data;
}
