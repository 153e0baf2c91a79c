/*
 * Parses a colon-separated coordinate into group, artifact, version, classifier and extension,
 * then builds the repository-relative path and file name from those fields; the fields are public
 * and mutable, so later changes show in both.
 */
package me.prilevan;

import java.io.File;

public class Artifact {

    public final String baseName;

    public String groupId = "";
    public String artifactId = "";
    public String version = "";
    public String classifier = "";
    public String ext = "jar";

    public Artifact(String baseName) {

        this.baseName = baseName;

        // Missing trailing parts keep their defaults, e.g. "org.example:lib:1.0" gives an empty
        // classifier and extension "jar".
        String [] parts = baseName.split(":");
        if( parts.length > 0 )
            groupId = parts[0];
        if( parts.length > 1 )
            artifactId = parts[1];
        if( parts.length > 2 )
            version = parts[2];
        if( parts.length > 3 )
            classifier = parts[3];
        if( parts.length > 4 )
            ext = parts[4];
    }

    @Override
    public String toString() {
        return baseName;
    }

    public File getArtifactFile(File home) {
        return new File(home, getPath());
    }

    public String getPath() {
        // For that example: "org/example/lib/1.0/lib-1.0.jar".
        return groupId.replace('.','/') + '/' + artifactId + '/' + version + '/' + getArtifactFileName();
    }

    public String getArtifactFileName() {
        StringBuilder builder = new StringBuilder();
        builder.append(artifactId).append('-').append(version);
        // The dash is added only with a classifier, so "lib-1.0-sources.jar" never becomes
        // "lib-1.0-.jar".
        if( !classifier.isEmpty() ) {
            builder.append('-').append(classifier);
        }
        builder.append('.').append(ext);
        return builder.toString();
    }
}
