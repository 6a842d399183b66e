/*
 * Collects the protocols and cipher suites that a default-initialized SSL engine enables for each
 * name in PROTOCOLS, then prints them from main. Each private helper builds one context and engine
 * and reads one list; the public methods merge the per-name sets into a list with duplicates
 * removed. A name whose context algorithm is unavailable adds nothing.
 */
package com.pb.spectrum.platform.server.index.elasticsearch;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

/**
 * Utility class with methods to retrieve available ciphers and protocols.
 *
 */
public class CipherUtil {
    /**
     * Only "TLS" is listed, so each result comes from a single context.
     */
    private final static String[] PROTOCOLS = {"TLS"};

    public static List<String> getSupportedProtocols() throws KeyManagementException, SSLException {
        // The LinkedHashSet keeps the order across names, but each helper returns a HashSet, so
        // the order of entries within one name is not fixed.
        Set<String> proto = new LinkedHashSet<>();

        for (String protocol : PROTOCOLS) {
            proto.addAll(getSupportedProtocols(protocol));
        }

        return new ArrayList<>(proto);
    }

    public static List<String> getSupportedCiphers() throws KeyManagementException, SSLException {
        Set<String> ciph = new LinkedHashSet<>();

        for (String protocol : PROTOCOLS) {
            ciph.addAll(getSupportedCiphers(protocol));
        }

        return new ArrayList<>(ciph);
    }

    /**
     * With delimiter "," and ciphers A and B this returns "A,B"; an empty list returns "".
     */
    public static String getSupportedCiphersAsString(String delimiter) throws KeyManagementException, SSLException {
        return String.join(delimiter, getSupportedCiphers());
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Enabled Protocols: " + String.join(",", getSupportedProtocols()));
        System.out.println("Enabled Ciphers: " + String.join(",", getSupportedCiphers()));
    }

    private static Set<String> getSupportedProtocols(String protocol) throws KeyManagementException, SSLException {
        SSLEngine engine = null;
        Set<String> protocolSet = new HashSet<>();

        try {
            SSLContext serverContext = SSLContext.getInstance(protocol);
            // Passing null key managers, trust managers and random source makes the context use
            // the platform defaults.
            serverContext.init(null, null, null);
            engine = serverContext.createSSLEngine();
            // These are the engine's enabled protocols, which may be fewer than all it supports.
            protocolSet.addAll(Arrays.asList(engine.getEnabledProtocols()));
        } catch (NoSuchAlgorithmException e) {
            // unsupported protocol.  just continue
        } finally {
            // The engine stays null when getInstance throws, so there is nothing to close in that
            // case.
            if (engine != null) {
                engine.closeInbound();
                engine.closeOutbound();
            }
        }

        return protocolSet;
    }

    private static Set<String> getSupportedCiphers(String protocol) throws KeyManagementException, SSLException {
        SSLEngine engine = null;
        Set<String> cipherSet = new HashSet<>();
        try {
            SSLContext serverContext = SSLContext.getInstance(protocol);
            serverContext.init(null, null, null);
            engine = serverContext.createSSLEngine();
            cipherSet.addAll(Arrays.asList(engine.getEnabledCipherSuites()));
        } catch (NoSuchAlgorithmException e) {
            // unsupported protocol.  just continue
        } finally {
            if (engine != null) {
                engine.closeInbound();
                engine.closeOutbound();
            }
        }

        return cipherSet;
    }
}
