package me.prilevan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Loading artifacts, through the plug-in loaded as the host loads it
 */
class GroovyLoaderTest {
    static final String GROOVY = "org/codehaus/groovy/groovy/";
    /**
     * This path is relative to the working directory, not the temp folder, so each start first
     * deletes what an earlier test left there.
     */
    static final Path CONFIG = Paths.get("plugins/GroovyLoader/config.yml");

    @TempDir
    Path dir;

    /**
     * Write config.yml (or none), then initialise and enable the plug-in in a class loader of its own
     * @param config config.yml content, null for a first start
     * @return what was logged
     */
    static String start(String config) throws Exception {
        Files.deleteIfExists(CONFIG);
        if( config != null ) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, config);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(out, new SimpleFormatter());
        // Plug-in and server loggers pass their records up to the root logger, so this handler
        // sees both.
        Logger.getLogger("").addHandler(handler);
        URL[] classPath = { location(Artifact.class), location(Bukkit.class), location(Yaml.class) };
        // With the platform loader as parent, the test's class path stays out, so each start loads
        // the plug-in and its static state anew.
        try( URLClassLoader loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader()) ) {
            Object plugin = Class.forName("me.prilevan.GroovyLoader", true, loader).getConstructor().newInstance();
            plugin.getClass().getMethod("onEnable").invoke(plugin);
        } finally {
            // StreamHandler buffers, so without the flush the log could come back short. Removing
            // the handler stops later starts from writing here.
            handler.flush();
            Logger.getLogger("").removeHandler(handler);
        }
        return out.toString();
    }

    /**
     * Find where a class is loaded from
     * @param type a class
     * @return the class path entry it comes from
     */
    static URL location(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    /**
     * Write the Groovy maven-metadata.xml of a repository
     * @param repo repository folder
     * @param versions versions it lists
     */
    static void metadata(Path repo, String... versions) throws Exception {
        Path file = repo.resolve(GROOVY + "maven-metadata.xml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "<metadata><versioning><versions><version>" + String.join("</version><version>", versions) + "</version></versions></versioning></metadata>");
    }

    /**
     * Put the Groovy 3.0.25 jar in a repository
     * @param repo repository folder
     */
    static void groovyJar(Path repo) throws Exception {
        Path jar = repo.resolve(GROOVY + "3.0.25/groovy-3.0.25.jar");
        Files.createDirectories(jar.getParent());
        // The jar is taken from the working directory. Files.copy fails if the target already
        // exists.
        Files.copy(Paths.get("groovy-3.0.25.jar"), jar);
    }

    /**
     * latest takes the newest version of all repositories, one of which does not host it at all;
     * the jar comes from the one that holds it
     */
    @Test
    void latestIsTheNewestOfAllRepositoriesAndIsDownloadedFromOneThatHoldsIt() throws Exception {
        Path first = dir.resolve("first"), second = dir.resolve("second"), local = dir.resolve("local");
        metadata(first, "2.5.23", "3.0.9");
        metadata(second, "2.5.23", "3.0.25");
        groovyJar(second);
        // The missing none repository and first's older 3.0.9 must not keep latest from resolving
        // to 3.0.25.
        String log = start("repositories: ['" + dir.resolve("none").toUri() + "', '" + first.toUri() + "', '" + second.toUri()
                + "']\nlocal-repository: '" + local + "'\nartifacts: ['org.codehaus.groovy:groovy:latest']\n");
        assertTrue(Files.exists(local.resolve(GROOVY + "3.0.25/groovy-3.0.25.jar")));
        assertTrue(log.contains("Groovy version: 3.0.25"), log);
    }

    /**
     * A jar in local-repository is used with no repository holding it; a failed download leaves no file
     */
    @Test
    void localJarIsUsedAndOneFoundNowhereLeavesNoFile() throws Exception {
        Path local = dir.resolve("local");
        groovyJar(local);
        String log = start("repositories: ['" + dir.resolve("empty").toUri() + "']\nlocal-repository: '" + local
                + "'\nartifacts: ['org.codehaus.groovy:groovy:3.0.25', 'org.codehaus.groovy:groovy-json:3.0.25']\n");
        assertTrue(log.contains("Groovy version: 3.0.25"), log);
        // groovy-json is in no repository.
        assertFalse(Files.exists(local.resolve("org/codehaus/groovy/groovy-json/3.0.25/groovy-json-3.0.25.jar")));
    }

    /**
     * A first start copies the default config as it is in the jar; with no Groovy loaded, onEnable says so
     */
    @Test
    void firstStartCopiesDefaultConfig() throws Exception {
        String log = start(null);
        // This works only while Artifact is loaded from a class folder, not from a jar.
        assertEquals(Files.readString(Paths.get(location(Artifact.class).toURI()).resolve("config.yml")), Files.readString(CONFIG));
        assertTrue(log.contains("Groovy not loaded!"), log);
    }
}
