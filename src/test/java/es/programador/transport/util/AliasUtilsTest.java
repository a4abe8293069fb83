/*
 * Checks AliasUtils against three certificates loaded once from a PKCS12 test resource. Filtering
 * keeps the input order, drops null entries, and drops expired ones unless includeExpired is set.
 * Choosing takes the latest notAfter, and gives null for empty arrays.
 */
package es.programador.transport.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AliasUtilsTest {

    // certificates.p12 (password changeit) was made with keytool: "expired" ended in 2025,
    // "short" runs ten years from 2026-12-16, "long" a hundred.
    private static X509Certificate expired;
    private static X509Certificate shortLived;
    private static X509Certificate longLived;

    @BeforeAll
    static void loadCertificates() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The leading slash resolves from the classpath root, and try-with-resources closes the
        // stream even if load fails.
        try (InputStream in = AliasUtilsTest.class.getResourceAsStream("/certificates.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        expired = (X509Certificate) store.getCertificate("expired");
        shortLived = (X509Certificate) store.getCertificate("short");
        longLived = (X509Certificate) store.getCertificate("long");
    }

    @Test
    void filterAliasesDropsUnreadableAndExpiredUnlessExpiredAreIncluded() {
        String[] aliases = {"short", "unreadable", "expired", "long"};
        // The null at index 1 is an alias without a certificate; both arrays pair by index, so
        // they must be equally long.
        X509Certificate[] certificates = {shortLived, null, expired, longLived};

        assertArrayEquals(new String[] {"short", "long"}, AliasUtils.filterAliases(aliases, certificates, false));
        assertArrayEquals(new String[] {"short", "expired", "long"},
                AliasUtils.filterAliases(aliases, certificates, true));
    }

    @Test
    void chooseAliasPicksTheLongestValidOrNone() {
        // chooseAlias ignores validity, and expired ends earliest, so it never replaces longLived.
        assertEquals("long", AliasUtils.chooseAlias(new String[] {"short", "long", "expired"},
                new X509Certificate[] {shortLived, longLived, expired}));
        // With empty arrays the loop never runs, so chosen stays null.
        assertNull(AliasUtils.chooseAlias(new String[0], new X509Certificate[0]));
    }
}
