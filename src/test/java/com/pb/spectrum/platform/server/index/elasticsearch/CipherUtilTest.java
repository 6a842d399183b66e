/*
 * Checks that CipherUtil reports at least one protocol and one cipher, with no name repeated, and
 * that its string form is the cipher list joined by the given separator in the same order.
 */
package com.pb.spectrum.platform.server.index.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class CipherUtilTest {

    @Test
    void listsEnabledProtocolsAndCiphersOnceEach() throws Exception {
        List<String> protocols = CipherUtil.getSupportedProtocols();
        List<String> ciphers = CipherUtil.getSupportedCiphers();

        assertFalse(protocols.isEmpty());
        assertFalse(ciphers.isEmpty());
        // A set the same size as the list means no entry occurs twice.
        assertEquals(protocols.size(), new HashSet<>(protocols).size());
        assertEquals(ciphers.size(), new HashSet<>(ciphers).size());
        assertEquals(String.join(",", ciphers), CipherUtil.getSupportedCiphersAsString(","));
    }
}
