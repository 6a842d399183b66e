/*
 * Stand-in for the launcher of the platform's Elasticsearch installation, which can't be had here.
 * It is not Elasticsearch: it only answers the cluster health call that ElasticsearchExternalBean
 * polls, on the bind address and HTTP port it is given, until its process is ended.
 */
package org.elasticsearch.bootstrap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ElasticsearchAdapter {

    public static void main(String[] args) throws IOException {
        String clusterName = System.getProperty("spectrum.index.cluster.name");
        String nodeName = System.getProperty("spectrum.index.node.name");
        InetSocketAddress address = new InetSocketAddress(System.getProperty("spectrum.index.bind.address"),
                Integer.getInteger("spectrum.index.http.port"));
        byte[] health = ("{\"cluster_name\":\"" + clusterName + "\",\"status\":\"green\"}")
                .getBytes(StandardCharsets.UTF_8);

        // Printed before binding, so the line is in the log by the time the port answers
        System.out.println("Stand-in node " + nodeName + " of cluster " + clusterName + " binding to " + address
                + ", arguments " + Arrays.toString(args));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/_cluster/health", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, health.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(health);
            }
        });
        server.start();
    }
}
