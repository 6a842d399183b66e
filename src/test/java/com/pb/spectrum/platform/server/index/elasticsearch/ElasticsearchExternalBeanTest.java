/*
 * Starts and stops ElasticsearchExternalBean against the installation built in
 * target/elasticsearch, watching the test JVM's child processes and the HTTP health endpoint. Each
 * test takes its own free loopback port. A second bean on a port that already answers must leave
 * the first process alone. A missing folder or a disabled bean must launch nothing. A too-short
 * timeout must end the launched process and fail start.
 */
package com.pb.spectrum.platform.server.index.elasticsearch;

import static java.util.concurrent.TimeUnit.SECONDS;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.process.JDKRegistry;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Runs the bean against the stand-in installation that the build assembles in target/elasticsearch.
 */
class ElasticsearchExternalBeanTest {
    private static final File REPOSITORY = new File("target/elasticsearch").getAbsoluteFile();

    // Configured as the hosting server does, see example/IndexExample.java
    private static ElasticsearchExternalBean bean(File repositoryDir, int port, String nodeName) {
        ElasticsearchExternalBean bean = new ElasticsearchExternalBean();
        bean.setRepositoryDir(repositoryDir);
        bean.setPropertyFile(new File(repositoryDir, "config/elasticsearch.yml"));
        bean.setAddress("localhost");
        bean.setBindAddress("127.0.0.1");
        bean.setPort(port);
        bean.setClusterName("test");
        bean.setNodeName(nodeName);
        bean.setUsername("admin");
        bean.setPassword("admin");
        bean.setWaitStatusSeconds(5);
        bean.setEnabled(true);
        Properties jdks = new Properties();
        jdks.setProperty("openjdk.java.exe.64", new File(System.getProperty("java.home"), "bin/java").getPath());
        bean.setJdkRegistry(new JDKRegistry(jdks));
        return bean;
    }

    /**
     * Port 0 lets the system pick an unused loopback port; the socket is closed on return so the
     * bean can bind it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Returns only the status code; when nothing listens, getResponseCode throws ConnectException,
     * which marks the index as down.
     */
    private static int health(int port) throws IOException {
        return ((HttpURLConnection) new URL("http://localhost:" + port + "/_cluster/health").openConnection())
                .getResponseCode();
    }

    /**
     * Lists only direct children of the test JVM, so processes the bean launches show up and
     * unrelated ones don't.
     */
    private static List<ProcessHandle> children() {
        return ProcessHandle.current().children().collect(toList());
    }

    /**
     * Waits up to 30 seconds per process and fails with TimeoutException if one is still running.
     */
    private static void awaitExit(List<ProcessHandle> processes) throws Exception {
        for (ProcessHandle process : processes) {
            process.onExit().get(30, SECONDS);
        }
    }

    @Test
    void launchesTheIndexOnceAndStopsOnlyItsOwnProcess() throws Exception {
        int port = freePort();
        ElasticsearchExternalBean owner = bean(REPOSITORY, port, "node-" + port);
        owner.start();
        // Taken right after start, so the later checks compare against exactly this one process.
        List<ProcessHandle> launched = children();
        assertEquals(1, launched.size());
        assertEquals(200, health(port));
        assertTrue(Files.readString(new File(REPOSITORY, "logs/spectrum-logs.log").toPath())
                .contains("Stand-in node node-" + port + " of cluster test"));

        // Same folder and port but another node name: start must not launch a second process, and
        // stop must not end the owner's.
        ElasticsearchExternalBean second = bean(REPOSITORY, port, "other");
        second.start();
        second.stop();
        assertEquals(launched, children());
        assertEquals(200, health(port));

        owner.stop();
        awaitExit(launched);
        assertThrows(ConnectException.class, () -> health(port));
    }

    @Test
    void launchesNothingWithoutRepositoryFolderOrWhenDisabled() throws Exception {
        int port = freePort();
        bean(new File(REPOSITORY, "missing"), port, "missing").start();
        ElasticsearchExternalBean disabled = bean(REPOSITORY, port, "disabled");
        disabled.setEnabled(false);
        disabled.start();

        assertEquals(List.of(), children());
    }

    @Test
    void endsTheLaunchedProcessWhenTheIndexDoesNotComeUpInTime() throws Exception {
        ElasticsearchExternalBean bean = bean(REPOSITORY, freePort(), "late");
        // One millisecond is too short for the launched JVM to answer, so start gives up.
        bean.setTimeoutInMillis(1);

        IOException e = assertThrows(IOException.class, bean::start);
        assertEquals("Unable to connect to Elasticsearch instance", e.getMessage());
        // Waits for the ended process to exit so the final check doesn't see it still listed.
        awaitExit(children());
        assertEquals(List.of(), children());
    }
}
