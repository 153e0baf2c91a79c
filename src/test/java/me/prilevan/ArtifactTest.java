package me.prilevan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Artifact coordinates to Maven's repository layout
 */
class ArtifactTest {

    /**
     * Coordinates with three and with five parts
     */
    @Test
    void pathAndFileNameFollowMavenLayout() {
        // Group dots become folders. A fourth part is appended after a dash, a fifth replaces the
        // jar extension.
        assertEquals("org/codehaus/groovy/groovy/3.0.25/groovy-3.0.25.jar", new Artifact("org.codehaus.groovy:groovy:3.0.25").getPath());
        assertEquals("javax/servlet/javax.servlet-api/3.1.0/javax.servlet-api-3.1.0-sources.zip",
                new Artifact("javax.servlet:javax.servlet-api:3.1.0:sources:zip").getPath());
    }
}
