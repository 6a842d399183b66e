package com.pb.spectrum.platform.server.common.process;

import java.io.File;

/**
 * One JDK known to the {@link JDKRegistry}.
 */
public class JDKInfo {
    /**
     * Kept exactly as given; whether the file exists is never checked here.
     */
    private final File javaExecutable;

    public JDKInfo(File javaExecutable) {
        this.javaExecutable = javaExecutable;
    }

    public File getJavaExecutable() {
        return javaExecutable;
    }
}
