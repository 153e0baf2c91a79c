// Stand-in for the Bukkit API's JavaPlugin: only what GroovyLoader calls.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

/**
 * Base class of a plug-in's main class
 */
public abstract class JavaPlugin {

    /**
     * Get this plug-in's logger
     * @return plug-in logger
     */
    public Logger getLogger() {
        // Unlike Bukkit's PluginLogger, this adds no plug-in name prefix.
        return Logger.getLogger(getClass().getName());
    }

    /**
     * Called by the server once the plug-in is loaded
     */
    public void onEnable() {
    }
}
