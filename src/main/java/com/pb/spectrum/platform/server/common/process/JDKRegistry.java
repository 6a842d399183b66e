package com.pb.spectrum.platform.server.common.process;

import java.io.File;
import java.util.Properties;

/**
 * The JDKs the hosting server knows, each mapped from its id to the path of its java executable.
 */
public class JDKRegistry {
    private final Properties javaExecutables;

    public JDKRegistry(Properties javaExecutables) {
        this.javaExecutables = javaExecutables;
    }

    /**
     * @param query holds the wanted JDK's id under "jdk.id"
     * @return the JDK with that id, or null when the id is unknown
     */
    public JDKInfo find(Properties query) {
        // The query must hold jdk.id, because Properties rejects a null key with
        // NullPointerException.
        String path = javaExecutables.getProperty(query.getProperty("jdk.id"));
        return path == null ? null : new JDKInfo(new File(path));
    }
}
