/*
 * Checks the command line the process builder assembles, without starting a process: its fixed
 * part order whatever order the setters are called in, and the default java executable.
 */
package com.pb.spectrum.platform.server.common.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class JavaProcessBuilderTest {

    @Test
    void buildsOptionsClasspathMainClassAndParamsInOrder() {
        List<String> command = new JavaProcessBuilder("elasticsearch")
                .workingDir(new File("bin"))
                .server()
                .argFile("/repo/spectrum.vmargs")
                .addArg("-Dspectrum.index.http.port=9200")
                .javaClass("org.example.Main")
                .redirectOutput(new File("out.log"))
                .classpathEntry("/repo/bin/security")
                .classpathEntry("/repo/lib/*")
                .addParam("/repo")
                .addParam("/repo/config/elasticsearch.yml")
                .javaExe(new File("/jdk/bin/java"))
                .debug(5009, true)
                .getCommandline();

        // Expected order: -server, the argument file and the -D option in call order, then debug's
        // jdwp option, then -cp with both entries joined by the platform separator and the
        // wildcard kept as given. workingDir and redirectOutput add nothing.
        assertEquals(List.of(new File("/jdk/bin/java").getPath(), "-server", "@/repo/spectrum.vmargs",
                "-Dspectrum.index.http.port=9200", "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=5009",
                "-cp", "/repo/bin/security" + File.pathSeparator + "/repo/lib/*",
                "org.example.Main", "/repo", "/repo/config/elasticsearch.yml"), command);
    }

    @Test
    void defaultsToTheRunningJava() {
        // With no javaExe call, the running JVM's java is used; with no classpath entries, the -cp
        // pair is left out entirely.
        List<String> command = new JavaProcessBuilder("elasticsearch").javaClass("org.example.Main").getCommandline();

        assertEquals(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "org.example.Main"),
                command);
    }
}
