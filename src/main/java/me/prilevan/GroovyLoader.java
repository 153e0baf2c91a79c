package me.prilevan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.yaml.snakeyaml.Yaml;

/**
 * Bootstrap class
 */
public class GroovyLoader extends JavaPlugin {
    static Map config;
    static Yaml yaml = new Yaml();

    static {
        // Runs once when the class initializes, before onEnable; a failing artifact is only logged
        // and the others still load.
        List<Artifact> artifacts = getArtifacts();
        for (Artifact artifact : artifacts) {
            try {
                List<String> repositories = getRepositories();
                // The version must be resolved first because it is part of the local and remote
                // path.
                if( artifact.version.isEmpty() || artifact.version.equals("latest") ) {
                    setArtifactLatestVersion(artifact, repositories);
                }
                File artifactFile = artifact.getArtifactFile(getLocalRepository());
                // A file already present is reused as is and never downloaded again.
                if( !artifactFile.exists() ) {
                    downloadFile(artifactFile, artifact, repositories);
                }
                loadJar(artifactFile);
            } catch (Exception e) {
                Bukkit.getLogger().warning("Can not load artifact " + artifact);
            }
        }
    }

    /**
     * Add jar to current ClassLoader
     * @param artifactFile artifact jar-file
     */
    private static void loadJar(File artifactFile) {
        // Assumes the plugin's class loader is a URLClassLoader; a failed cast propagates to the
        // static block, which logs it.
        URLClassLoader classLoader = (URLClassLoader) GroovyLoader.class.getClassLoader();
        try {
            // addURL is protected, so reflection is used to append the jar to the loader that
            // loaded this class.
            Method methodAddURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            methodAddURL.setAccessible(true);
            methodAddURL.invoke(classLoader, artifactFile.toURI().toURL());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Download artifact file from maven repositories
     * @param artifactFile local location for artifact file (will create parent directories if needed)
     * @param artifact artifact to be downloaded
     * @param repositories repositories list
     */
    private static void downloadFile(File artifactFile, Artifact artifact, List<String> repositories) {
        artifactFile.getParentFile().mkdirs();
        // Repositories are tried in config order; the first full download wins.
        for( String repo : repositories ) {
            StringBuilder builder = new StringBuilder();
            builder.append(repo);
            // Ensures one slash between repository and path; an empty repository string throws
            // here.
            if( builder.charAt(builder.length() - 1) != '/' )
                builder.append('/');
            builder.append(artifact.getPath());
            // The file is created before the connection opens, so the catch below deletes it on
            // failure.
            try(FileOutputStream fos = new FileOutputStream(artifactFile)) {
                try( InputStream is = downloadResource(builder.toString()) ) {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) > 0 ) {
                        fos.write(buffer, 0, len);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // don't leave a broken file that would be taken as cached later
                artifactFile.delete();
                continue;
            }
            return;
        }
    }

    /**
     * Return yaml configuration
     * If needed -- copy default configuration to plugin directory, read yaml config
     * @return snakeyaml config
     */
    static Map getYamlConfig() {
        // Read once and kept in a static field; later calls return the same Map.
        if( config == null ) {
            try {
                // Relative to the server's working directory.
                File configFile = new File("plugins/GroovyLoader/config.yml");
                // The bundled default is copied only when no file exists, so edits to an existing
                // file are kept.
                if( !configFile.exists() ) {
                    InputStream is = GroovyLoader.class.getClassLoader().getResourceAsStream("config.yml");
                    configFile.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(configFile)) {
                        byte[] buffer = new byte[256];
                        int len ;
                        while( (len = is.read(buffer)) > 0 )
                            os.write(buffer, 0 , len);
                    }
                }
                try( InputStreamReader reader = new InputStreamReader(new FileInputStream(configFile), "UTF8")  ) {
                    config = yaml.load(reader);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return config;
    }

    /**
     * Get maven repositories
     * @return string-list of repositories
     */
    static List<String> getRepositories() {
        List<String> result = new ArrayList<>();
        List list = (List) getYamlConfig().get("repositories");
        for( Object obj : list ) {
            result.add(obj.toString());
        }
        return result;
    }

    /**
     * Get local maven repository
     * @return java IO File instance
     */
    static File getLocalRepository() {
        return new File(getYamlConfig().get("local-repository").toString());
    }

    /**
     * Get artifacts configuration
     * @return list of artifact description
     */
    static List<Artifact> getArtifacts() {
        List<Artifact> result = new ArrayList<>();
        for( Object t : (Iterable)getYamlConfig().get("artifacts") ) {
            result.add(new Artifact(t.toString()));
        }
        return result;
    }

    /**
     * Download resource (file) by URL
     * @param url Network resource file URL
     * @return Input stream
     */
    static InputStream downloadResource(String url) throws IOException {
        return new URL(url).openStream();
    }

    /**
     * Read maven-metadata.xml as DOM
     * @param repo remote maven repository
     * @param groupId artifact groupId
     * @param artifactId artifact artifactId
     * @return metadata as DOM
     */
    static Document getMavenMetadata( String repo, String groupId, String artifactId ) {
        StringBuilder builder = new StringBuilder();
        builder.append(repo);
        if( builder.charAt(builder.length() - 1) != '/' )
            builder.append('/');
        builder.append(groupId.replace('.','/'));
        builder.append('/');
        builder.append(artifactId);
        builder.append("/maven-metadata.xml");

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // remote metadata must not pull in external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            return db.parse(builder.toString());
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Extract artifact versions from maven medata
     * @param mavenMetadata maven metadata DOM
     * @return string-list of versions found
     */
    static List<String> getVersions(Document mavenMetadata) {
        List<String> result = new ArrayList<>();
        NodeList nodeList = mavenMetadata.getDocumentElement().getElementsByTagName("versioning");
        // Only the first versioning element is read.
        Element versioning = (Element) nodeList.item(0);
        NodeList versionList = versioning.getElementsByTagName("version");
        for( int i = 0 ; i < versionList.getLength(); i++ ) {
            Node node = versionList.item(i);
            if( node instanceof Element) {
                Element versionTag = (Element) node;
                Node textNode = versionTag.getFirstChild();
                if( textNode instanceof Text) {
                    // getWholeText joins adjacent text nodes into one version string.
                    result.add(((Text) textNode).getWholeText());
                }
            }
        }
        return result;
    }

    /**
     * Read all maven remote repositories, replace artifact version for latest
     * @param artifact artifact to be set latest version, as actual string
     * @param repositories list of maven remote repositories
     */
    static void setArtifactLatestVersion( Artifact artifact, List<String> repositories ) {
        // The comparator both orders and de-duplicates versions gathered from all repositories, so
        // last() is the highest.
        TreeSet<String> versions = new TreeSet<>(new VersionStringComparator());
        for( String repo : repositories ) {
            try {
                Document meta = getMavenMetadata(repo, artifact.groupId, artifact.artifactId);
                versions.addAll(getVersions(meta));
            } catch (RuntimeException e) {
                // this repository does not host the artifact, the others may
            }
        }
        // If no repository yields a version, last() throws NoSuchElementException, and the static
        // block logs the artifact as not loaded.
        artifact.version = versions.last();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnable() {
        try {
            // Looked up by name because Groovy is on the class path only if its jar was loaded
            // above; ClassNotFoundException means it was not.
            Class groovySystem = Class.forName("groovy.lang.GroovySystem");
            Method method = groovySystem.getMethod("getVersion");
            String version = (String) method.invoke(null);
            getLogger().info("Groovy version: " + version);
        } catch (ClassNotFoundException e) {
            getLogger().warning("Groovy not loaded!");
        } catch (Exception e) {
            getLogger().warning("Unexpected error!");
        }
    }
}
