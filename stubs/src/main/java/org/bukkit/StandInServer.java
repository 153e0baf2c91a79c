// Stand-in for a Bukkit server: loads each plugins/*.jar as Bukkit does and enables it. Nothing more.
package org.bukkit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Server main, run in a server folder
 */
public class StandInServer {

    /**
     * For each plugins/*.jar: load the main class named in its plugin.yml through a class loader
     * of its own over that jar, create the plug-in and enable it
     * @param args unused
     * @throws Exception when a plug-in can not be loaded
     */
    public static void main(String[] args) throws Exception {
        for( File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar")) ) {
            URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, StandInServer.class.getClassLoader());
            Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main").toString(), true, loader).getDeclaredConstructor().newInstance();
            // Bukkit calls onLoad before onEnable; this stub only enables.
            plugin.onEnable();
        }
    }
}
