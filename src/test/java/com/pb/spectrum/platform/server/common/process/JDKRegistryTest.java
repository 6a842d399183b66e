/*
 * Checks that the registry turns a known JDK id into a File of its configured path and returns
 * null for an id it was never given.
 */
package com.pb.spectrum.platform.server.common.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class JDKRegistryTest {

    @Test
    void registryFindsKnownJdksOnly() {
        Properties jdks = new Properties();
        jdks.setProperty("openjdk.java.exe.64", "/jdk/bin/java");
        JDKRegistry registry = new JDKRegistry(jdks);
        Properties query = new Properties();

        query.setProperty("jdk.id", "openjdk.java.exe.64");
        assertEquals(new File("/jdk/bin/java"), registry.find(query).getJavaExecutable());
        // The same query object is reused with only its jdk.id value changed, so the lookup
        // depends on that entry alone.
        query.setProperty("jdk.id", "other.jdk");
        assertNull(registry.find(query));
    }
}
