// Stand-in for the Bukkit API's org.bukkit.Bukkit: only what GroovyLoader calls.
package org.bukkit;

import java.util.logging.Logger;

/**
 * Server-wide access point
 */
public final class Bukkit {

    /**
     * Get the server's logger
     * @return server logger
     */
    public static Logger getLogger() {
        return Logger.getLogger("Minecraft");
    }
}
